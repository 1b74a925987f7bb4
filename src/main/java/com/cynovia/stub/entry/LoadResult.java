package com.cynovia.stub.entry;

/**
 * 加载结果
 */
public enum LoadResult {
	/**
	 * loadNativeLibrary only ever returns this value.
	 */
	RETURN_OK,//返回正常
	RETURN_ERR;//返回异常
}
