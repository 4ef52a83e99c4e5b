/*
 * Contract for objects whose cache can be filled and released.
 */
package com.obtatec.launcher.cache;

public interface Cacheable {

	void releaseCache(); // 管理缓存使用

	boolean cache(); // 管理缓存使用
}
