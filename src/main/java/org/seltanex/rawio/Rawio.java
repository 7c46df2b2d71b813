package org.seltanex.rawio;

/**
 * RawIO管理インスタンス.
 * 
 */
public interface Rawio extends Baseio {
	/**
	 * RawIO管理を破棄する.
	 */
	public void destroy();
}
