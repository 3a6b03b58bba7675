/*
 * Looks up the app_name string by name at run time under Robolectric and checks its text.
 * getIdentifier returns 0 when no such resource exists, so the first assertion fails before
 * getString is tried.
 */
package org.alredor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackedResourcesTest {

	@Test
	public void appNameResolvesByNameFromThePackedResources() {
		Context context = RuntimeEnvironment.getApplication();
		int id = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
		assertNotEquals(0, id);
		assertEquals("AlreDor", context.getString(id));
	}
}
