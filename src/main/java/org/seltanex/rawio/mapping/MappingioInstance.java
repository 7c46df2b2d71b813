/*
 * Wraps a Baseio in a MappingioImpl, refusing null and any Baseio that already reports the mapping
 * type.
 */
package org.seltanex.rawio.mapping;

import org.seltanex.rawio.Baseio;

/**
 * Mappingioインスタンス.
 */
public class MappingioInstance {
	private MappingioInstance() {
	}

	/**
	 * Mappingインスタンスを生成.
	 *
	 * @param io
	 *            Mappingのベースとなるオブジェクトを設定します.
	 * @return Mappingio Mappingオブジェクトが返されます.
	 */
	public static final Mappingio getInstance(final Baseio io) throws Exception {
		if (io == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// タイプ2はMappingioを示す.
		if (io.getType() == Baseio.IO_TYPE_MAPPING) {
			throw new IllegalArgumentException("指定オブジェクトはMappingオブジェクトです");
		}
		// Each call builds a separate layer with its own buffers.
		return new MappingioImpl(io);
	}

}
