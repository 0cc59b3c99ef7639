/*
 * Renders a mahjongg tile layout from the model and turns touch and trackball input into board
 * panning and tile picks. calculate_view_geometry reads the model's map to find the grid size and
 * each tile's overlaps. configure_pixmaps then sizes tiles from the view size plus zoom, places
 * them in pixels and scales a sprite sheet, and onDraw crops each tile's image from that sheet.
 * Panning only shifts offsets and recomputes positions, while zooming, shuffling and new games
 * re-derive sizes and may rebuild the sheet. setModel must be called before drawing or input, and
 * out-of-memory errors during scaling or drawing go to one handler that frees bitmaps and steps
 * the zoom back.
 */
package com.zalteza.mahjong;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zalteza.mahjongdemo.R;

public class MahjonggView extends View {
    
    /**
     * Number of image columns in the tile sheet; the last column is the face drawn for every tile
     * while paused.
     */
    final int NUM_PATTERNS   =  43;
    /**
     * Tile height over width, equal to 88/64, the default cell size set in
     * calculate_view_geometry.
     */
    final double ASPECT      =  1.375;

    private Context m_context;
    private MahjonggModel m_model;    
    private final Paint m_Paint;

    /**
     * Pixel origin of the board; panning adds to these and recalculate_sizes resets them.
     */
    private int m_xoffset;
    private int m_yoffset;
    /**
     * Per-layer shift in pixels: each layer up moves a tile right by m_tileoffsetx and up by
     * m_tileoffsety.
     */
    private int m_tileoffsetx;
    private int m_tileoffsety;
    /**
     * Tile face size without the layer edge; 0 means no size computed yet, and shuffle sets it to
     * 0 to force a sheet rebuild.
     */
    private int m_tilebasewidth = 0;
    private int m_tilebaseheight = 0;
    /**
     * Full cell size, face plus layer edge; used as the sheet cell size, the hit box and the
     * overlap box.
     */
    private int m_tilewidth;
    private int m_tileheight;
    /**
     * Board size in whole tiles, set by calculate_view_geometry; recalculate_sizes divides by
     * these, so that must run first.
     */
    private int m_gridwidth;
    private int m_gridheight;
    /**
     * Base width before the last resize; configure_pixmaps compares it with the new one to decide
     * whether to rescale the sheet.
     */
    private int m_prior_tilebasewidth = 0;

    /**
     * Last pointer position of the current touch gesture; a drag pans by the difference from it.
     */
    private int m_moveShiftX;
    private int m_moveShiftY;
    /**
     * Set once a gesture leaves the 3-pixel slop, so its ACTION_UP is not taken as a tap.
     */
    private boolean m_isMove;

    private Bitmap m_bitmap;
    /**
     * Per-slot cache of unselected tile images cut from m_bitmap, indexed like the model's tiles;
     * it must be cleared whenever m_bitmap or the tiles' images change.
     */
    private Bitmap[] m_scaledBitmaps;
    
    private int m_w;
    private int m_h;
    /**
     * Extra pixels added to the view size when sizing tiles; 0 means no zoom, negative means
     * zoomed out.
     */
    private int m_zoomW;
    private int m_zoomH;
    
    private final int m_scaleFactor20= 20;
    private final int m_scaleFactor5 = 5;
    /**
     * Step of the last zoom in, undone by processOutOfMemory after a failed draw or rebuild.
     */
    private int m_prevScaleFactor = 0;
    
    private Button m_btZoomPlus;
    private boolean m_isTouchMode;
    /**
     * True while processOutOfMemory runs; it blocks re-entry and makes draw_all_tiles draw
     * nothing.
     */
    private boolean m_isExceptionMode = false;
    /**
     * Whether the last zoom was inward; only then does the out-of-memory warning appear.
     */
    private boolean m_isZoomInMode = true; 
    
    /**
     * Pixels moved per unit of trackball motion, for both the cursor and board panning.
     */
    private final int m_trackballSpeed = 8;
    private int m_trackballX = 0;
    private int m_trackballY = 0;

    /**
     * Pixel position and overlap list for each tile slot, with the same index as the model's tiles
     * and map.
     */
    ViewGeomRecord[] m_viewGeometry;

    public MahjonggView(Context context, AttributeSet attrs) {
        
        super(context, attrs);
        m_context = context;
        // Records are allocated once and reused across games; only their fields are rewritten.
        m_viewGeometry = new ViewGeomRecord[MahjonggActivity.MAX_TILES];
        // Malloc view geometry record for each tile.
        for (int n = 0; n < MahjonggActivity.MAX_TILES; n++) {
            m_viewGeometry[n] = new ViewGeomRecord();
        }  
        
        m_scaledBitmaps = new Bitmap[MahjonggActivity.MAX_TILES];
        
        m_zoomW = m_zoomH = 0;
        
        m_Paint = new Paint();
        m_Paint.setStrokeWidth(2);
        m_Paint.setColor(0xff0000ff);
        
        // Focus lets the view receive trackball events.
        setFocusableInTouchMode(true); 
        setFocusable(true);
    }

    /**
     * Sets model and game mode
     * @param model
     * @param isTouchMode
     * @param btZoomPlus 
     */
    public void setModel(MahjonggModel model, boolean isTouchMode, Button btZoomPlus) {

        // onDraw, the input handlers and zooming all dereference these, so this must be called
        // before the view is drawn or receives input.
        m_model = model;
        m_isTouchMode = isTouchMode;
        m_btZoomPlus = btZoomPlus;
    }
    
    public void zoomPlus20() {
        
        // Each wrapper passes a percentage of the view size: 20 is the coarse step, 5 the fine
        // one.
        zoomPlus(m_scaleFactor20);
    }
    
    public void zoomMinus20() {    
        
        zoomMinus(m_scaleFactor20);        
    }
    
    public void zoomPlus5() {
        
        zoomPlus(m_scaleFactor5);
    }
    
    public void zoomMinus5() {
        
        zoomMinus(m_scaleFactor5);
    }

    /**
     * Increase size of images 
     * @param scaleFactor in percents
     */
    public synchronized void zoomPlus(int scaleFactor) {
        
        // Zoom accumulates: with a 480x800 view two 20% steps make m_zoomW 96 then 192, so tiles
        // are sized for a 672-pixel-wide window. Shares the view's lock with draw_all_tiles, so a
        // frame is never drawn while the sheet is being replaced here.
        try {
            m_isZoomInMode = true;
            m_prevScaleFactor = scaleFactor;

            System.gc();
            
            Bitmap bmSetAOrg = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.seta);
            
            // Math.round returns a long here; the compound assignment narrows it back to int.
            m_zoomW += Math.round(m_w * scaleFactor / 100.0);
            m_zoomH += Math.round(m_h * scaleFactor / 100.0);
            this.configure_pixmaps(bmSetAOrg, m_w + m_zoomW, m_h + m_zoomH , m_model.m_map);
            this.invalidate();
            
        } catch (OutOfMemoryError ooe) {
            
            // Passing false keeps the current bitmaps and zoom; the handler only collects garbage,
            // warns and disables zooming in.
            processOutOfMemory(false);
        }
    }

    /**
     * Reduce size of images
     * @param scaleFactor
     */
    public void zoomMinus(int scaleFactor) {
        
        m_isZoomInMode = false;
        
        int newZoomW = m_zoomW - (int)Math.round(m_w * scaleFactor / 100.0);
        int newZoomH = m_zoomH - (int)Math.round(m_h * scaleFactor / 100.0);
        int newW = m_w + newZoomW;
        int newH = m_h + newZoomH;
        
        // Zooming out stops above half the view: with a 480-wide view and no zoom, 20% steps give
        // widths 384 and 288, then 192 is not above 240, so that step is refused and nothing
        // changes.
        if (newW > (m_w / 2) && newH > (m_h / 2)) {
        
            m_zoomW = newZoomW;
            m_zoomH = newZoomH;
            
            Bitmap bmSetAOrg = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.seta);
            this.configure_pixmaps(bmSetAOrg, newW, newH , m_model.m_map);
            // A successful zoom out re-enables zooming in, which processOutOfMemory may have
            // disabled.
            m_btZoomPlus.setEnabled(true);
            this.invalidate();
        }
    }
    
    /**
     * Redraw screen with shuffle tiles 
     */
    public void shuffle() {
        
        Bitmap bmSetAOrg = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.seta);
        // Zeroing the base width makes configure_pixmaps see a size change, so it rebuilds the
        // sheet and clears the per-slot cache, which would otherwise keep showing the images from
        // before the shuffle.
        m_tilebasewidth = 0;
        this.configure_pixmaps(bmSetAOrg, m_w + m_zoomW, m_h + m_zoomH , m_model.m_map);
        this.invalidate();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        
        super.onSizeChanged(w, h, oldw, oldh);
        this.m_w = w;
        this.m_h = h;
        // Centres the trackball cursor in the new view.
        m_trackballX = w/2;
        m_trackballY = h/2;
    }

    /**
     * Trackball event handler
     * @param motionEvent
     */
    @Override
    public boolean onTrackballEvent(MotionEvent motionEvent) {

        // In trackball mode the ball moves an on-screen cursor and a press picks the tile under
        // it; in touch mode the ball pans the board and other actions go to the default handling.
        boolean result = false;
        
        if (!m_isTouchMode) {
            
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                
                m_trackballX = (int)(m_trackballX + motionEvent.getX() * m_trackballSpeed);
                m_trackballY = (int)(m_trackballY + motionEvent.getY() * m_trackballSpeed);
                
                // A cursor pushed past an edge is put back 6 pixels inside it, matching the radius
                // of the drawn cursor.
                if (m_trackballX < 0) {
                    
                    m_trackballX = 6;
                }
                
                if (m_trackballX > m_w) {
                    
                    m_trackballX = m_w - 6;
                }
                
                if (m_trackballY < 0) {
                    
                    m_trackballY = 6;
                }
                
                if (m_trackballY > m_h) {
                    
                    m_trackballY = m_h - 6;
                }
                
                this.invalidate();
                result = true;
            
            } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                
                int toff = find_tile(m_trackballX, m_trackballY, m_model.m_tiles);
                
                if (toff >= 0) {
            
                    m_model.tile_event(toff);
                    this.invalidate();
                }
                result = true;
            }
            
        } else {
            
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                
                // Variant of movement by tiles field
                int moveX = (int)(motionEvent.getX() * m_trackballSpeed);
                int moveY = (int)(motionEvent.getY() * m_trackballSpeed);
                // Only the offsets change; sizes, overlaps and the sheet stay valid, so
                // recomputing positions is enough.
                m_xoffset += moveX;
                m_yoffset += moveY;
                this.calculate_tile_positions(m_model.m_map);
                this.invalidate();
                result = true;
            
            } else  {
                result = super.onTrackballEvent(motionEvent);
            }
        }
        
        return result;
    }
    
    /**
     * A press followed by a release without moving more than 3 pixels on either axis is a tap that
     * picks a tile; any larger movement becomes a drag that pans the board by each move's delta.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        boolean result = false;
        
        if (!m_isTouchMode) {

            // In trackball mode every touch event still requests a redraw.
            this.invalidate();
        }
        
        int eventX = (int)motionEvent.getX();
        int eventY = (int)motionEvent.getY();
        
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            
            m_moveShiftX = eventX;
            m_moveShiftY = eventY;
            m_isMove = false;
            result = true;

        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            
            if (!m_isMove) {

                int gapX = eventX - m_moveShiftX;
                int gapY = eventY - m_moveShiftY;
                // E.g. a press at (100,100) followed by a move to (102,104) gives gapY 4, so the
                // gesture becomes a drag.
                if (gapX > 3 || gapX < -3 || gapY > 3 || gapY < -3) {
                
                    m_isMove = true;
                } 
            }
            
            if (m_isMove) {
                
                // Panning by the step since the last event and then rebasing keeps the board under
                // the finger; the first drag step includes the slop already travelled.
                m_xoffset += eventX - m_moveShiftX;
                m_yoffset += eventY - m_moveShiftY;
                m_moveShiftX = eventX;
                m_moveShiftY = eventY;
                this.calculate_tile_positions(m_model.m_map);
                this.invalidate();
            }
            result = true;
            
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            
            if (!m_isMove) {
                
                // The hit test uses the release position.
                int toff = find_tile(eventX, eventY, m_model.m_tiles);
                
                if (toff >= 0) {
            
                    m_model.tile_event(toff);
                    this.invalidate();
                }
            } else {
                
                m_isMove = false;
            }
            result = true;
            
        } else  {
            result = super.onTouchEvent(motionEvent);
        }
        
        return result;
    }

    /**
     * Always draws live faces; the paused path of draw_all_tiles is not reached from here.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        
        this.draw_all_tiles(canvas, m_Paint, m_model.m_tiles, false);
    }
    
    /**
     * Estimate and calculate new dimensions for tiles
     * @param windowwidth
     * @param windowheight
     */
    void recalculate_sizes(int windowwidth, int windowheight) {
        
        // Aspect ratio of a tile is 1.375
        // Divide window on number of tiles and aspect ration
        double newsz = Math.min(windowwidth / m_gridwidth, windowheight / (m_gridheight *
                ASPECT)) + 1;
        // newsz is the largest tile width that fits both dimensions, plus one; the width term uses
        // integer division. E.g. a 480x800 window with a 17x10 grid gives min(28, 58.18)+1 = 29,
        // so base width 29 and base height (int)39.875 = 39.
        m_tilebasewidth = (int) newsz;
        m_tilebaseheight = (int) (newsz * ASPECT);

        // Centres the board horizontally: (480 - 16*29)/2 = 8 in the example.
        m_xoffset = (windowwidth - (m_gridwidth - 1) * m_tilebasewidth) / 2;
        m_yoffset = (windowheight - (m_gridheight - 1) * m_tilebaseheight) / 2;
        // The computed vertical centring is overridden; the board is pinned 8 pixels from the top.
        m_yoffset = 8;

        // The window size passed in already includes the zoom, so half of it is taken back to keep
        // the enlarged board centred on the real view.
        m_xoffset -= m_zoomW / 2;
        m_yoffset -= m_zoomH / 2;
        
        // Layer edges are a seventh of the width and a tenth of the height: 4 and 3 in the
        // example, giving 33x42 cells.
        m_tileoffsetx = m_tilebasewidth / 7;
        m_tileoffsety = m_tilebaseheight / 10;
        m_tilewidth = m_tilebasewidth + m_tileoffsetx;
        m_tileheight = m_tilebaseheight + m_tileoffsety;
    }

    /**
     * Calculates positions of tiles
     * @param tiles
     */    
    void calculate_tile_positions(TilePos[] tiles){
        
        // Map coordinates are in half tiles, and each layer shifts right and up. E.g. x=4, y=2,
        // layer 1 with base 29x39, edges 4 and 3 and offsets 8,8 lands at (58+4+8, 39-3+8) = (70,
        // 44).
        for (int i = 0; i < MahjonggActivity.MAX_TILES; i++) {
            
            m_viewGeometry[i].x = (((tiles[i].x * m_tilebasewidth) / 2) + (tiles[i].layer *
                    m_tileoffsetx)) + m_xoffset;
            m_viewGeometry[i].y = ((tiles[i].y * m_tilebaseheight) / 2 - (tiles[i].layer *
                    m_tileoffsety)) + m_yoffset;
        }
    }

    /**
     * Calculates grid size and overlaps
     * @param tiles
     */
    void calculate_view_geometry(TilePos[] tiles) {

        // Must run before configure_pixmaps, since it sets the grid size that recalculate_sizes
        // divides by. Overlap lists are built only here, from the cell size in effect at this
        // call, and later zooms do not update them.
        m_gridwidth = 0;
        m_gridheight = 0;

        // If no tile width set up, use default tile dimensions.
        if (m_tilebasewidth == 0) {

            // With no size yet, a 64x88 cell with 8-pixel edges is used for the overlap test.
            m_tilewidth = 64;
            m_tileheight = 88;
            m_tileoffsety = 8;
            m_tileoffsetx = 8;
            m_tilebasewidth = m_tilewidth - m_tileoffsetx;
            m_tilebaseheight = m_tileheight - m_tileoffsety;
            m_yoffset = 0;
            m_xoffset = 0;
        }

        calculate_tile_positions(tiles);

        // We now know where the tiles lie. Calculate overlaps.        
        for (int i = 0; i < MahjonggActivity.MAX_TILES; i++) {

            ViewGeomRecord cur = m_viewGeometry[i];
            
            // Tracks the largest map coordinates, still in half-tile units.
            if (tiles[i].x > m_gridwidth) {
                m_gridwidth = tiles[i].x;
            }
            if (tiles[i].y > m_gridheight) {
                m_gridheight = tiles[i].y;
            }     
            
            m_viewGeometry[i].noverlaps = 0;
            
            // Every tile whose cell rectangle intersects this one is listed in ascending index
            // order, including the tile itself.
            for (int j = 0; j < MahjonggActivity.MAX_TILES; j++) {

                ViewGeomRecord tile = m_viewGeometry[j];
                
                if ((tile.x >= cur.x && tile.x < (cur.x + m_tilewidth))
                    || (tile.x < cur.x && (tile.x + m_tilewidth) > cur.x)) {
                    
                    if ((tile.y >= cur.y && tile.y < (cur.y + m_tileheight))
                        || (tile.y < cur.y && (tile.y + m_tileheight) > cur.y)) {

                        cur.overlaps[cur.noverlaps] = j;
                        cur.noverlaps++;
                    }
                }
            }
        }

        // Converts half-tile extents to whole tiles plus a margin: a largest x of 30 gives a grid
        // width of 17.
        m_gridwidth = ((m_gridwidth / 2) + 2);
        m_gridheight =((m_gridheight / 2) + 2);
    }

    /**
     * @param x
     * @param y
     * @param t
     * @return Searches tile from coordinates
     */    
    int find_tile(int x, int y, Tile[] t) {
        
        // Tiles are drawn from the highest index down, so lower indices end up on top; scanning
        // upward therefore returns the topmost visible tile whose full cell, edge included,
        // contains the point, or -1 if none does.
        for (int i = 0; i < MahjonggActivity.MAX_TILES; i++) {
            
            if (t[i].visible) {
            
                int tx = m_viewGeometry[i].x;            
                int ty = m_viewGeometry[i].y;
                
                if (x >= tx && x < (tx + m_tilewidth))
                    if (y >= ty && y < (ty + m_tileheight))
                        // Got one
                        return i;
            }
        }
        return -1;
    }

    /**
     * Draw one tile pointed out tileno on canvas with paint.
     * Use 'tiles' state array of tile info.
     * 
     * @param canvas
     * @param paint
     * @param tileno
     * @param tiles
     */
    public void draw_tile(Canvas canvas, Paint paint, int tileno, Tile[] tiles) {

        // Repaints every visible tile that overlaps tileno at offsets relative to tileno's
        // position, so the canvas is expected to have its origin at that tile. Overlaps are drawn
        // from the highest index down, the same order as draw_all_tiles, and each image is cut
        // fresh from the sheet instead of coming from the cache.
        int ox = m_viewGeometry[tileno].x;
        int oy = m_viewGeometry[tileno].y;

        for (int i = (m_viewGeometry[tileno].noverlaps - 1); i >= 0; i--) {
            
            int toff = m_viewGeometry[tileno].overlaps[i];
            
            if (tiles[toff].visible) {
                
                int dx = m_viewGeometry[toff].x - ox;
                int dy = m_viewGeometry[toff].y - oy;
                
                // Row 1 of the sheet holds the selected faces and row 0 the normal ones.
                int sy = tiles[toff].selected ? m_tileheight : 0;
                
                int sx = tiles[toff].image * m_tilewidth;
                Bitmap bt = Bitmap.createBitmap(m_bitmap, sx, sy, m_tilewidth, m_tileheight);
                canvas.drawBitmap(bt, dx, dy, paint);
            }
        }
    }
    
    /**
     * Draw all tiles on canvas with paint.
     * Use 'tiles' state array of tile info.
     * @param canvas
     * @param paint
     * @param tiles
     * @param paused
     */
    synchronized void draw_all_tiles(Canvas canvas, Paint paint, Tile[] tiles, boolean paused) {
        
        // Draws nothing while the out-of-memory handler runs, because the sheet may have been set
        // to null.
        if (!m_isExceptionMode) {
            
            try {
                
                // Highest index first, so lower-indexed tiles are painted over higher ones;
                // find_tile relies on this order.
                for (int x1 = MahjonggActivity.MAX_TILES - 1; x1 >= 0; x1--) {
                    
                    if (tiles[x1].visible) {
                        
                        int dx = m_viewGeometry[x1].x;
                        int dy = m_viewGeometry[x1].y;
                        
                        int sx;
                        int sy = 0;
                        
                        if (paused) {
                            
                            // When paused, every tile shows the last column in the unselected row,
                            // which hides its face.
                            sx = (NUM_PATTERNS - 1) * m_tilewidth;
                            
                        } else {
                            
                            sx = tiles[x1].image * m_tilewidth;   
                            
                            if (tiles[x1].selected) {
                                
                                sy = m_tileheight;
                            }
                        }
                        
                        // Selected faces are cut each frame and not cached, so a deselected tile
                        // shows its cached normal face again.
                        if (tiles[x1].selected) {
                            
                            // Do not store selected (highlighted) tiles
                            Bitmap bt = Bitmap.createBitmap(m_bitmap, sx, sy, m_tilewidth, m_tileheight);
                            canvas.drawBitmap(bt, dx, dy, paint);
                            
                        } else {
                            
                            // Cached on first draw and reused until recreate_tile_images, new_game
                            // or processOutOfMemory clears it.
                            if (m_scaledBitmaps[x1] == null) {
                                
                                m_scaledBitmaps[x1] = Bitmap.createBitmap(m_bitmap, sx, sy, m_tilewidth, m_tileheight);
                            }
                            
                            canvas.drawBitmap(m_scaledBitmaps[x1], dx, dy, paint);
                            
                            // The hint frame is inset 4 pixels from the left, 1 from the top, 1
                            // from the right and 4 from the bottom of the cell.
                            dx += 4;
                            int right = dx + m_tilewidth - 5;
                            dy += 1;
                            int bottom = dy + m_tileheight - 5;
                            
                            if (tiles[x1].hintedColor != 0) {
                                
                                paint.setColor(tiles[x1].hintedColor);
                                canvas.drawLine(dx, dy, right, dy, paint);
                                canvas.drawLine(right, dy, right, bottom, paint);
                                canvas.drawLine(right, bottom, dx, bottom, paint);
                                canvas.drawLine(dx, bottom, dx, dy, paint);
                                paint.setColor(0xFF00FF00);
                            }
                        }
                    }
                }
                
                // The cursor is drawn after all tiles, so it stays on top.
                if (!m_isTouchMode) {
                    
                    // Draw trackball cursor and hole
                    paint.setColor(0xFFFF00FF);
                    canvas.drawCircle(m_trackballX, m_trackballY, 6, paint);
                    paint.setColor(0xFF0000FF);
                    canvas.drawCircle(m_trackballX, m_trackballY, 3, paint);
                }
                
                m_isExceptionMode = false;
                
            } catch (OutOfMemoryError ooe) {
                
                processOutOfMemory(true);
            }
        }
    }
    
    /**
     * Work out image size and extract from bitmap resource
     * @param bitmap
     */
    void recreate_tile_images(Bitmap bitmap) {
        
        // Drops every reference to the old sheet and the cached tiles and requests a collection
        // before allocating, so the old and new sheets need not be held at once. The sheet is 43
        // cells wide and 2 high: with 33x42 cells that is 1419x84 pixels.
        try {
            
            m_bitmap = null;
            for (int i = MahjonggActivity.MAX_TILES - 1; i >= 0; i--) {
                
                m_scaledBitmaps[i] = null;
            }
            System.gc();
            
            m_bitmap = Bitmap.createScaledBitmap(bitmap, NUM_PATTERNS * m_tilewidth, m_tileheight * 2, true);
            
        } catch (OutOfMemoryError ooe) {
            
            processOutOfMemory(true);                    
        }
    }

    /**
     * @param bitmap
     * @param windowwidth
     * @param windowheight
     * @param tiles
     */
    void configure_pixmaps(Bitmap bitmap,
                            int windowwidth,
                            int windowheight,
                            TilePos tiles[]) {
        
        // Sizes must be recomputed before positions, which use the new offsets. The sheet is
        // rescaled only if the base width changed, so a zoom step too small to change it keeps
        // both the sheet and the cache.
        m_prior_tilebasewidth = m_tilebasewidth;
        recalculate_sizes(windowwidth, windowheight);
        calculate_tile_positions(tiles);
        
        if (m_prior_tilebasewidth != this.m_tilebasewidth) {
            
            recreate_tile_images(bitmap);
        }
    }

    /**
     * Beginning of new game
     */
    public void new_game(String map, String seed) {

        // The model prepares the map before the geometry reads it, and the geometry sets the grid
        // size before configure_pixmaps sizes tiles; tiles are generated and initialised last.
        m_model.prepare_game(map, seed);
        m_model.generate_dependencies(m_model.m_map);
        calculate_view_geometry(m_model.m_map);
        
        // The cache is indexed by slot and a new game assigns new images, so it is cleared even if
        // the sheet is kept; the zoom is also reset so each game starts unzoomed.
        for (int i = MahjonggActivity.MAX_TILES - 1; i >= 0; i--) {
            
            m_scaledBitmaps[i] = null;
        }
        
        Bitmap bmSetAOrg = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.seta);
        m_zoomW = 0;
        m_zoomH = 0;
        configure_pixmaps(bmSetAOrg, m_w, m_h , m_model.m_map);

        // Now place the tiles.
        m_model.generate_game();
        // Now run the initial conditions, setting up the state.
        m_model.init_game();

        invalidate();        
    }
    
    /**
     * Frees memory, warns the user only when zooming in, steps the zoom back if bitmaps were
     * dropped (rebuilding the sheet when that does not), and disables zooming in.
     */
    private void processOutOfMemory(boolean isClearBitmap) {

        // The flag lets only one call run at a time: an out-of-memory error raised inside, e.g.
        // from the rebuild that zoomMinus triggers, comes back here and returns at once.
        if (!m_isExceptionMode) {

            m_isExceptionMode = true;
            // Try to free memory
            if (isClearBitmap) {
                
                for (int i = MahjonggActivity.MAX_TILES - 1; i >= 0; i--) {
                
                    m_scaledBitmaps[i] = null;
                }
                m_bitmap = null;
            }
            
            System.gc();
            
            if (m_isZoomInMode) {
                
                Toast toast = Toast.makeText(m_context, m_context.getString(R.string.toast_no_memory), Toast.LENGTH_LONG);
                toast.show();
            }
            
            System.gc();
            if (isClearBitmap) {
                // zoomMinus also clears m_isZoomInMode and re-enables the zoom-in button, which
                // the line after this block disables again.
                this.zoomMinus(m_prevScaleFactor);
                
                if (m_bitmap == null) {
                    
                    // The zoom-back was refused or kept the tile size, so the sheet is rebuilt at
                    // the current size.
                    recreate_tile_images(BitmapFactory.decodeResource(m_context.getResources(), R.drawable.seta));
                }
            }
            m_btZoomPlus.setEnabled(false);
            
            m_isExceptionMode = false;
        }
    }
}
