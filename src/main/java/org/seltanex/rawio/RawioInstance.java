package org.seltanex.rawio;

import java.io.IOException;

import org.seltanex.rawio.mapping.MappingioInstance;

/**
 * ファイルアクセスを構築.
 */
public abstract class RawioInstance {
	/**
	 * コンストラクタ.
	 */
	private RawioInstance() {
	}

	/**
	 * Rawioインスタンスを生成.
	 * 
	 * @param name
	 *            オープン名を設定します.
	 * @return Baseio Rawioのインスタンスが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final Baseio open(String name) throws Exception {
		// Opens without mapping.
		return open(false, name);
	}

	/**
	 * Rawioインスタンスを生成.
	 * 
	 * @param mapping
	 *            [true]の場合、マッピングIOで取得します.
	 * @param name
	 *            オープン名を設定します.
	 * @return Baseio Rawioのインスタンスが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final Baseio open(boolean mapping, String name)
			throws Exception {
		Baseio ret;
		// When NativeRawIO.useInit() is false, this falls back to the 512-byte emulation. Callers
		// get a Baseio either way.
		if (!NativeRawIO.useInit()) {
			ret = new EmulationRawIOImpl(name);
		} else {
			ret = new DirectIOImpl(name);
		}
		if (mapping) {
			// Mapping wraps the file that has already been opened.
			ret = MappingioInstance.getInstance(ret);
		}
		return ret;
	}

	/**
	 * DirectI/O 設定でファイルをオープン.
	 * 
	 * @param name
	 *            オープン名を設定します.
	 * @return Baseio Rawioのインスタンスが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final Baseio openDirect(String name) throws Exception {
		return openDirect(false, name);
	}

	/**
	 * DirectI/O 設定でファイルをオープン.
	 * 
	 * @param mapping
	 *            [true]の場合、マッピングIOで取得します.
	 * @param name
	 *            ファイル名を設定します.
	 * @return Baseio Rawioのインスタンスが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final Baseio openDirect(boolean mapping, String name)
			throws Exception {
		// Unlike open, there is no fallback here; it throws instead.
		if (!NativeRawIO.useInit()) {
			throw new IOException("DirectI/Oの生成に失敗しました");
		}
		Baseio ret = new DirectIOImpl(name);
		if (mapping) {
			ret = MappingioInstance.getInstance(ret);
		}
		return ret;
	}

	/**
	 * エミュレータ設定でファイルをオープン.
	 * 
	 * @param name
	 *            ファイル名を設定します.
	 * @return Baseio Rawioのインスタンスが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final Baseio openEmulation(String name) throws Exception {
		return openEmulation(false, name);
	}

	/**
	 * エミュレータ設定でファイルをオープン.
	 * 
	 * @param mapping
	 *            [true]の場合、マッピングIOで取得します.
	 * @param name
	 *            ファイル名を設定します.
	 * @return Baseio Rawioのインスタンスが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final Baseio openEmulation(boolean mapping, String name)
			throws Exception {
		Baseio ret = new EmulationRawIOImpl(name);
		if (mapping) {
			ret = MappingioInstance.getInstance(ret);
		}
		return ret;
	}

	/**
	 * ファイル名からセクタ長を取得.
	 * 
	 * @param name
	 *            確認対象のファイル名またはドライブ名を設定します.
	 * @return int セクタ長が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final int getSector(String name) throws Exception {
		if (!NativeRawIO.useInit()) {
			// This matches the emulation's fixed sector size, the one open uses in this case.
			return 512;
		}
		// pathは、絶対パス名 : ドライブを示す. 例). c:, d:, e:.
		String path = DirectIOImpl.getPath(name);

		// パスからセクタ長を取得.
		int ret = NativeRawIO.getSector(path.getBytes());

		// 取得失敗.
		if (ret <= -1) {
			// The native call reports failure with a negative value.
			throw new IOException("セクタ長の取得に失敗しました");
		}
		return ret;
	}
}
