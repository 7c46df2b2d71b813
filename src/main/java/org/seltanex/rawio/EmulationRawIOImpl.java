package org.seltanex.rawio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * エミュレーションI/Oのファイルアクセス制御.
 * 
 */
class EmulationRawIOImpl implements Rawio {
	// 512byte固定.
	private static final int ETC_SECTOR_SIZE = 512;

	/** ファイルハンドル. **/
	private RandomAccessFile fp = null;

	/** ファイル名. **/
	private String name = null;

	/** セクタ長～ファイル全体長. **/
	private int sectorToFileLength = -1;

	/** オープン状態. **/
	private volatile boolean isOpenFlag = false;

	// 同期オブジェクト.
	private final Object sync = new Object();

	/**
	 * コンストラクタ.
	 */
	private EmulationRawIOImpl() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 *            管理ファイル名を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public EmulationRawIOImpl(String name) throws Exception {
		// The name is trimmed first, so a name of only spaces is rejected like null or empty.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		
		// nameは、完全署名パス名で取得する(相対パス名->絶対パス名).
		name = new File(name).getCanonicalPath();

		// ファイル内容の更新を同期して書き込むモードでオープン.
		final RandomAccessFile fp = new RandomAccessFile(name, "rwd");

		// ファイルサイズを取得.
		final long size = fp.length();

		// セクタ単位のファイルサイズを取得.
		final int sectorToFileLength = (int) (size / ETC_SECTOR_SIZE);

		// 各種パラメータ登録.
		// 管理ファイル.
		this.fp = fp;

		// セクタ長～ファイルサイズ.
		this.sectorToFileLength = sectorToFileLength;

		// オープン状態を設定.
		this.isOpenFlag = true;

		// ファイル名を設定.
		this.name = name;
	}

	/**
	 * Closes the file if destroy was never called. Calling destroy again only resets the fields.
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		if (isOpen()) {
			synchronized (sync) {
				// Clearing the flag before closing makes later calls fail the open check.
				isOpenFlag = false;
			}
			if (fp != null) {
				try {
					// Close errors are ignored; the fields are reset either way.
					fp.close();
				} catch (Exception e) {
				}
			}
		}
		// The reset runs even when already closed, so destroy may be called repeatedly.
		this.fp = null;
		this.sectorToFileLength = -1;
		this.name = null;
	}

	/**
	 * 書き込み状態の同期をとります.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	public void flush() throws Exception {
	}

	/**
	 * ファイルをセクタサイズ分拡張します.
	 * 
	 * @param sector
	 *            拡張させるセクタ数を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void expansion(int sector) throws Exception {
		if (!isOpen()) {
			throw new IOException("ファイルは既に閉じています");
		}
		// Zero or negative growth does nothing and is not an error.
		if (sector <= 0) {
			return;
		}
		int len = length() + sector;
		setLength(len);
	}

	/**
	 * セクタ長を取得します.
	 * 
	 * @return int セクタ長が返されます.
	 */
	public int getSector() {
		if (isOpen()) {
			return ETC_SECTOR_SIZE;
		}
		return -1;
	}

	/**
	 * 管理ファイル名を取得します.
	 * 
	 * @return String ファイル名が返されます.
	 */
	public String getName() {
		if (isOpen()) {
			return name;
		}
		return null;
	}

	/**
	 * このファイルの長さを取得します.
	 * 
	 * @return int ファイルの長さ(セクタ単位)が返されます.
	 */
	public int length() {
		if (isOpen()) {
			// Only whole 512-byte sectors are counted. A 1000-byte file reports 1, and its last
			// 488 bytes are outside the range of read and write.
			return sectorToFileLength;
		}
		return -1;
	}

	/**
	 * ファイルの長さを変更します.
	 * 
	 * @param sector
	 *            ファイルの長さ(セクタ単位)を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void setLength(int sector) throws Exception {
		if (isOpen()) {
			// Negative lengths are clamped to zero, which empties the file.
			if (sector <= -1) {
				sector = 0;
			}
			// The multiply is done in long: 512 × 5,000,000 = 2,560,000,000 bytes would overflow
			// int.
			long fileLen = ETC_SECTOR_SIZE * (long) sector;
			fp.setLength(fileLen);

			// 新しいファイル長を設定.
			this.sectorToFileLength = sector;

		} else {
			throw new IOException("ファイルは既に閉じています");
		}
	}

	/**
	 * ファイルを読み込みます.
	 * 
	 * @param no
	 *            読み込みセクタ番号を設定します.
	 * @return byte[] バイナリが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public byte[] read(int no) throws Exception {
		byte[] ret = new byte[ETC_SECTOR_SIZE];
		read(ret, no);
		return ret;
	}

	/**
	 * ファイルを読み込みます.
	 * 
	 * @param out
	 *            読み込み先のバイナリを設定します.
	 * @param no
	 *            読み込むセクタ番号を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void read(byte[] out, int no) throws Exception {
		if (!isOpen()) {
			throw new IOException("ファイルは既に閉じています");
		}
		if (out == null || out.length != ETC_SECTOR_SIZE) {
			throw new IllegalArgumentException("読み込み対象バイナリ長は不正です");
		}
		if (no <= -1 || no >= sectorToFileLength) {
			throw new IllegalArgumentException("指定項番[" + no + "]はファイルサイズ外です");
		}
		synchronized (sync) {
			// Seek and read share one lock with write, so no other read or write can move the file
			// pointer between them.
			fp.seek(no * (long) ETC_SECTOR_SIZE);
			fp.read(out);
		}
	}

	/**
	 * ファイルの書き込みを行います.
	 * 
	 * @param in
	 *            書き込みバイナリを設定します.
	 * @param no
	 *            書き込み先セクタ番号を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void write(byte[] in, int no) throws Exception {
		write(false, in, no);
	}

	/**
	 * ファイルの書き込みを行います.
	 * 
	 * @param strict
	 *            [true]の場合、書き込みバイナリが指定セクタサイズで無い場合エラー.
	 * @param in
	 *            書き込みバイナリを設定します.
	 * @param no
	 *            書き込み先セクタ番号を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void write(boolean strict, byte[] in, int no) throws Exception {
		if (!isOpen()) {
			throw new IOException("ファイルは既に閉じています");
		}
		if (in == null) {
			throw new IllegalArgumentException("読み込み対象バイナリ長は不正です");
		}
		if (no <= -1 || no >= sectorToFileLength) {
			throw new IllegalArgumentException("指定項番[" + no + "]はファイルサイズ外です");
		}
		byte[] b = null;
		// Non-strict input is zero-padded or cut to 512 bytes. Example: 600 bytes writes only the
		// first 512.
		if (in.length != ETC_SECTOR_SIZE) {
			if (strict) {
				throw new IOException("書込みバイナリ長は不正です");
			}
			int len = in.length;
			if (len > ETC_SECTOR_SIZE) {
				len = ETC_SECTOR_SIZE;
			}
			b = new byte[ETC_SECTOR_SIZE];
			System.arraycopy(in, 0, b, 0, len);
		} else {
			b = in;
		}

		synchronized (sync) {
			// Seek and write share one lock with read, so no other read or write can move the file
			// pointer between them. The file is open in "rwd" mode, so content reaches the device
			// before write returns.
			fp.seek(no * (long) ETC_SECTOR_SIZE);
			fp.write(b);
		}
	}

	/**
	 * タイプを取得.
	 * 
	 * @return int タイプが返されます.
	 */
	public int getType() {
		return Baseio.IO_TYPE_BASE;
	}

	/**
	 * オープンチェック.
	 * 
	 * @return boolean [true]の場合、オープン.
	 */
	private synchronized boolean isOpen() {
		return isOpenFlag;
	}
}
