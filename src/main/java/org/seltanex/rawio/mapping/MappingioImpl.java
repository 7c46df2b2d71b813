/*
 * Keeps whole-sector copies of chosen ranges of a Baseio in memory and routes sector reads and
 * writes through them. addMapping loads every sector of a range into a MappingChild registered
 * with the manager. It returns a MappingOpImpl that shares this object's lock. read and write
 * serve mapped sectors from those buffers and pass all other sectors straight to the Baseio.
 * Buffer writes mark sectors dirty, and flush writes dirty sectors back, either when it is called
 * or once updateFlush sees enough pending updates. After destroy, baseio is null, so methods
 * guarded by isUse throw or return -1 or null.
 */
package org.seltanex.rawio.mapping;

import java.io.IOException;
import java.util.Iterator;

import org.seltanex.rawio.Baseio;

// Mappingio.
class MappingioImpl implements Mappingio {
	// フラッシュする際の未更新箇所.
	protected static final int UPDATE_BY_FLUSH_LENGTH = 32;

	// Baseio.
	private Baseio baseio = null;

	// deviceに設定されているセクタサイズを取得.
	private int sectorSize = -1;

	// Mapping管理マネージャ.
	private MappingManager manager = null;

	// 同期用.
	@SuppressWarnings("all")
	private final Object sync = new Object();

	private MappingioImpl() {
	}

	// コンストラクタ.
	public MappingioImpl(final Baseio io) throws Exception {
		// A null Baseio is rejected. The sector size is read once here and sizes every buffer this
		// object allocates.
		if (io == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.baseio = io;
		sectorSize = io.getSector();
		manager = new MappingManager();
	}

	// 破棄.
	protected void destroy() {
		synchronized (sync) {
			if (manager != null) {
				// Clearing baseio marks this object as destroyed, and every MappingOpImpl built on
				// it, since they all test isUse under the same lock.
				manager.destroy();
			}
			this.baseio = null;
			sectorSize = -1;
			manager = null;
		}
	}

	/**
	 * Mappingに設定した内容でデータを保存.
	 */
	public void flush() throws Exception {
		synchronized (sync) {
			if (!isUse()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}

			// Each dirty index is removed as it is taken, and marked again if its write fails. After
			// the loop the child has no pending updates.
			final int len = manager.length();
			// Only dirty sectors are written, and index n in a child goes to device sector
			// startPos + n.
			for (int i = 0; i < len; i++) {
				final MappingChild ch = manager.getArray(i);
				if (ch.updateLength() > 0) {
					final int startPos = ch.getStartPos();
					Iterator<Integer> it = ch.iterator();
					Integer no;
					int n;
					byte[] b;
					while (it.hasNext()) {
						// 現在の更新対象の位置を取得.
						no = it.next();
						// Iteratorから先頭の更新対象を削除.
						it.remove();

						if (no == null) {
							continue;
						}

						n = no.intValue();

						// データを処理.
						b = ch.get(n);
						if (b != null) {
							try {
								// A write failure ends the flush at once, and later children keep
								// their marks for the next call.
								baseio.write(b, startPos + n);
							} catch (Exception e) {
								ch.updatePos(n);
								throw e;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * マッピング対象を追加.
	 *
	 * @param start
	 *            開始位置を設定します.
	 * @param length
	 *            セクタ数を設定します. マッピング対象情報はこのセクタ数に対してデータ容量を持ちます.
	 * @return MappingOp オペレーションオブジェクトが返されます.
	 */
	public MappingOp addMapping(final int start, final int length) throws Exception {
		MappingOpImpl ret = null;
		synchronized (sync) {
			if (!isUse()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			// マッピング可能かチェック.
			if (start < 0 || length <= 0 || start + length > baseio.length()) {
				// The range counts sectors: start 10 with length 4 needs at least 14 sectors in
				// the base.
				throw new IllegalArgumentException(
						"指定範囲(start:" + start + " length:" + length + ")は不正です");
			}
			// 登録.
			MappingChild ch = manager.add(sectorSize, start, length);
			// 現在の開始位置を設定.
			int pos = start;
			// マッピング情報をメモリに読み込む.
			for (int i = 0; i < length; i++) {
				// Each buffer is filled from the base here once; reads of the range then come from
				// memory.
				byte[] b = ch.get(i);
				baseio.read(b, pos);
				pos++;
			}
			// メモリマップオペレーションクラスを生成.
			ret = new MappingOpImpl(this, ch, sync);
		}
		return ret;
	}

	/**
	 * マッピング対象となっているかチェック.
	 *
	 * @param no
	 *            チェック対象のセクタ位置が渡されます.
	 * @return boolean [true]の場合、範囲内でマッピング対象です.
	 */
	public boolean isMapping(final int no) throws Exception {
		synchronized (sync) {
			if (!isUse()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			return manager.isMapping(no);
		}
	}

	/**
	 * マッピング総数を取得.
	 *
	 * @return int マッピング総数が返されます.
	 */
	public int mappingSize() throws Exception {
		synchronized (sync) {
			if (!isUse()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			return manager.mappingSize();
		}
	}

	/**
	 * 元Baseioオブジェクトを取得.
	 *
	 * @return Baseio Baseioオブジェクトが返されます.
	 */
	public Baseio getBaseio() {
		synchronized (sync) {
			if (!isUse()) {
				return null;
			}
			return baseio;
		}
	}

	/**
	 * ファイル拡張処理.
	 *
	 * @param size
	 *            数値を設定すると、指定セクタ数だけ拡張します.
	 */
	public void expansion(final int size) throws Exception {
		synchronized (sync) {
			if (!isUse()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			// A size of zero or less is ignored and never passed to the base.
			if (size <= 0) {
				return;
			}
			baseio.expansion(size);
		}
	}

	/**
	 * 対象デバイスに対するセクタ情報を取得.
	 *
	 * @return int セクタ値が返されます.
	 */
	public int getSector() {
		synchronized (sync) {
			if (!isUse()) {
				return -1;
			}
			return sectorSize;
		}
	}

	/**
	 * 対象ファイル名を取得.
	 *
	 * @return String ファイル名が返されます.
	 */
	public String getName() {
		synchronized (sync) {
			if (!isUse()) {
				return null;
			}
			return baseio.getName();
		}
	}

	/**
	 * ファイルのセクタ数を取得.
	 *
	 * @return int セクタの登録数が返されます.
	 */
	public int length() {
		synchronized (sync) {
			if (!isUse()) {
				return -1;
			}
			return baseio.length();
		}
	}

	/**
	 * データを読み込み.
	 *
	 * データの読み込みは、セクタサイズ単位になります.
	 *
	 * @param no
	 *            取得対象のセクタ位置を指定します. 0 を開始とします.
	 * @return byte[] 読み込みデータが返されます.
	 */
	public byte[] read(final int no) throws Exception {
		// Returns a fresh array of sectorSize bytes, filled by the two-argument read.
		byte[] ret = new byte[sectorSize];
		read(ret, no);
		return ret;
	}

	/**
	 * データを読み込み.
	 *
	 * データの読み込みは、セクタサイズ単位になります.
	 *
	 * @param out
	 *            読み込みデータを格納するbyte[]を設定します.
	 * @param no
	 *            取得対象のセクタ位置を指定します. 0 を開始とします.
	 */
	public void read(final byte[] out, final int no) throws Exception {
		if (out == null || out.length != sectorSize || no < 0 || no >= baseio.length()) {
			if (out == null) {
				throw new IllegalArgumentException("引数は不正です");
			} else if (no < 0 || no >= baseio.length()) {
				throw new IllegalArgumentException("引数は不正です[" + no + "/" + baseio.length() + "]");
			}
		}
		Baseio bio = null;
		synchronized (sync) {
			if (!isUse()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			bio = baseio;
			// 対象Mappingが存在するかチェック.
			MappingChild ch = manager.get(no);
			// A mapped sector is copied out of its buffer, so the caller sees writes that are not
			// yet flushed. Sector 12 in a child starting at 10 is buffer 2.
			if (ch != null) {
				byte[] b = ch.get(no - ch.getStartPos());
				System.arraycopy(b, 0, out, 0, sectorSize);
				// データが取得できたので、処理をここで抜ける.
				return;
			}
		}
		// Unmapped sectors are read from the base after the lock is released, through the
		// reference captured while it was held.
		bio.read(out, no);
	}

	/**
	 * データを書き込み.
	 *
	 * 書き込むデータが設定したセクタサイズより下の場合、可能なだけセクタに設定します.
	 *
	 * @param in
	 *            データを格納したbyte[]を渡します.
	 *            長さに関しては、長さの可変が可能です. ただしセクタサイズ以上の書き込み設定を送った場合は、
	 *            先頭のセクタサイズ分しか受け付けません.
	 * @param no
	 *            更新対象のセクタ位置を指定します. 0 を開始とします.
	 */
	public void write(final byte[] in, final int no) throws Exception {
		write(false, in, no);
	}

	/**
	 * (raw用)データを書き込み.
	 *
	 * 書き込むデータが設定したセクタサイズより下の場合、可能なだけセクタに設定します.
	 *
	 * @param bin
	 *            [true]の場合、byte[]の長さがセクタ長以外の場合、例外が発生します.
	 * @param in
	 *            データを格納したbyte[]を渡します.
	 *            長さに関しては、長さの可変が可能です. ただしセクタサイズ以上の書き込み設定を送った場合は、
	 *            先頭のセクタサイズ分しか受け付けません.
	 * @param no
	 *            更新対象のセクタ位置を指定します. 0 を開始とします.
	 */
	public void write(final boolean bin, final byte[] in, final int no) throws Exception {
		if (in == null || no < 0 || no >= baseio.length()) {
			if (in == null) {
				throw new IllegalArgumentException("引数は不正です");
			} else if (no < 0 || no >= baseio.length()) {
				throw new IllegalArgumentException("引数は不正です[" + no + "/" + baseio.length() + "]");
			}
		}

		Baseio bio = null;
		synchronized (sync) {
			if (!isUse()) {
				throw new IOException("オブジェクトは既に破棄されています");
			}
			// バイナリモードで書き込みセクタサイズと一致しない場合.
			if (bin) {
				if (in.length != sectorSize) {
					throw new IOException("書込みバイナリ長は不正です");
				}
			}
			bio = baseio;
			// 対象Mappingが存在するかチェック.
			MappingChild ch = manager.get(no);
			if (ch != null) {
				int len = in.length;
				// At most sectorSize bytes are taken. A shorter array replaces only the leading
				// bytes, so writing 100 bytes to a 512-byte sector keeps bytes 100 to 511.
				if (len >= sectorSize) {
					len = sectorSize;
				}
				int p = (no - ch.getStartPos());
				byte[] b = ch.get(p);
				System.arraycopy(in, 0, b, 0, len);
				// The sector is marked before updateFlush so this write counts toward the
				// threshold. flush takes the same lock again, which Java monitors allow.
				ch.updatePos(p);
				// 更新フラッシュ処理.
				updateFlush();
				// データが取得できたので、処理をここで抜ける.
				return;
			}
		}
		// Unmapped sectors go straight to the base, outside the lock.
		bio.write(in, no);
	}

	/**
	 * タイプアクセス.
	 *
	 * @return int Mappingioのタイプ値が返されます.
	 */
	public int getType() {
		// MappingioInstance checks this value to refuse wrapping a Mappingio in another.
		return Baseio.IO_TYPE_MAPPING;
	}

	// 更新フラッシュ処理.
	protected void updateFlush() throws Exception {
		// 更新総数が設定以上の場合.
		if (manager.getUpdateSize() >= UPDATE_BY_FLUSH_LENGTH) {
			// Once the manager's update count reaches 32, the whole flush runs and writes the
			// dirty sectors of every child.
			flush();
		}
	}

	// 使用中かチェック.
	protected boolean isUse() {
		// Only destroy sets baseio to null.
		if (baseio != null) {
			return true;
		}
		return false;
	}

}
