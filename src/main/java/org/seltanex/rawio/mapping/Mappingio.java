package org.seltanex.rawio.mapping;

import org.seltanex.rawio.Baseio;

/**
 * Mappingio.
 *
 * ファイルIOからベースのファイルから対象を範囲指定した箇所に関してマッピング を行います.
 *
 * マッピングで対象となる情報は、Mappingio単位です. つまり１つのMappingioに対して複数の
 * 設定を行った場合、それらはMappingioが開放されるまで有効です.
 *
 * addMapping関しては、指定範囲の情報に対して、内部の「 Mapping候補」にマッピング する対象を追加します.
 *
 * MappingOpインターフェースのオブジェクトにおけるaddMappingに関しては基本的に範囲 指定のMappingは共に同じものはない前提です.
 * なのでaddMappingそのものはそのまま複数設定可能ですが、指定範囲内に同じものが あった場合は不安定になります.
 *
 */
public interface Mappingio extends Baseio {
	/**
	 * Mappingに設定した内容でデータを保存.
	 */
	public void flush() throws Exception;

	/**
	 * マッピング対象を追加.
	 *
	 * @param start
	 *            開始位置を設定します.
	 * @param length
	 *            セクタ数を設定します. マッピング対象情報はこのセクタ数に対してデータ容量を持ちます.
	 * @return MappingOp オペレーションオブジェクトが返されます.
	 */
	public MappingOp addMapping(final int start, final int length) throws Exception;

	/**
	 * マッピング対象となっているかチェック.
	 *
	 * @param no
	 *            チェック対象のセクタ位置が渡されます.
	 * @return boolean [true]の場合、範囲内でマッピング対象です.
	 */
	public boolean isMapping(final int no) throws Exception;

	/**
	 * マッピング総数を取得.
	 *
	 * @return int マッピング総数が返されます.
	 */
	public int mappingSize() throws Exception;

	/**
	 * 元Baseioオブジェクトを取得.
	 *
	 * @return Baseio Baseioオブジェクトが返されます.
	 */
	public Baseio getBaseio();

}
