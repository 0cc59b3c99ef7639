package com.zalteza.mahjong;

/**
 * Stores information about tile
 */
class Tile {
    
    /**
     * Placement and state of one tile, indexed the same way as the view geometry.
     */
    int number;     // tile number
    int type;       // Type of tile
    boolean visible;
    boolean selected;
    /**
     * Zero means no frame; any other value is an ARGB colour.
     */
    int hintedColor; // Colour of the hint frame drawn on this tile, 0 if none
    /**
     * Column in the sprite sheet.
     */
    int image;       // Image to draw.
    int sequence;
                     
}
