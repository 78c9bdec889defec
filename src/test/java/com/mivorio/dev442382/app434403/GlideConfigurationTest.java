/*
 * Checks that the Glide instance built for the application decodes as PREFER_ARGB_8888, reading
 * the format through reflection.
 */
package com.mivorio.dev442382.app434403;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest
{
	@Test
	public void glideStartsWithTheModulesDecodeFormat() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// Glide keeps its decode format behind a package-private getter; its own default is PREFER_RGB_565.
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		// If the getter is renamed, getDeclaredMethod throws and the test fails instead of passing
		// silently.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
	}
}
