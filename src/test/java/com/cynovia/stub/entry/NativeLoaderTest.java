package com.cynovia.stub.entry;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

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

	@Test
	public void missingLibraryIsOnlyPrinted() throws Exception {
		Field libSpec = NativeLoader.class.getDeclaredField("libSpec");
		libSpec.setAccessible(true);
		Object spec = libSpec.get(null);
		libSpec.set(null, "stub:missing_library@x");
		try {
			assertEquals(LoadResult.RETURN_OK, NativeLoader.loadNativeLibrary(RuntimeEnvironment.getApplication()));
		} finally {
			libSpec.set(null, spec);
		}
	}

	@Test(expected = ExceptionInInitializerError.class)
	public void nullContextThrows() {
		NativeLoader.loadNativeLibrary(null);
	}
}
