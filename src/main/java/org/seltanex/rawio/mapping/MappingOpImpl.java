/*
 * Gives typed, byte-level access to the in-memory sector buffers of one mapped range. A pos is a
 * byte offset from the start of that range. It is split into a buffer index (pos >> shift) and an
 * offset inside that buffer (pos & mask), so the sector size must be a power of two. Every access
 * locks the sync object shared with the owning MappingioImpl and first checks that the owner is
 * still in use. Multi-byte values are stored lowest byte first, and every write marks its buffer
 * index in the child so the owner's flush writes it back.
 */
package org.seltanex.rawio.mapping;

import java.io.IOException;

// Mappingオペレーションクラス.
class MappingOpImpl implements MappingOp {
	// Mappingio実装.
	private MappingioImpl impl = null;
	// 子要素.
	private MappingChild child = null;
	// 同期用.
	private Object sync = null;
	// マスク情報.
	private int mask = -1;
	// シフト値.
	private int shift = -1;
	// セクタマスク値.
	private int sectorMask = -1;

	/**
	 * Hidden no-argument constructor; an instance needs an owner, a child and a lock, which only
	 * the public constructor supplies.
	 */
	private MappingOpImpl() {
	}

	// コンストラクタ.
	public MappingOpImpl(final MappingioImpl impl, final MappingChild child, final Object sync) throws Exception {
		final int sector = child.getSector();
		// セクタのshiftを取得.
		final int sh = getShift(sector);
		// The child's sector size must be one getShift knows, a power of two from 512 to 65536.
		// Any other size ends construction with an IOException before any field is set.
		if (sh == -1) {
			throw new IOException("セクタ長(" + sector + ")は不正です");
		}
		this.impl = impl;
		this.child = child;
		this.sync = sync;
		// For a 4096-byte sector, mask is 4095 (the low 12 bits, the offset inside a buffer) and
		// shift is 12. sectorMask clears those low bits, so shifting the remainder right by shift
		// gives the buffer index.
		mask = sector - 1;
		shift = sh;
		sectorMask = ~mask;
	}

	/**
	 * Sectorサイズの取得.
	 *
	 * @return Sectorのサイズが返されます.
	 */
	public int getSector() {
		// The getters return -1 instead of throwing once the owner has been destroyed, because
		// isUse then reports false.
		synchronized (sync) {
			if (!impl.isUse()) {
				return -1;
			}
			return child.getSector();
		}
	}

	/**
	 * Mappingの開始位置を取得.
	 *
	 * @return int 開始位置が返されます.
	 */
	public int getStartPos() {
		synchronized (sync) {
			if (!impl.isUse()) {
				return -1;
			}
			return child.getStartPos();
		}
	}

	/**
	 * ファイルのセクタ数を取得.
	 *
	 * @return int セクタの登録数が返されます.
	 */
	public int getLength() {
		synchronized (sync) {
			if (!impl.isUse()) {
				return -1;
			}
			return child.length();
		}
	}

	/**
	 * 対象リソースのMapping実長を取得.
	 *
	 * @return int バイナリ実長が返されます.
	 */
	public int getBinaryLength() {
		synchronized (sync) {
			if (!impl.isUse()) {
				return -1;
			}
			// Byte size of the mapped range. With 512-byte sectors and 8 mapped sectors this is
			// 4096, which is also one past the last valid pos.
			return (child.getSector() * child.length());
		}
	}

	/**
	 * boolean型で読み込み.
	 *
	 * @param pos
	 *            読み込み位置を指定します.
	 *
	 */
	public boolean readBoolean(final int pos) {
		synchronized (sync) {
			if (!impl.isUse()) {
				// Unlike the getters, typed reads and writes throw after destroy.
				throw new IllegalArgumentException("オブジェクトは破棄されています");
			}
			// A single byte is checked against itself. Multi-byte values pass their last byte, so
			// the whole value must end inside the mapped range.
			checkSpace(pos, pos);
			// Any non-zero byte reads as true; writeBoolean stores only 1 or 0.
			return (readEx(pos) != 0x00);
		}
	}

	/**
	 * boolean型で書き込み.
	 *
	 * @param value
	 *            書き込み対象のデータを設定します.
	 * @param pos
	 *            書き込み位置を指定します.
	 */
	public void writeBoolean(final boolean value, final int pos) {
		synchronized (sync) {
			if (!impl.isUse()) {
				throw new IllegalArgumentException("オブジェクトは破棄されています");
			}
			checkSpace(pos, pos);
			writeEx((byte) (value ? 1 : 0), pos);
		}
	}

	/**
	 * byte型で読み込み.
	 *
	 * @param pos
	 *            読み込み位置を指定します.
	 *
	 */
	public byte readByte(final int pos) {
		synchronized (sync) {
			if (!impl.isUse()) {
				throw new IllegalArgumentException("オブジェクトは破棄されています");
			}
			checkSpace(pos, pos);
			return readEx(pos);
		}
	}

	/**
	 * byte型で書き込み.
	 *
	 * @param value
	 *            書き込み対象のデータを設定します.
	 * @param pos
	 *            書き込み位置を指定します.
	 */
	public void writeByte(final byte value, final int pos) {
		synchronized (sync) {
			if (!impl.isUse()) {
				throw new IllegalArgumentException("オブジェクトは破棄されています");
			}
			checkSpace(pos, pos);
			writeEx(value, pos);
		}
	}

	/**
	 * char型で読み込み.
	 *
	 * @param pos
	 *            読み込み位置を指定します.
	 *
	 */
	public char readChar(final int pos) {
		synchronized (sync) {
			if (!impl.isUse()) {
				throw new IllegalArgumentException("オブジェクトは破棄されています");
			}
			checkSpace(pos, pos + 1);
			// The byte at pos is the low half and the byte at pos + 1 is the high half, so the
			// bytes 0x34 0x12 read as 0x1234.
			char ret = (char) (readEx(pos) & 0xff);
			ret |= ((char) (readEx(pos + 1) & 0xff) << 8);
			return ret;
		}
	}

	/**
	 * char型で書き込み.
	 *
	 * @param value
	 *            書き込み対象のデータを設定します.
	 * @param pos
	 *            書き込み位置を指定します.
	 */
	public void writeChar(final char value, final int pos) {
		synchronized (sync) {
			if (!impl.isUse()) {
				throw new IllegalArgumentException("オブジェクトは破棄されています");
			}
			checkSpace(pos, pos + 1);
			writeEx((byte) (value & 0xff), pos);
			writeEx((byte) ((value & 0xff00) >> 8), pos + 1);
		}
	}

	/**
	 * short型で読み込み.
	 *
	 * @param pos
	 *            読み込み位置を指定します.
	 *
	 */
	public short readShort(final int pos) {
		synchronized (sync) {
			if (!impl.isUse()) {
				throw new IllegalArgumentException("オブジェクトは破棄されています");
			}
			checkSpace(pos, pos + 1);
			short ret = (short) (readEx(pos) & 0xff);
			// The narrowing compound assignment keeps bit 15, so the bytes 0x00 0x80 read as
			// -32768.
			ret |= ((short) (readEx(pos + 1) & 0xff) << 8);
			return ret;
		}
	}

	/**
	 * short型で書き込み.
	 *
	 * @param value
	 *            書き込み対象のデータを設定します.
	 * @param pos
	 *            書き込み位置を指定します.
	 */
	public void writeShort(final short value, final int pos) {
		synchronized (sync) {
			if (!impl.isUse()) {
				throw new IllegalArgumentException("オブジェクトは破棄されています");
			}
			checkSpace(pos, pos + 1);
			writeEx((byte) (value & 0xff), pos);
			writeEx((byte) ((value & 0xff00) >> 8), pos + 1);
		}
	}

	/**
	 * int型で読み込み.
	 *
	 * @param pos
	 *            読み込み位置を指定します.
	 *
	 */
	public int readInt(final int pos) {
		synchronized (sync) {
			if (!impl.isUse()) {
				throw new IllegalArgumentException("オブジェクトは破棄されています");
			}
			checkSpace(pos, pos + 3);
			// Each byte is masked with 0xff before it is shifted, so a negative byte does not
			// sign-extend over the higher bytes. The bytes 0x78 0x56 0x34 0x12 at pos..pos+3 give
			// 0x12345678.
			int ret = (readEx(pos) & 0xff);
			ret |= ((readEx(pos + 1) & 0xff) << 8);
			ret |= ((readEx(pos + 2) & 0xff) << 16);
			ret |= ((readEx(pos + 3) & 0xff) << 24);
			return ret;
		}
	}

	/**
	 * int型で書き込み.
	 *
	 * @param value
	 *            書き込み対象のデータを設定します.
	 * @param pos
	 *            書き込み位置を指定します.
	 */
	public void writeInt(final int value, final int pos) {
		synchronized (sync) {
			if (!impl.isUse()) {
				throw new IllegalArgumentException("オブジェクトは破棄されています");
			}
			checkSpace(pos, pos + 3);
			// Writing 0x12345678 puts 0x78 at pos and 0x12 at pos + 3, which matches readInt.
			writeEx((byte) (value & 0xff), pos);
			writeEx((byte) ((value & 0xff00) >> 8), pos + 1);
			writeEx((byte) ((value & 0xff0000) >> 16), pos + 2);
			writeEx((byte) ((value & 0xff000000) >> 24), pos + 3);
		}
	}

	/**
	 * long型で読み込み.
	 *
	 * @param pos
	 *            読み込み位置を指定します.
	 *
	 */
	public long readLong(final int pos) {
		synchronized (sync) {
			if (!impl.isUse()) {
				throw new IllegalArgumentException("オブジェクトは破棄されています");
			}
			checkSpace(pos, pos + 7);
			// The 0xffL mask widens each byte to long before it is shifted; an int shift of 32 or
			// more would wrap the shift distance.
			long ret = (readEx(pos) & 0xffL);
			ret |= ((readEx(pos + 1) & 0xffL) << 8);
			ret |= ((readEx(pos + 2) & 0xffL) << 16);
			ret |= ((readEx(pos + 3) & 0xffL) << 24);
			ret |= ((readEx(pos + 4) & 0xffL) << 32);
			ret |= ((readEx(pos + 5) & 0xffL) << 40);
			ret |= ((readEx(pos + 6) & 0xffL) << 48);
			ret |= ((readEx(pos + 7) & 0xffL) << 56);
			return ret;
		}
	}

	/**
	 * long型で書き込み.
	 *
	 * @param value
	 *            書き込み対象のデータを設定します.
	 * @param pos
	 *            書き込み位置を指定します.
	 */
	public void writeLong(final long value, final int pos) {
		synchronized (sync) {
			if (!impl.isUse()) {
				throw new IllegalArgumentException("オブジェクトは破棄されています");
			}
			checkSpace(pos, pos + 7);
			writeEx((byte) (value & 0xff), pos);
			writeEx((byte) ((value & 0xff00) >> 8), pos + 1);
			writeEx((byte) ((value & 0xff0000) >> 16), pos + 2);
			writeEx((byte) ((value & 0xff000000) >> 24), pos + 3);
			writeEx((byte) ((value & 0xff00000000l) >> 32), pos + 4);
			writeEx((byte) ((value & 0xff0000000000l) >> 40), pos + 5);
			writeEx((byte) ((value & 0xff000000000000l) >> 48), pos + 6);
			writeEx((byte) ((value & 0xff00000000000000l) >> 56), pos + 7);
		}
	}

	/**
	 * byte[]型で読み込み.
	 *
	 * @param pos
	 *            読み込み位置を指定します.
	 * @param len
	 *            読み込みbyte数を指定します.
	 */
	public byte[] readBytes(final int pos, final int len) {
		// A zero or negative length is rejected. Bytes past the end of the mapping are not filled
		// and stay zero in the returned array.
		if (len <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		final byte[] ret = new byte[len];
		readBytes(ret, pos, 0, len);
		return ret;
	}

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
	public int readBytes(final byte[] out, final int pos, final int off, final int len) {
		if (out == null || off <= -1 || len <= 0 || out.length < off + len) {
			throw new IllegalArgumentException("引数は不正です");
		}
		int ret = 0;
		synchronized (sync) {
			if (!impl.isUse()) {
				throw new IllegalArgumentException("オブジェクトは破棄されています");
			}
			int n;
			// Copying stops at the first pos past the last mapped sector, so the count can be less
			// than len. For a 1024-byte range, pos 1000 with len 50 returns 24.
			for (int i = 0; i < len; i++) {
				n = read(pos + i);
				if (n <= -1) {
					break;
				}
				out[off + i] = (byte) n;
				ret++;
			}
			return ret;
		}
	}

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
	public int writeBytes(final byte[] src, final int pos, final int off, final int len) {
		if (src == null || off <= -1 || len <= 0 || src.length < off + len) {
			throw new IllegalArgumentException("引数は不正です");
		}
		int ret = 0;
		synchronized (sync) {
			if (!impl.isUse()) {
				throw new IllegalArgumentException("オブジェクトは破棄されています");
			}
			// The loop stops at the end of the mapped range and returns the count written. Bytes
			// copied before that point stay in the buffers, already marked dirty.
			for (int i = 0; i < len; i++) {
				if (!write(src[off + i], pos + i)) {
					break;
				}
				ret++;
			}
			return ret;
		}
	}

	// セクタに対するshiftを取得.
	private final int getShift(final int sector) {
		// Maps a supported sector size to its base-2 logarithm. It returns -1 for any size that
		// the bit arithmetic in getSector and getNo cannot handle.
		switch (sector) {
		case 512:
			return 9;
		case 1024:
			return 10;
		case 2048:
			return 11;
		case 4096:
			return 12;
		case 8192:
			return 13;
		case 16384:
			return 14;
		case 32768:
			return 15;
		case 65536:
			return 16;
		}
		return -1;
	}

	// セクタを取得.
	private final int getSector(final int pos) {
		// Gives the buffer index within the child, not an absolute device sector. With 512-byte
		// sectors, pos 1000 gives (1000 & ~511) >> 9 = 1, and getNo gives 1000 & 511 = 488.
		return (pos & sectorMask) >> shift;
	}

	// セクタ内の位置を取得.
	private final int getNo(final int pos) {
		return pos & mask;
	}

	// データ読み込み.
	private final int read(final int pos) {
		// セクタを取得.
		final int sno = getSector(pos);
		// 位置を取得.
		final int no = getNo(pos);
		// セクタ数を超える範囲の取得の場合.
		if (sno >= child.length()) {
			// -1 tells readBytes to stop. Valid bytes come back as 0 to 255, so they can never be
			// confused with -1.
			return -1;
		}
		final byte[] b = child.get(sno);
		return b[no] & 0x000000ff;
	}

	// データ書き込み.
	private final boolean write(final byte bin, final int pos) {
		// セクタを取得.
		final int sno = getSector(pos);
		// 位置を取得.
		final int no = getNo(pos);
		// セクタ数を超える範囲の更新の場合.
		if (sno >= child.length()) {
			return false;
		}
		final byte[] b = child.get(sno);
		b[no] = bin;
		// The child holds each dirty index once, however many bytes in that buffer change.
		child.updatePos(sno);
		return true;
	}

	// データ読み込み(範囲チェックなし).
	private final byte readEx(final int pos) {
		// Each caller runs checkSpace first, which confirms that the last byte of the value lies
		// inside the mapping.
		final byte[] b = child.get(getSector(pos));
		return b[getNo(pos)];
	}

	// データ書き込み(範囲チェックなし).
	private final void writeEx(final byte bin, final int pos) {
		final int sno = getSector(pos);
		final byte[] b = child.get(sno);
		b[getNo(pos)] = bin;
		child.updatePos(sno);
	}

	// 範囲外チェック.
	private final void checkSpace(final int base, final int pos) {
		// The position checked is usually the last byte of a value; the error message names base,
		// where the value starts.
		if (getSector(pos) >= child.length()) {
			throw new IllegalArgumentException("指定ポジション[" + base + "]はMapping範囲外です");
		}
	}
}
