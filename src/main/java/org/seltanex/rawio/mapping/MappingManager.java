package org.seltanex.rawio.mapping;

import java.util.ArrayList;

// Mapping対象の管理マネージャ.
class MappingManager {
	// 登録Mapping情報.
	private ArrayList<MappingChild> list = null;

	// コンストラクタ.
	public MappingManager() {
		this.list = new ArrayList<MappingChild>();
	}

	// 破棄.
	protected void destroy() {
		if (list != null) {
			for (MappingChild ch : list) {
				ch.destroy();
			}
		}
		list = null;
	}

	/**
	 * Mapping情報を追加.
	 *
	 * @param sector
	 *            セクタ値を設定します.
	 * @param start
	 *            開始位置を設定します.
	 * @param length
	 *            セクタ数を設定します.
	 * @return MappingChild 追加されたMapping情報が返されます.
	 */
	public MappingChild add(int sector, int start, int length) {
		MappingChild ret = new MappingChild(sector, start, length);
		list.add(ret);
		return ret;
	}

	/**
	 * 指定セクタ位置を含むMapping情報を取得.
	 *
	 * @param no
	 *            セクタ位置を設定します.
	 * @return MappingChild Mapping情報が返されます. 存在しない場合は[null].
	 */
	public MappingChild get(int no) {
		for (MappingChild ch : list) {
			if (ch.isPosition(no)) {
				return ch;
			}
		}
		return null;
	}

	/**
	 * 項番を指定してMapping情報を取得.
	 *
	 * @param no
	 *            項番を設定します.
	 * @return MappingChild Mapping情報が返されます.
	 */
	public MappingChild getArray(int no) {
		return list.get(no);
	}

	/**
	 * 登録数を取得.
	 *
	 * @return int 登録数が返されます.
	 */
	public int length() {
		return list.size();
	}

	/**
	 * マッピング対象となっているかチェック.
	 *
	 * @param no
	 *            セクタ位置を設定します.
	 * @return boolean [true]の場合、マッピング対象です.
	 */
	public boolean isMapping(int no) {
		return get(no) != null;
	}

	/**
	 * マッピング総数を取得.
	 *
	 * @return int マッピング総数が返されます.
	 */
	public int mappingSize() {
		return list.size();
	}

	/**
	 * 全Mapping情報の更新数を取得.
	 *
	 * @return int 更新数が返されます.
	 */
	public int getUpdateSize() {
		int ret = 0;
		for (MappingChild ch : list) {
			ret += ch.updateLength();
		}
		return ret;
	}
}
