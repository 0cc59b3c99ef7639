package com.zalteza.mahjong;

/**
 * Stores information about one type of tiles.
 */
class TypeInfo {
    
    // Images mapped to tiles of this type.
    public int m_image1, m_image2;

    // Tiles of this type placed on grid.
    public int m_placed;
    
    /**
     * The following fields are set from the constructor arguments.
     */
    public int m_tile;
    public int m_type;

    public TypeInfo(int type, int placed, int image1, int image2, int tile) {
        
        m_type = type;
        // Count of tiles of this type already placed.
        m_placed = placed;
        // The two image columns used for this type.
        m_image1 = image1;
        m_image2 = image2;
        m_tile = tile;
    }
}
