package com.zalteza.mahjong;

/**
 * Stores view geometry.
 */
class ViewGeomRecord {
    // Coordinates
    int x, y;
    // Overlapping tiles
    int[] overlaps = new int[143];
    /**
     * Number of valid entries in overlaps; the 143-slot array leaves no room for every tile,
     * itself included, to overlap.
     */
    int noverlaps;

}
