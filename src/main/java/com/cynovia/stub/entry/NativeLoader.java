package com.cynovia.stub.entry;

import android.content.Context;

public class NativeLoader {

	private static String libSpec="stub_liu_0_dex_so:A3AEECD8@com/jdog;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;;";//加载的是 ':' 与 '@' 之间的 so 名

	static {
		NativeLoader.class.getSimpleName();
	}

	/**
	 *
	 * @param context 不能为 null
	 * @return 始终返回 LoadResult.RETURN_OK,加载异常只打印堆栈
	 */
	public static LoadResult loadNativeLibrary(Context context) {
		// A null context throws an Error, which the catch below does not take, so it reaches the
		// caller instead of being printed. A missing or unlinkable library is only printed.
		try{
			if(context==null)throw new ExceptionInInitializerError("pass InitEntry arg(context) is null");
			NativeLoader.class.getClassLoader();
			// The library name is the text between the last ':' and the first '@' in libSpec.
			String libSO=libSpec.substring(libSpec.lastIndexOf(':')+1,libSpec.indexOf('@'));
			System.loadLibrary(libSO);
		}catch(Exception|UnsatisfiedLinkError e){
			e.printStackTrace();
		}

		return LoadResult.RETURN_OK;
	}
}
