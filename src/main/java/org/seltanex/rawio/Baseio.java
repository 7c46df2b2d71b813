package org.seltanex.rawio;

/**
 * RawIO及びMappingファイルの親インターフェイス.
 */
public interface Baseio {
	/**
	 * 基本I/O.
	 */
	public static final int IO_TYPE_BASE = 0;

	/**
	 * 非同期I/O.
	 */
	public static final int IO_TYPE_ASYNC = 1;

	/**
	 * マッピングI/O.
	 */
	public static final int IO_TYPE_MAPPING = 2;

	/**
	 * 書き込み状態の同期をとります.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	public void flush() throws Exception;

	/**
	 * ファイルをセクタサイズ分拡張します.
	 * 
	 * @param sector
	 *            拡張させるセクタ数を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void expansion(int sector) throws Exception;

	/**
	 * セクタ長を取得します.
	 * 
	 * @return セクタ長が返されます.
	 */
	public int getSector();

	/**
	 * 管理ファイル名を取得します.
	 * 
	 * @return ファイル名が返されます.
	 */
	public String getName();

	/**
	 * このファイルの長さを取得します.
	 * 
	 * @return ファイルの長さ(セクタ単位)が返されます.
	 */
	public int length();

	/**
	 * ファイルを読み込みます.
	 * 
	 * @param no
	 *            読み込みセクタ番号を設定します.
	 * @return バイナリが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public byte[] read(int no) throws Exception;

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
	public void read(byte[] out, int no) throws Exception;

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
	public void write(byte[] in, int no) throws Exception;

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
	public void write(boolean strict, byte[] in, int no) throws Exception;

	/**
	 * タイプを取得.
	 * 
	 * @return int タイプが返されます.
	 */
	public int getType();

}
