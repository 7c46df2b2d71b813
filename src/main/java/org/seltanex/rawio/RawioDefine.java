package org.seltanex.rawio;

/**
 * 環境変数.
 * 
 */
public abstract class RawioDefine {

	/** バージョン. **/
	public static final String VERSION = "b1.01";

	/** 環境変数: native配置先ディレクトリ. **/
	public static final String PROPERTY_NAME = "org.seltanex.rawio.dir";

	/** native配置先ディレクトリ:SystemProperty設定項目. **/
	protected static final String LIB_MODE = "org.seltanex.rawio.native";

	/** 外部参照用rawioライブラリ名. **/
	protected static final String RAW_NAME = "rawio";

	/** 外部参照用normalioライブラリ名. **/
	protected static final String NORMAL_NAME = "normalio";

	/** Windows用プラス名. **/
	protected static final String WINDOWS_LIB_PLUS = ".dll";

	/** Linux用プラス名. **/
	protected static final String LINUX_LIB_PLUS = ".so";

	/** nativeパッケージ. **/
	protected static final String NATIVE_PACKAGE = "org/seltanex/rawio/native/";

	/** デフォルトディレクトリ. **/
	protected static final String DEFAULT_DIR = ".lib_work";

	/**
	 * コンストラクタ.
	 */
	private RawioDefine() {
	}

}
