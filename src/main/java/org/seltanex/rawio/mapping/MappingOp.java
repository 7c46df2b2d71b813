package org.seltanex.rawio.mapping;

/**
 * Mappingオペレーション.
 */
public interface MappingOp {
	/**
	 * Sectorサイズの取得.
	 *
	 * @return
	 *         Sectorのサイズが返されます.
	 */
	public int getSector();

	/**
	 * Mappingの開始位置を取得.
	 *
	 * @return int 開始位置が返されます.
	 */
	public int getStartPos();

	/**
	 * ファイルのセクタ数を取得.
	 *
	 * @return int セクタの登録数が返されます.
	 */
	public int getLength();

	/**
	 * 対象リソースのMapping実長を取得.
	 *
	 * @return int バイナリ実長が返されます.
	 */
	public int getBinaryLength();

	/**
	 * boolean型で読み込み.
	 *
	 * @param pos
	 *            読み込み位置を指定します.
	 *
	 */
	public boolean readBoolean(int pos);

	/**
	 * boolean型で書き込み.
	 *
	 * @param value
	 *            書き込み対象のデータを設定します.
	 * @param pos
	 *            書き込み位置を指定します.
	 */
	public void writeBoolean(boolean value, int pos);

	/**
	 * byte型で読み込み.
	 *
	 * @param pos
	 *            読み込み位置を指定します.
	 *
	 */
	public byte readByte(int pos);

	/**
	 * byte型で書き込み.
	 *
	 * @param value
	 *            書き込み対象のデータを設定します.
	 * @param pos
	 *            書き込み位置を指定します.
	 */
	public void writeByte(byte value, int pos);

	/**
	 * char型で読み込み.
	 *
	 * @param pos
	 *            読み込み位置を指定します.
	 *
	 */
	public char readChar(int pos);

	/**
	 * char型で書き込み.
	 *
	 * @param value
	 *            書き込み対象のデータを設定します.
	 * @param pos
	 *            書き込み位置を指定します.
	 */
	public void writeChar(char value, int pos);

	/**
	 * short型で読み込み.
	 *
	 * @param pos
	 *            読み込み位置を指定します.
	 *
	 */
	public short readShort(int pos);

	/**
	 * short型で書き込み.
	 *
	 * @param value
	 *            書き込み対象のデータを設定します.
	 * @param pos
	 *            書き込み位置を指定します.
	 */
	public void writeShort(short value, int pos);

	/**
	 * int型で読み込み.
	 *
	 * @param pos
	 *            読み込み位置を指定します.
	 *
	 */
	public int readInt(int pos);

	/**
	 * int型で書き込み.
	 *
	 * @param value
	 *            書き込み対象のデータを設定します.
	 * @param pos
	 *            書き込み位置を指定します.
	 */
	public void writeInt(int value, int pos);

	/**
	 * long型で読み込み.
	 *
	 * @param pos
	 *            読み込み位置を指定します.
	 *
	 */
	public long readLong(int pos);

	/**
	 * long型で書き込み.
	 *
	 * @param value
	 *            書き込み対象のデータを設定します.
	 * @param pos
	 *            書き込み位置を指定します.
	 */
	public void writeLong(long value, int pos);

	/**
	 * byte[]型で読み込み.
	 *
	 * @param pos
	 *            読み込み位置を指定します.
	 * @param len
	 *            読み込みbyte数を指定します.
	 */
	public byte[] readBytes(int pos, int len);

	/**
	 * byte[]型で読み込み.
	 *
	 * @param out
	 *            読み込み対象のbyte[]を設定します.
	 * @param pos
	 *            読み込み位置を指定します.
	 * @param off
	 *            読み込み開始位置を指定します.
	 * @param len
	 *            読み込みbyte数を指定します.
	 */
	public int readBytes(byte[] out, int pos, int off, int len);

	/**
	 * byte[]型で書き込み.
	 *
	 * @param src
	 *            書き込み対象のbyte[]を設定します.
	 * @param pos
	 *            書き込み位置を指定します.
	 * @param off
	 *            読み込み開始位置を指定します.
	 * @param len
	 *            読み込みbyte数を指定します.
	 * @return int 書き込み数が返されます.
	 */
	public int writeBytes(byte[] src, int pos, int off, int len);

}
