/*
 * Serves landscape sectors from two zip-based archives, a custom one that takes precedence and an
 * authentic one, and rewrites the custom archive when sectors are saved. One eagerly created
 * instance locates both files on construction, and loadArchives can be called again to re-scan and
 * reset. Each lookup records in provenanceMap which archive answered, and getSectorSource reads
 * that record first. saveCustomSector merges one sector into the existing entries and hands the
 * full map to writeCustomArchive. That method backs up the current file, writes a temporary file,
 * swaps it in and reopens the archive.
 */
package org.alredor.core.editor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.alredor.client.model.Sector;
import org.alredor.core.Config;
import org.alredor.core.assets.GameArchive;
import org.alredor.data.DataConversions;

/**
 * Manages the composite reading and writing of Authentic and Custom sector archives (.orsc).
 */
public final class LandscapeArchiveManager {

    /**
     * Created during class initialisation, so archive loading runs the first time the class is
     * used.
     */
    private static final LandscapeArchiveManager INSTANCE = new LandscapeArchiveManager();

    private GameArchive authenticArchive;
    private GameArchive customArchive;
    /**
     * When true, both save paths refuse to write.
     */
    private boolean readOnly = false;
    /**
     * Maps each sector name to the archive that last served it; it is a concurrent map because
     * lookups are not synchronized.
     */
    private final Map<String, SectorSource> provenanceMap = new ConcurrentHashMap<>();

    public static LandscapeArchiveManager getInstance() {
        return INSTANCE;
    }

    private LandscapeArchiveManager() {
        loadArchives();
    }

    /**
     * Provenance and both archive references are reset before searching, so a failed load leaves
     * an archive null rather than stale.
     */
    public synchronized void loadArchives() {
        provenanceMap.clear();
        authenticArchive = null;
        customArchive = null;
        // Directories are tried in this order, and the first one that holds the file wins.
        File[] searches = new File[] {
            new File(Config.F_CACHE_DIR, "video"),
            new File("Cache", "video"),
            new File("Landscape_Editor/preview-client/Cache", "video"),
            new File(System.getProperty("user.home") + File.separator + "AlreDor" + File.separator + "Cache", "video"),
            new File(System.getProperty("user.home") + File.separator + "AlreDor", "video"),
            new File("Client_Base/Cache", "video")
        };

        try {
            // If no candidate exists, the default path under the cache directory is opened anyway;
            // a failure there is logged and the archive stays null.
            String p = Config.F_CACHE_DIR + File.separator + "video" + File.separator + "Authentic_Landscape.orsc";
            for (File dir : searches) {
                File f = new File(dir, "Authentic_Landscape.orsc");
                if (f.isFile()) {
                    p = f.getAbsolutePath();
                    break;
                }
            }
            authenticArchive = new GameArchive(p);
        } catch (Exception ex) {
            System.err.println("[LandscapeArchiveManager] Warning: could not load Authentic_Landscape.orsc: " + ex.getMessage());
        }
        try {
            String p = Config.F_CACHE_DIR + File.separator + "video" + File.separator + "Custom_Landscape.orsc";
            for (File dir : searches) {
                File f = new File(dir, "Custom_Landscape.orsc");
                if (f.isFile()) {
                    p = f.getAbsolutePath();
                    break;
                }
            }
            customArchive = new GameArchive(p);
        } catch (Exception ex) {
            System.err.println("[LandscapeArchiveManager] Warning: could not load Custom_Landscape.orsc: " + ex.getMessage());
        }
    }

    /**
     * Checks if a sector exists in either the custom or authentic archives.
     */
    public boolean containsSector(String sectorName) {
        // Custom is checked first, so a sector present in both archives resolves to the custom
        // copy.
        if (usesCustomLandscape() && customArchive != null && customArchive.contains(sectorName)) return true;
        if (authenticArchive != null && authenticArchive.contains(sectorName)) return true;
        return false;
    }

    /**
     * Retrieves an input stream for a specific sector name.
     */
    public InputStream openSector(String sectorName) throws IOException {
        if (usesCustomLandscape() && customArchive != null && customArchive.contains(sectorName)) {
            provenanceMap.put(sectorName, SectorSource.CUSTOM);
            return customArchive.open(sectorName);
        }
        if (authenticArchive != null && authenticArchive.contains(sectorName)) {
            provenanceMap.put(sectorName, SectorSource.AUTHENTIC);
            return authenticArchive.open(sectorName);
        }
        // A miss is recorded as DEFAULT before throwing, so getSectorSource reports it afterwards.
        provenanceMap.put(sectorName, SectorSource.DEFAULT);
        throw new IOException("Sector not found in custom or authentic archives: " + sectorName);
    }

    /**
     * Retrieves the parsed Sector object for specific coordinates.
     */
    public Sector loadSector(int plane, int sectorX, int sectorY) {
        // Sector names follow "h<plane>x<x>y<y>": plane 0, sector (50,51) gives "h0x50y51".
        String sectorName = "h" + plane + "x" + sectorX + "y" + sectorY;
        try {
            if (usesCustomLandscape() && customArchive != null && customArchive.contains(sectorName)) {
                provenanceMap.put(sectorName, SectorSource.CUSTOM);
                // If the custom entry fails to unpack, control jumps to the catch, so the
                // authentic copy is not tried and the default sector is returned.
                return Sector.unpack(DataConversions.streamToBuffer(new BufferedInputStream(customArchive.open(sectorName))));
            }
            if (authenticArchive != null && authenticArchive.contains(sectorName)) {
                provenanceMap.put(sectorName, SectorSource.AUTHENTIC);
                return Sector.unpack(DataConversions.streamToBuffer(new BufferedInputStream(authenticArchive.open(sectorName))));
            }
        } catch (Exception e) {
            System.err.println("[LandscapeArchiveManager] Error loading sector " + sectorName + ": " + e.getMessage());
        }
        // Reached on a miss or on any load error; both cases record DEFAULT.
        provenanceMap.put(sectorName, SectorSource.DEFAULT);
        // Return base empty sector if missing
        Sector defaultSector = new Sector();
        // Only planes 0 and 3 get a filled overlay across all 2304 tiles: 0xFA on plane 0 and 8 on
        // plane 3. Planes 1 and 2 keep whatever Sector's constructor sets.
        if (plane == 0 || plane == 3) {
            for (int i = 0; i < 2304; i++) {
                defaultSector.getTile(i).groundOverlay = (byte) (plane == 0 ? 0xFA : 8);
            }
        }
        return defaultSector;
    }

    /**
     * Gets the provenance source type for a sector.
     */
    public SectorSource getSectorSource(int plane, int sectorX, int sectorY) {
        String sectorName = "h" + plane + "x" + sectorX + "y" + sectorY;
        // A cached answer reflects the last load, not the current archives; only loadArchives
        // clears the cache, and saving a sector does not.
        SectorSource cached = provenanceMap.get(sectorName);
        if (cached != null) return cached;
        // Uncached lookups here do not record anything.
        if (usesCustomLandscape() && customArchive != null && customArchive.contains(sectorName)) {
            return SectorSource.CUSTOM;
        }
        if (authenticArchive != null && authenticArchive.contains(sectorName)) {
            return SectorSource.AUTHENTIC;
        }
        return SectorSource.DEFAULT;
    }

    /** Custom sectors take precedence when enabled or when a custom archive is loaded. */
    private static boolean usesCustomLandscape() {
        // Every caller also requires customArchive to be non-null, so custom sectors are consulted
        // whenever a custom archive is loaded, whatever the two flags say.
        return Config.S_WANT_CUSTOM_LANDSCAPE
                || Config.LANDSCAPE_PREVIEW
                || INSTANCE.customArchive != null;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void toggleReadOnly() {
        this.readOnly = !readOnly;
    }

    /**
     * Modifies a single sector in the custom archive, creating a timestamped backup first.
     */
    public synchronized boolean saveCustomSector(int plane, int sectorX, int sectorY, byte[] sectorData) throws IOException {
        // Checked before anything else; writeCustomArchive repeats the check for direct callers.
        if (readOnly) {
            throw new IllegalStateException("Cannot save landscape changes while in Read-Only mode.");
        }
        // Accepts planes 0..3 and sector x and y from 0 to 100 inclusive.
        if (plane < 0 || plane > 3 || sectorX < 0 || sectorX > 100 || sectorY < 0 || sectorY > 100) {
            throw new IllegalArgumentException("Sector coordinates out of bounds: h=" + plane + ", x=" + sectorX + ", y=" + sectorY);
        }

        String sectorName = "h" + plane + "x" + sectorX + "y" + sectorY;
        // The whole archive is rewritten, so all current entries are copied and the named sector
        // replaces any entry with the same name. With no custom archive loaded, the new archive
        // holds only this sector.
        Map<String, byte[]> allFiles = new HashMap<>();
        if (customArchive != null) {
            allFiles.putAll(customArchive.getAllEntries());
        }
        allFiles.put(sectorName, sectorData);

        return writeCustomArchive(allFiles);
    }

    /**
     * Writes the given sectors as the complete custom archive, backing up the previous file.
     */
    public synchronized boolean writeCustomArchive(Map<String, byte[]> sectorMap) throws IOException {
        // sectorMap becomes the complete archive: any sector not in it is dropped from the file.
        if (readOnly) {
            throw new IllegalStateException("Cannot save landscape changes while in Read-Only mode.");
        }

        // Always writes to the cache-directory path, even when the archive was loaded from another
        // search directory, and the archive reopened below then points here.
        String customPath = Config.F_CACHE_DIR + File.separator + "video" + File.separator + "Custom_Landscape.orsc";
        File customFile = new File(customPath);
        File backupDir = new File(Config.F_CACHE_DIR + File.separator + "video" + File.separator + "backups");
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }

        // Timestamped backup of the current archive
        if (customFile.exists()) {
            // Timestamps have one-second resolution, so two saves within the same second write to
            // the same backup name.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File backupFile = new File(backupDir, "Custom_Landscape_" + timestamp + ".orsc");
            copyFile(customFile, backupFile);
        }

        // Writing to a temporary file first leaves the existing archive intact if the zip write
        // throws.
        File tempFile = new File(customPath + ".tmp");
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)))) {
            // Entries are written in HashMap iteration order; closing the try-with-resources
            // finishes the zip before the swap.
            for (Map.Entry<String, byte[]> entry : sectorMap.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }

        // Replace the archive with the temporary file, copying if rename fails
        if (customFile.exists()) {
            // The old file is removed before the rename, so until the rename or copy completes, no
            // archive exists at the path.
            customFile.delete();
        }
        // If the rename fails, the contents are copied instead and the temporary file is removed.
        if (!tempFile.renameTo(customFile)) {
            copyFile(tempFile, customFile);
            tempFile.delete();
        }

        // Refresh custom archive reference
        customArchive = new GameArchive(customPath);
        return true;
    }

    /**
     * Streams in 8 KB chunks until read signals end of stream; both streams are closed even on
     * error.
     */
    private static void copyFile(File sourceFile, File destFile) throws IOException {
        try (InputStream is = new BufferedInputStream(new FileInputStream(sourceFile));
             FileOutputStream os = new FileOutputStream(destFile)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        }
    }
}
