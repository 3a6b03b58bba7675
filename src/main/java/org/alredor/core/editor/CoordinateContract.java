package org.alredor.core.editor;

/**
 * The one place that turns world coordinates into planes, sectors and tiles. World X runs 0..999;
 * world Z is plane * 944 plus the plane-local Z (0..943). A sector is 48 x 48 tiles, named
 * "h&lt;plane&gt;x&lt;sx&gt;y&lt;sy&gt;" as in the landscape archives and live-update payloads. Sector
 * indices are offset by X_ORIGIN / Y_ORIGIN, so world X 0..47 at local Z 48..95 on plane 0 is
 * sector "h0x50y51".
 */
public final class CoordinateContract {

    public static final int PLANE_STRIDE = 944;
    public static final int SECTOR_SIZE = 48;
    public static final int WORLD_WIDTH = 1000;
    public static final int PLANE_COUNT = 4;
    public static final int X_ORIGIN = 50;
    public static final int Y_ORIGIN = 50;

    private CoordinateContract() {
    }

    public static int toPlane(int worldZ) {
        return worldZ / PLANE_STRIDE;
    }

    public static int toPlaneLocalZ(int worldZ) {
        return worldZ - toPlane(worldZ) * PLANE_STRIDE;
    }

    public static int toPlaneLocalZ(int worldZ, int plane) {
        return worldZ - plane * PLANE_STRIDE;
    }

    public static int toSectorX(int worldX) {
        return worldX / SECTOR_SIZE + X_ORIGIN;
    }

    /** The argument is the plane-local Z. */
    public static int toSectorY(int localZ) {
        return localZ / SECTOR_SIZE + Y_ORIGIN;
    }

    public static int toSectorYFromWorldZ(int worldZ) {
        return toSectorY(toPlaneLocalZ(worldZ));
    }

    public static int toTileXWithinSector(int worldX) {
        return worldX % SECTOR_SIZE;
    }

    /** The argument is the plane-local Z. */
    public static int toTileYWithinSector(int localZ) {
        return localZ % SECTOR_SIZE;
    }

    public static int toTileYWithinSectorFromWorldZ(int worldZ) {
        return toTileYWithinSector(toPlaneLocalZ(worldZ));
    }

    public static String toSectorName(int plane, int sectorX, int sectorY) {
        return "h" + plane + "x" + sectorX + "y" + sectorY;
    }

    public static String toSectorName(int worldX, int worldZ) {
        return toSectorName(toPlane(worldZ), toSectorX(worldX), toSectorYFromWorldZ(worldZ));
    }

    /**
     * Returns {plane, sectorX, sectorY}, or null when the name is not "h&lt;n&gt;x&lt;n&gt;y&lt;n&gt;".
     */
    public static int[] parseSectorName(String name) {
        if (name == null || !name.startsWith("h")) return null;
        int x = name.indexOf('x');
        int y = name.indexOf('y');
        if (x < 2 || y < x + 2 || y == name.length() - 1) return null;
        try {
            return new int[] {
                Integer.parseInt(name.substring(1, x)),
                Integer.parseInt(name.substring(x + 1, y)),
                Integer.parseInt(name.substring(y + 1))
            };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean isValidWorldCoordinate(int worldX, int worldZ) {
        return worldX >= 0 && worldX < WORLD_WIDTH && worldZ >= 0 && worldZ < PLANE_COUNT * PLANE_STRIDE;
    }
}
