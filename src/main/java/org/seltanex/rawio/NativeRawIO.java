package org.seltanex.rawio;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * DirectI/O用nativeライブラリ(rawio)の呼び出し.
 */
abstract class NativeRawIO {
	/** ロード結果(null:未ロード). **/
	private static Boolean initFlag = null;

	/**
	 * コンストラクタ.
	 */
	private NativeRawIO() {
	}

	/**
	 * nativeライブラリをクラスパスから配置先ディレクトリへ展開し、ロードします.
	 * 
	 * @return boolean [true]の場合、nativeライブラリが利用可能です.
	 */
	public static final synchronized boolean useInit() {
		// The outcome is kept, so the library is copied and loaded at most once.
		if (initFlag == null) {
			try {
				String plus = System.getProperty("os.name").startsWith("Windows") ? RawioDefine.WINDOWS_LIB_PLUS
						: RawioDefine.LINUX_LIB_PLUS;
				File dir = new File(System.getProperty(RawioDefine.PROPERTY_NAME, RawioDefine.DEFAULT_DIR));
				dir.mkdirs();
				File lib = new File(dir, RawioDefine.RAW_NAME + plus).getCanonicalFile();
				try (InputStream in = NativeRawIO.class.getClassLoader()
						.getResourceAsStream(RawioDefine.NATIVE_PACKAGE + RawioDefine.RAW_NAME + plus)) {
					// The copy replaces the file by a new one, so a library already loaded by
					// another process is left intact.
					Files.copy(in, lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				System.load(lib.getPath());
				initFlag = Boolean.TRUE;
			} catch (Throwable e) {
				initFlag = Boolean.FALSE;
			}
		}
		return initFlag.booleanValue();
	}

	/**
	 * ファイルオープン.
	 * 
	 * @return long ファイルハンドルが返されます. 失敗の場合は-1.
	 */
	public static final native long rawOpen(byte[] name, byte[] path);

	/**
	 * ハンドルからセクタ長を取得.
	 */
	public static final native int getSectorByHandle(long fp);

	/**
	 * ファイル長(byte)を取得.
	 */
	public static final native long getRawLength(long fp);

	/**
	 * ファイル長(byte)を設定. 失敗の場合はマイナス値.
	 */
	public static final native long setRawLength(long fp, long length);

	/**
	 * 1セクタ読み込み. 失敗の場合はマイナス値.
	 */
	public static final native int rawRead(long fp, int no, byte[] out);

	/**
	 * 1セクタ書き込み. 失敗の場合はマイナス値.
	 */
	public static final native int rawWrite(long fp, int no, byte[] in);

	/**
	 * ファイルクローズ.
	 */
	public static final native void rawClose(long fp);

	/**
	 * ドライブパスからセクタ長を取得. 失敗の場合はマイナス値.
	 */
	public static final native int getSector(byte[] path);
}
