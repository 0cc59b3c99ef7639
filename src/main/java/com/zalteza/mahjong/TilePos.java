package com.zalteza.mahjong;

/**
 * Stores 'canonical' information about where tiles should be placed
 */
class TilePos {
    
    /**
     * In half-tile units; layer raises the tile visually.
     */
    int x, y, layer;

    public TilePos(int x_, int y_, int layer_) {
 
        x = x_;
        y = y_;
        layer = layer_;        
    }
}
