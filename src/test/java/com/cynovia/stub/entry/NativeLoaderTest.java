/*
 * Under Robolectric, loading the native library with the application context must return
 * RETURN_OK, and a null context must surface as ExceptionInInitializerError.
 */
package com.cynovia.stub.entry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeLoaderTest {

	@Test
	public void loadsTheNativeLibrary() {
		assertEquals(LoadResult.RETURN_OK, NativeLoader.loadNativeLibrary(RuntimeEnvironment.getApplication()));
	}

	@Test(expected = ExceptionInInitializerError.class)
	public void nullContextThrows() {
		NativeLoader.loadNativeLibrary(null);
	}
}
