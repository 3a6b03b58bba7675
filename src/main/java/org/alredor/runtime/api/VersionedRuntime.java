/*
 * Exposes the release id a loaded runtime reports about itself.
 */
package org.alredor.runtime.api;

public interface VersionedRuntime {
	int getRuntimeReleaseId();
}
