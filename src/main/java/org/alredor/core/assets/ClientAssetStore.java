package org.alredor.core.assets;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.alredor.core.Config;

/**
 * Externalised assets: a copy of a class-path asset placed under the cache root, at the same
 * relative path (e.g. Config.F_CACHE_DIR + "/res/npc-drop-catalogue.json"), is used instead of the
 * bundled one.
 */
public final class ClientAssetStore {
	private ClientAssetStore() {
	}

	/**
	 * Where the externalised copy of an asset lives, whether or not it exists; null when there is
	 * no cache root or the path is absolute or leaves the cache root ("..").
	 */
	public static File locate(String relativePath) {
		String root = Config.F_CACHE_DIR;
		if (root == null || root.length() == 0 || relativePath == null) {
			return null;
		}
		String rel = relativePath.replace('\\', '/');
		while (rel.startsWith("./")) {
			rel = rel.substring(2);
		}
		if (rel.length() == 0 || rel.startsWith("/") || new File(rel).isAbsolute()) {
			return null;
		}
		for (String part : rel.split("/")) {
			if (part.equals("..")) {
				return null;
			}
		}
		return new File(root, rel);
	}

	/** The externalised copy, or null when there is none. */
	public static InputStream openIfAvailable(String relativePath) throws IOException {
		File file = locate(relativePath);
		if (file == null || !file.isFile()) {
			return null;
		}
		return new BufferedInputStream(new FileInputStream(file));
	}
}
