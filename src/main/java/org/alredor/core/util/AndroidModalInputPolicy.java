/*
 * Stateless hit tests and flag checks for modal input, computed from the screen edge, drawer modes
 * and tab positions passed in by callers. The drawer belonging to activeMode is 248 wide and every
 * other drawer 199. The right screen edge anchors both the drawer bounds and the side tab strip.
 */
package org.alredor.core.util;

/**
 * Hit bands for modal input (message tab, side tab strip, side-drawer bounds), shared by
 * touch and mouse adapters.
 */
public final class AndroidModalInputPolicy {

    /**
     * The strip covers y0 up to but not including y0 + 32.
     */
    public static final int SIDE_TAB_STRIP_HEIGHT = 32;

    // Allow a small tolerance above/below the message tab bar hitbox.
    public static final int MESSAGE_TAB_TOP_SLACK = 8;
    /**
     * The band is inclusive at both ends: with msgTabY 400, y from 392 to 412 hits.
     */
    public static final int MESSAGE_TAB_BOTTOM_SLACK = 12;

    public static final int STANDARD_DRAWER_WIDTH = 199;
    public static final int INVENTORY_DRAWER_WIDTH = 248;

    /** Top tab strip anchor width/inset for side-menu drawers. */
    public static final int SIDE_TAB_STRIP_WIDTH = 200;
    public static final int SIDE_TAB_STRIP_RIGHT_INSET = 3;

    private AndroidModalInputPolicy() {
        // Utility class — static policy owner only.
    }

    /** Always 0: no legacy left-edge offset is applied. */
    public static int primaryTapLegacyEdge() {
        return 0;
    }

    /** Width of the drawer currently open at the right edge. */
    public static int openSideDrawerWidth(int drawerMode, int activeMode) {
        // Only drawerMode itself is compared, so any mode other than activeMode gets the standard
        // 199 width.
        return drawerMode == activeMode
                ? INVENTORY_DRAWER_WIDTH
                : STANDARD_DRAWER_WIDTH;
    }

    /** Left boundary of the drawer currently open at the right edge. */
    public static int openSideDrawerLeft(int rightEdge, int drawerMode, int activeMode) {
        // Clamped at 0: a rightEdge of 180 with a 199-wide drawer gives 0 rather than -19.
        return Math.max(0, rightEdge - openSideDrawerWidth(drawerMode, activeMode));
    }

    /**
     * Whether the point lies inside an open drawer other than the {@code activeMode} drawer,
     * which uses {@link #INVENTORY_DRAWER_WIDTH} and never passes this hit-test.
     */
    public static boolean isOpenNonInventoryDrawerHit(int x, int y, int viewWidth, int drawerMode, int activeMode, int height) {
        // A drawerMode of 0 is treated as no open drawer. The activeMode drawer is excluded before
        // any geometry is computed.
        if (drawerMode == 0 || drawerMode == activeMode || viewWidth <= 0) {
            return false;
        }
        final int panelLeft = openSideDrawerLeft(viewWidth, drawerMode, activeMode);
        // With viewWidth 800 and a standard drawer, the left edge is 601, so x from 601 to 799
        // hits. y is inclusive of height.
        return x >= panelLeft && x < viewWidth
                && y >= 0 && y <= height;
    }

    public static boolean isMessageTabBarHit(int x, int y, int msgTabX, int msgTabW, int msgTabY) {
        return x >= msgTabX && x < msgTabX + msgTabW
                && y >= msgTabY - MESSAGE_TAB_TOP_SLACK
                && y <= msgTabY + MESSAGE_TAB_BOTTOM_SLACK;
    }

    /**
     * Top tab strip of a side-menu drawer, spanning rightEdge-200 .. rightEdge-3.
     * Caller must pass the right screen edge.
     */
    public static boolean isSideMenuTabStripHit(int x, int y, int rightEdge, int y0) {
        if (rightEdge <= 0) {
            return false;
        }
        // With rightEdge 800, x from 600 to 796 hits, since the right bound is exclusive.
        final int stripLeft = rightEdge - SIDE_TAB_STRIP_WIDTH;
        final int stripRight = rightEdge - SIDE_TAB_STRIP_RIGHT_INSET;
        return x >= stripLeft && x < stripRight
                && y >= y0 && y < y0 + SIDE_TAB_STRIP_HEIGHT;
    }

    /** Activates only when none of the three blocking conditions is set. */
    public static boolean shouldActivatePrimaryOnRelease(boolean firstBlocker, boolean secondBlocker, boolean thirdBlocker) {
        // A single true blocker suppresses activation.
        return !firstBlocker && !secondBlocker && !thirdBlocker;
    }
}
