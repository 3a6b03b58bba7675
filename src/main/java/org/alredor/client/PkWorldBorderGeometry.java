/*
 * Decides whether a world tile lies in a no-PvP safe zone, either the hub or a bank box. A tile's
 * y holds both a plane number and a local row: isHubSafe splits y by PLANE_STRIDE, checks the
 * plane's row range, then scans that row's packed x runs, which buildHubRunsByPlane builds once at
 * class load. isBankSafe scans inclusive rectangles, and isAbsoluteNoPvpSafe accepts a tile if
 * either test does. The accessors hand out the shared static arrays.
 */
package org.alredor.client;

/** PK world border geometry: hub and bank safe zones. */
public final class PkWorldBorderGeometry {

	public static final int GEOMETRY_REVISION = 8;
	public static final String CONTENT_HASH = "337d007a";
	public static final int COLOR_SAFE = 0x00FF66;
	public static final int COLOR_LABEL = 0xFFFFFF;
	public static final int COLOR_RESTRICTED = 0xFF3333;
	public static final int HUB_MIN_X = 117;
	public static final int HUB_MAX_X = 141;
	public static final int HUB_MIN_Y = 646;
	public static final int HUB_MAX_Y = 669;
	public static final int EAST_CLAMP_X = 336;
	/**
	 * Rows per plane in y: plane p covers y from p*944 to p*944+943.
	 */
	public static final int PLANE_STRIDE = 944;
	public static final int SURFACE_WILD_ENTRY_Y = 426;
	public static final int SURFACE_WILD_SAFE_Y = 427;

	/**
	 * Inclusive local-y range per plane; each plane's row count in the run table must equal max -
	 * min + 1 (24, 24, 24, 6), or lookups go out of bounds.
	 */
	private static final int[] PLANE_MIN_LOCAL_Y = {646,646,646,656};
	private static final int[] PLANE_MAX_LOCAL_Y = {669,669,669,661};
	private static final int[][][] HUB_RUNS_BY_PLANE = buildHubRunsByPlane();
	/**
	 * Each box is {minX, minY, maxX, maxY}, all inclusive, with y in the full form that still
	 * includes the plane.
	 */
	private static final int[][] BANK_BOXES = new int[][]{new int[]{87,689,93,700},new int[]{437,491,443,496},new int[]{216,634,223,638},new int[]{577,572,585,576},new int[]{551,609,554,616},new int[]{212,448,220,453},new int[]{280,564,286,573},new int[]{328,549,334,557},new int[]{601,503,607,507},new int[]{586,520,590,524},new int[]{714,1399,718,1403},new int[]{360,712,365,716},new int[]{508,2421,517,2423},new int[]{517,3349,521,3353},new int[]{451,3376,457,3380},new int[]{498,447,504,453},new int[]{58,730,61,733},new int[]{399,848,404,854},new int[]{834,276,838,280},new int[]{888,209,892,214},new int[]{196,746,203,754},new int[]{712,1440,716,1464},new int[]{98,510,106,515},new int[]{147,498,153,506},new int[]{585,750,590,758},new int[]{172,3521,176,3528},new int[]{172,3529,174,3529},new int[]{170,3521,171,3525}};

	private PkWorldBorderGeometry() {}

	public static boolean isHubSafe(int x, int y) {
		// Checked before any table lookup, so these three tiles are never hub-safe whatever the
		// runs say.
		if (x == 116 && y >= 657 && y <= 659) return false;
		if (y < 0) return false;
		// Example: y = 1601 gives plane 1 and localY 657, which is row 11 of plane 1; its run
		// 129..137 makes x = 130 safe.
		int plane = y / PLANE_STRIDE;
		if (plane < 0 || plane > 3) return false;
		int localY = y - plane * PLANE_STRIDE;
		int min = PLANE_MIN_LOCAL_Y[plane], max = PLANE_MAX_LOCAL_Y[plane];
		if (localY < min || localY > max) return false;
		int[] runs = HUB_RUNS_BY_PLANE[plane][localY - min];
		// Plane 2 rows 6..17 are null, so those rows have no hub-safe tiles.
		if (runs == null) return false;
		for (int packed : runs) {
			// The unsigned shift keeps the sign bit out of start; both ends are inclusive.
			int start = (packed >>> 16) & 0xFFFF, end = packed & 0xFFFF;
			if (x >= start && x <= end) return true;
		}
		return false;
	}

	public static boolean isBankSafe(int x, int y) {
		// Boxes may overlap; the first match returns, so box order does not change the result.
		for (int[] b : BANK_BOXES) if (x >= b[0] && x <= b[2] && y >= b[1] && y <= b[3]) return true;
		return false;
	}

	public static boolean isAbsoluteNoPvpSafe(int x, int y) {
		return isHubSafe(x, y) || isBankSafe(x, y);
	}

	/**
	 * Returns only plane 0's rows, as the live table, so a caller writing into it changes later
	 * isHubSafe results.
	 */
	public static int[][] hubRuns() { return HUB_RUNS_BY_PLANE[0]; }

	/**
	 * Also the live array, not a copy.
	 */
	public static int[][] bankBoxes() { return BANK_BOXES; }

	/** Packs an inclusive x range as start in the high 16 bits and end in the low 16 bits. */
	private static int run(int start, int end) { return ((start & 0xFFFF) << 16) | (end & 0xFFFF); }

	private static int[][][] buildHubRunsByPlane() {
		int[][][] byPlane = new int[4][][];
		int[][] p0 = new int[24][]; p0[0] = new int[]{run(137, 140)};
		p0[1] = new int[]{run(136, 141)}; p0[2] = new int[]{run(136, 141)}; p0[3] = new int[]{run(136, 141)}; p0[4] = new int[]{run(117, 141)};
		p0[5] = new int[]{run(117, 140)}; p0[6] = new int[]{run(117, 137)}; p0[7] = new int[]{run(117, 137)}; p0[8] = new int[]{run(117, 137)}; p0[9] = new int[]{run(117, 137)};
		p0[10] = new int[]{run(117, 137)}; p0[11] = new int[]{run(117, 137)}; p0[12] = new int[]{run(117, 137)}; p0[13] = new int[]{run(117, 137)}; p0[14] = new int[]{run(117, 137)};
		p0[15] = new int[]{run(117, 137)}; p0[16] = new int[]{run(117, 137)}; p0[17] = new int[]{run(117, 137)}; p0[18] = new int[]{run(117, 140)}; p0[19] = new int[]{run(117, 141)};
		p0[20] = new int[]{run(136, 141)}; p0[21] = new int[]{run(136, 141)}; p0[22] = new int[]{run(136, 141)}; p0[23] = new int[]{run(137, 140)};
		byPlane[0] = p0;
		byPlane[1] = new int[][]{{run(137, 140)},{run(136, 141)},{run(136, 138), run(140, 141)},{run(136, 141)},
			{run(136, 141)},{run(136, 140)},{run(129, 137)},{run(129, 137)},{run(129, 137)},{run(129, 137)},{run(129, 137)},{run(129, 137)},{run(129, 137)},{run(129, 137)},
			{run(129, 137)},{run(129, 137)},{run(129, 137)},{run(136, 137)},{run(136, 140)},{run(136, 141)},{run(136, 138), run(140, 141)},
			{run(136, 141)},{run(136, 141)},{run(137, 140)}};
		int[][] p2 = new int[24][]; p2[0] = new int[]{run(137, 140)};
		p2[1] = new int[]{run(136, 141)}; p2[2] = new int[]{run(136, 141)}; p2[3] = new int[]{run(136, 137), run(139, 141)};
		p2[4] = new int[]{run(136, 141)};
		p2[5] = new int[]{run(137, 140)}; p2[6] = null; p2[7] = null; p2[8] = null; p2[9] = null; p2[10] = null; p2[11] = null; p2[12] = null; p2[13] = null; p2[14] = null; p2[15] = null; p2[16] = null; p2[17] = null;
		p2[18] = new int[]{run(137, 140)};
		p2[19] = new int[]{run(136, 141)}; p2[20] = new int[]{run(136, 141)}; p2[21] = new int[]{run(136, 141)}; p2[22] = new int[]{run(136, 137), run(139, 141)};
		p2[23] = new int[]{run(137, 140)};
		byPlane[2] = p2;
		byPlane[3] = new int[][]{{run(135, 141)},{run(135, 141)},{run(135, 141)},{run(135, 141)},{run(135, 141)},{run(135, 141)}};
		return byPlane;
	}
}
