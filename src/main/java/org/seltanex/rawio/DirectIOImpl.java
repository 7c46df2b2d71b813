package org.seltanex.rawio;

import java.io.File;
import java.io.IOException;

/**
 * DirectI/Oのファイルアクセス制御.
 */
class DirectIOImpl implements Rawio {
	/** ファイルハンドル. **/
	private long fp = -1L;

	/** セクタ長. **/
	private int sector = -1;

	/** ファイル名. **/
	private String name = null;

	/** ファイル全体長. **/
	private long flen = -1L;

	/** セクタ長～ファイル全体長. **/
	private int sectorToFileLength = -1;

	/** オープン状態. **/
	private volatile boolean isOpenFlag = false;

	// 読み込み同期オブジェクト.
	private final Object readSync = new Object();

	// 書き込み同期オブジェクト.
	private final Object writeSync = new Object();

	/**
	 * コンストラクタ.
	 */
	private DirectIOImpl() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 *            管理ファイル名を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public DirectIOImpl(String name) throws Exception {
		// The name is trimmed before the check, so a name of only spaces is rejected like null or
		// empty.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}

		// nameは、完全署名パス名で取得する(相対パス名->絶対パス名).
		name = new File(name).getCanonicalPath();

		// pathは、絶対パス名 : ドライブを示す. 例). c:, d:, e:.
		String path = getPath(name);

		// native呼び出し.
		long fp = NativeRawIO.rawOpen(name.getBytes(), path.getBytes());

		// open失敗.
		if (fp == -1L) {
			// A native open failure is reported as -1, not as an exception. No field has been set
			// yet, so a failed constructor never leaves a half-open instance.
			throw new IOException("ファイルオープンに失敗しました[" + name + "]");
		}

		// セクタ長を取得する.
		int sector = NativeRawIO.getSectorByHandle(fp);

		// ファイル全体長を取得.
		this.flen = NativeRawIO.getRawLength(fp);

		// open成功なので、各種パラメータを登録. //

		// ファイルハンドル.
		this.fp = fp;

		// セクタ長.
		this.sector = sector;

		// ファイル名.
		this.name = name;

		// ファイル全体長.
		this.sectorToFileLength = (int) ((flen / this.sector));

		// 正常open.
		this.isOpenFlag = true;
	}

	/**
	 * Releases the native handle if destroy was never called. Calling destroy again is harmless.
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
			// オープン状態falseを設定する.
			synchronized (this) {
				// Clearing the flag before the native close makes later calls fail the open check
				// rather than use the handle being closed.
				isOpenFlag = false;
			}
			// Close errors are ignored; the fields are reset either way.
			try {
				// rawClose.
				NativeRawIO.rawClose(fp);
			} catch (Exception e) {
			}
		}
		// The reset runs even when the file is already closed, so destroy may be called
		// repeatedly, including from finalize.
		this.fp = -1L;
		this.sector = -1;
		this.name = null;
		this.flen = -1L;
		this.sectorToFileLength = -1;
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
		// Example: a 10-sector file expanded by 4 becomes 14 sectors.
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
			return sector;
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
	 * @return ファイルの長さ(セクタ単位)が返されます.
	 */
	public int length() {
		if (isOpen()) {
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
			// The multiply is done in long to avoid int overflow: 4096-byte sectors × 1,000,000
			// sectors = 4,096,000,000 bytes, beyond int range.
			long fileLen = (long) this.sector * sector;
			// サイズ変更による失敗.
			if (NativeRawIO.setRawLength(fp, fileLen) <= -1) {
				throw new IOException("ファイルサイズの設定に失敗しました[" + sector + "]");
			}
			// 新しいファイル長を設定.
			this.flen = fileLen;
			// The cached lengths change only after the native resize succeeds, so a failed resize
			// leaves them as they were.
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
		// The buffer is exactly one sector, matching the length check in read(byte[], int).
		byte[] ret = new byte[sector];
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
		if (out == null || out.length != sector) {
			throw new IllegalArgumentException("読み込み対象バイナリ長は不正です");
		}
		// Valid sector numbers are 0 to length()-1.
		if (no <= -1 || no >= sectorToFileLength) {
			throw new IllegalArgumentException("指定項番[" + no + "]はファイルサイズ外です");
		}

		// 読み込み.
		int ret;
		// Reads are serialized only among themselves; writes use a separate lock.
		synchronized (readSync) {
			ret = NativeRawIO.rawRead(fp, no, out);
		}

		// seek失敗やread失敗の場合は失敗.
		if (ret <= -1) {
			throw new IOException("指定項番[" + no + "]の読み込みに失敗しました");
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
		// In non-strict mode, short input is zero-padded and long input is cut to one sector.
		// Example: 100 bytes on a 512-byte sector writes those 100 bytes, then 412 zeros.
		if (in.length != sector) {
			if (strict) {
				throw new IOException("書込みバイナリ長は不正です");
			}
			int len = in.length;
			if (len > sector) {
				len = sector;
			}
			b = new byte[sector];
			System.arraycopy(in, 0, b, 0, len);
		} else {
			// Input of exactly one sector is passed on without copying.
			b = in;
		}

		// 書き込み実行.
		int ret;
		synchronized (writeSync) {
			ret = NativeRawIO.rawWrite(fp, no, b);
		}

		// 書き込み状態.
		if (ret <= -1) {
			throw new IOException("指定項番[" + no + "]の書込みに失敗しました");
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
	 * 絶対パスからドライブパスを取得.
	 * 
	 * @param name
	 *            絶対パス名を設定します.
	 * @return String ドライブ名が取得されます.
	 */
	protected static final String getPath(String name) throws Exception {
		// 完全署名アドレスを取得する(相対パス名->絶対パス名).
		name = new File(name).getCanonicalPath();

		// 先頭からドライブ名を取得(ドライブ名+区切り文字が返却されます).
		String path = name;
		// The result is the text before the first separator plus the separator: "C:\data\f.bin"
		// gives "C:\", and "/home/x" gives "/". A name with no separator is returned whole.
		int p = path.indexOf(System.getProperty("file.separator"));
		if (p != -1) {
			path = path.substring(0, p) + System.getProperty("file.separator");
		}
		return path;
	}

	/**
	 * オープンチェック.
	 * 
	 * @return boolean [true]の場合、オープン.
	 */
	private synchronized boolean isOpen() {
		// Locks on this, the same monitor as the block in destroy.
		return isOpenFlag;
	}
}
