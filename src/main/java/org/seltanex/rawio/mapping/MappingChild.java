package org.seltanex.rawio.mapping;

import java.util.HashSet;
import java.util.Iterator;

// Mapping対象に登録しているSector情報.
class MappingChild {
	// Sector値.
	private int sector = -1;

	// 開始位置.
	private int startPos = -1;

	// 終了位置.
	private int endPos = -1;

	// 登録Sector数.
	private int length = -1;

	// Mapping対象に登録しているSector情報.
	private Object[] mapping = null;

	// 更新位置.
	private HashSet<Integer> updatePos = null;

	private MappingChild() {
	}

	// コンストラクタ.
	public MappingChild(int sector, int startPos, int length) {
		this.sector = sector;
		this.startPos = startPos;
		// endPos is exclusive. With startPos 10 and length 4 the mapping covers sectors 10 to 13,
		// and endPos is 14.
		this.endPos = startPos + length;
		this.length = length;
		this.updatePos = new HashSet<Integer>();
		// There is one sector-sized buffer per mapped sector. Index i holds file sector startPos +
		// i.
		Object[] o = new Object[length];
		for (int i = 0; i < length; i++) {
			o[i] = new byte[sector];
		}
		this.mapping = o;
	}

	// 破棄.
	protected void finalize() throws Exception {
		destroy();
	}

	// 破棄.
	protected void destroy() {
		// After this, updatePos, iterator and updateLength throw NullPointerException.
		mapping = null;
		updatePos = null;
	}

	/**
	 * 指定位置が範囲内かチェック.
	 *
	 * @param no
	 *            チェック対象の位置が渡されます.
	 * @return boolean [true]の場合、範囲内です.
	 */
	public boolean isPosition(int no) {
		if ((startPos <= no && endPos > no)) {
			return true;
		}
		return false;
	}

	/**
	 * 開始位置を取得.
	 *
	 * @return int 開始位置が返されます.
	 */
	public int getStartPos() {
		return startPos;
	}

	/**
	 * 更新対象のポジションを追加.
	 *
	 * @param no
	 *            更新対象のポジションが渡されます. この値は mapping内部に仕組まれた配列での
	 *            位置を示します. つまり必要なら getStartPos()の値でオフセットをとる必要が あります.
	 */
	public void updatePos(int no) {
		// Indexes outside 0..length-1 are ignored. The set keeps each index once, however often it
		// is written.
		if (no <= -1 || no >= length) {
			return;
		}
		updatePos.add(no);
	}

	/**
	 * 更新対象を取得.
	 *
	 * @return Iterator ポジション情報が返されます.
	 */
	public Iterator<Integer> iterator() {
		return updatePos.iterator();
	}

	/**
	 * データを取得.
	 *
	 * @param no
	 *            対象の場所を指定します.
	 * @return byte[] データが返されます.
	 */
	public byte[] get(int no) {
		if (no <= -1 || no >= length) {
			return null;
		}
		return (byte[]) mapping[no];
	}

	/**
	 * 登録データ長を取得.
	 *
	 * @return int 登録データ長が返されます.
	 */
	public int length() {
		return length;
	}

	/**
	 * 更新数を取得.
	 *
	 * @return int 更新数が返されます.
	 */
	public int updateLength() {
		return updatePos.size();
	}

	/**
	 * セクタ値を取得.
	 *
	 * @return int セクタ値が返されます.
	 */
	public int getSector() {
		return sector;
	}

}
