/*
 * Checks that usernameToHash gives one hash for every spelling of one account name, and 0 for a
 * null or blank name.
 */
package org.alredor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class DataConversionsTest {
	@Test
	public void namesOfOneAccountHashEqual() {
		long hash = DataConversions.usernameToHash("John_Smith");
		assertNotEquals(0L, hash);
		assertEquals(hash, DataConversions.usernameToHash("john smith"));
		// Case, underscores versus spaces, and extra outer or inner spaces leave the hash
		// unchanged.
		assertEquals(hash, DataConversions.usernameToHash(" JOHN  SMITH "));
		assertNotEquals(hash, DataConversions.usernameToHash("john smith2"));
		// Dropping the separator yields a different name.
		assertNotEquals(hash, DataConversions.usernameToHash("johnsmith"));
	}

	@Test
	public void blankNamesHashToZero() {
		assertEquals(0L, DataConversions.usernameToHash(null));
		// Trimmed and with its underscore read as a space, " _ " holds no name, so it hashes like
		// null.
		assertEquals(0L, DataConversions.usernameToHash(" _ "));
	}
}
