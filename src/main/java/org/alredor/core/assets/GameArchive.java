package org.alredor.core.assets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A zip archive of named entries (landscape sectors such as "h0x50y51"). The entry names are read
 * when it is opened; entry data is read from the file on demand, and no file handle stays open,
 * so the file may be replaced afterwards (a new GameArchive then sees the new content).
 */
public final class GameArchive {
	private final File file;
	private final Set<String> names;

	/** @throws IOException when the file is missing or is not a readable zip */
	public GameArchive(String path) throws IOException {
		if (path == null) {
			throw new FileNotFoundException("no archive path");
		}
		this.file = new File(path);
		if (!file.isFile()) {
			throw new FileNotFoundException("archive not found: " + path);
		}
		Set<String> found = new LinkedHashSet<String>();
		try (ZipFile zip = new ZipFile(file)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory()) {
					found.add(entry.getName());
				}
			}
		}
		this.names = Collections.unmodifiableSet(found);
	}

	public boolean contains(String entry) {
		return entry != null && names.contains(entry);
	}

	/** The entry's bytes as a stream (fully read, so closing it is optional). */
	public InputStream open(String entry) throws IOException {
		if (!contains(entry)) {
			throw new FileNotFoundException("no entry " + entry + " in " + file.getPath());
		}
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry e = zip.getEntry(entry);
			if (e == null) {
				throw new FileNotFoundException("no entry " + entry + " in " + file.getPath());
			}
			return new ByteArrayInputStream(read(zip, e));
		}
	}

	/** Every entry with its bytes, in archive order; a new map each call. */
	public Map<String, byte[]> getAllEntries() throws IOException {
		Map<String, byte[]> all = new LinkedHashMap<String, byte[]>();
		try (ZipFile zip = new ZipFile(file)) {
			for (String name : names) {
				ZipEntry e = zip.getEntry(name);
				if (e != null) {
					all.put(name, read(zip, e));
				}
			}
		}
		return all;
	}

	private static byte[] read(ZipFile zip, ZipEntry entry) throws IOException {
		try (InputStream in = zip.getInputStream(entry)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream(entry.getSize() > 0 ? (int) entry.getSize() : 8192);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}
}
