package com.zalteza.mahjong;

import android.content.Context;
import android.widget.TextView;

import com.zalteza.mahjongdemo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Game state and rules: the map, the dealt tiles, selection, hints, undo and redo. The map, the
 * tiles and the view geometry share one index; index 0 is the top tile.
 */
public class MahjonggModel {

    /**
     * 34 kinds of four tiles, then the flowers and the seasons, whose four tiles match each other.
     */
    static final int NUM_KINDS    = 34;
    /**
     * Types run from 0 to TYPE_SEASON, so arrays indexed by type need TYPE_SEASON + 1 slots.
     * Images run from 0 to 41, and each kind uses its own number as its image.
     */
    static final int TYPE_FLOWER  = 34;
    static final int TYPE_SEASON  = 35;
    /**
     * Colour of the frame drawn on each playable tile while moves are shown.
     */
    static final int MOVES_COLOR  = 0xFFFF8000;

    private Context m_context;
    private MahjonggActivity m_activity;

    TilePos[] m_map;
    Tile[] m_tiles;
    String m_currentMap;
    String m_currentSeed;
    /**
     * True while the activity blinks a hint; taps are ignored until it is over.
     */
    boolean m_isHint = false;

    private Random m_random;
    private boolean m_showMoves = false;
    /**
     * Index of the selected tile, -1 if none.
     */
    private int m_selected = -1;
    /**
     * Sequence number of the last removed pair; tiles with a higher number can be redone.
     */
    private int m_sequence = 0;
    private int m_hint1 = -1;
    private int m_hint2 = -1;

    /**
     * Per tile: the tiles that lie on it, and its neighbours to the left and to the right.
     */
    private int[][] m_above;
    private int[][] m_left;
    private int[][] m_right;

    public MahjonggModel(Context context, MahjonggActivity activity) {

        m_context = context;
        m_activity = activity;

        // An empty board, drawn behind the welcome dialog until the first game.
        m_map = new TilePos[MahjonggActivity.MAX_TILES];
        m_tiles = new Tile[MahjonggActivity.MAX_TILES];
        for (int i = 0; i < MahjonggActivity.MAX_TILES; i++) {

            m_map[i] = new TilePos(0, 0, 0);
            m_tiles[i] = new Tile();
            m_tiles[i].number = i;
        }
    }

    /**
     * Reads the map from the string resource of that name, and seeds the deal.
     * @param map name of the map's string resource
     * @param seed any string; the same one deals the same game
     */
    public void prepare_game(String map, String seed) {

        m_currentMap = map;
        m_currentSeed = seed;
        // String.hashCode is fixed by the language, so a seed string gives the same deal on every
        // run. A null seed throws here.
        m_random = new Random(seed.hashCode());

        // An unknown map name gives id 0, and getString then throws Resources.NotFoundException.
        // Trimming keeps a leading blank from producing an empty first entry that parseInt would
        // reject.
        int id = m_context.getResources().getIdentifier(map, "string", m_context.getPackageName());
        // The map holds x,y,layer triples of half-tile units.
        String[] numbers = m_context.getString(id).trim().split("[^0-9]+");
        // Only digits count, so no coordinate can be negative. The first 3 × MAX_TILES numbers are
        // read: fewer throw, and any more are ignored.
        for (int i = 0; i < MahjonggActivity.MAX_TILES; i++) {

            m_map[i] = new TilePos(Integer.parseInt(numbers[3 * i]),
                    Integer.parseInt(numbers[3 * i + 1]), Integer.parseInt(numbers[3 * i + 2]));
        }
    }

    /**
     * Finds for each tile the tiles that lie on it and its neighbours on its own layer.
     * @param map
     */
    public void generate_dependencies(TilePos[] map) {

        // Must run on the map before generate_game, shuffle or any tap, since they all read
        // m_above, m_left and m_right. Every pair of tiles is compared, n² steps.
        int n = map.length;
        m_above = new int[n][];
        m_left = new int[n][];
        m_right = new int[n][];

        for (int i = 0; i < n; i++) {

            List<Integer> above = new ArrayList<Integer>();
            List<Integer> left = new ArrayList<Integer>();
            List<Integer> right = new ArrayList<Integer>();

            for (int j = 0; j < n; j++) {

                // A tile is two half units wide and high, so tiles less than two apart overlap.
                int dx = map[j].x - map[i].x;
                int dy = map[j].y - map[i].y;

                // Any higher layer counts, not only the next one, and a tile offset by half a unit
                // (dx or dy of 1) still lies on it. On the same layer a tile is a neighbour only
                // when exactly one tile width away, so a tile is never its own neighbour.
                if (map[j].layer > map[i].layer && Math.abs(dx) < 2 && Math.abs(dy) < 2) {
                    above.add(j);
                } else if (map[j].layer == map[i].layer && Math.abs(dy) < 2) {
                    if (dx == -2) {
                        left.add(j);
                    } else if (dx == 2) {
                        right.add(j);
                    }
                }
            }
            m_above[i] = to_array(above);
            m_left[i] = to_array(left);
            m_right[i] = to_array(right);
        }
    }

    /**
     * Deals the faces so that the game can be solved.
     */
    public void generate_game() {

        boolean[] onBoard = new boolean[m_map.length];
        for (int i = 0; i < m_map.length; i++) {
            onBoard[i] = true;
        }

        // Two pairs of each kind; the flowers and the seasons pair up their four images.
        List<TypeInfo> pairs = new ArrayList<TypeInfo>();
        // 34 kinds × 2 pairs × 2 tiles = 136, plus 4 pairs of flowers and seasons = 144 positions.
        for (int kind = 0; kind < NUM_KINDS; kind++) {

            pairs.add(new TypeInfo(kind, 0, kind, kind, 0));
            pairs.add(new TypeInfo(kind, 0, kind, kind, 0));
        }
        // Flowers take images 34 to 37 and seasons 38 to 41, so each pair holds two different
        // images of one type.
        pairs.add(new TypeInfo(TYPE_FLOWER, 0, 34, 35, 0));
        pairs.add(new TypeInfo(TYPE_FLOWER, 0, 36, 37, 0));
        pairs.add(new TypeInfo(TYPE_SEASON, 0, 38, 39, 0));
        pairs.add(new TypeInfo(TYPE_SEASON, 0, 40, 41, 0));

        // Each try reshuffles with the same m_random, so the result still depends only on the map
        // and the seed.
        while (!deal_pairs(onBoard, pairs)) {
            // A dead end; deal again with the next numbers of the same seed.
        }
    }

    /**
     * Starts the dealt game: every tile on the board and nothing selected.
     */
    public void init_game() {

        // Faces are kept and only the play state is reset, so the dealt game restarts. Sequence 0
        // leaves nothing to undo or redo.
        for (Tile tile: m_tiles) {

            tile.visible = true;
            tile.selected = false;
            tile.sequence = 0;
        }
        m_selected = -1;
        m_sequence = 0;
        m_hint1 = m_hint2 = -1;

        movesAll();
        update_labels();
    }

    /**
     * A tap on a tile: selects it, unselects it, or removes it with the selected tile.
     * @param index
     */
    public void tile_event(int index) {

        // Taps are ignored while a hint blinks, on removed tiles, and on tiles that are not free.
        if (m_isHint || !m_tiles[index].visible || !is_free(index)) {
            return;
        }

        // A second tap matches by type, not image, so any flower takes any flower.
        if (m_selected == index) {

            clear_selection();

        } else if (m_selected >= 0 && m_tiles[m_selected].type == m_tiles[index].type) {

            // A new move drops what could be redone.
            for (Tile tile: m_tiles) {
                if (tile.sequence > m_sequence) {
                    tile.sequence = 0;
                }
            }
            // Done before the number is reused. Tiles above m_sequence were removed and then
            // undone, and after the increment a later redo could take them up again.
            m_sequence++;
            remove_pair(m_selected, index, m_sequence);
            m_selected = -1;
            after_move();

            // The game ends on an empty board or when no free matching pair is left.
            if (count_tiles() == 0 || count_moves() == 0) {
                m_activity.showGameOverDialog();
            }

        } else {

            clear_selection();
            m_tiles[index].selected = true;
            m_selected = index;
        }
    }

    /**
     * Marks one free matching pair, if there is one.
     */
    public void hint() {

        m_hint1 = m_hint2 = -1;
        boolean[] playable = playable_tiles();

        // Takes the first pair in index order, so the same board always hints the same pair.
        for (int i = 0; i < m_tiles.length && m_hint1 < 0; i++) {
            for (int j = i + 1; j < m_tiles.length; j++) {

                if (playable[i] && playable[j] && m_tiles[i].type == m_tiles[j].type) {

                    m_hint1 = i;
                    m_hint2 = j;
                    break;
                }
            }
        }

        // With no pair found both hint indices stay -1, and updateHint and unselectHint do
        // nothing.
        if (m_hint1 >= 0) {

            // The hint takes the place of the selection.
            clear_selection();
            m_tiles[m_hint1].selected = true;
            m_tiles[m_hint2].selected = true;
        }
    }

    /**
     * Turns the highlight of the hinted pair on or off.
     */
    public void updateHint() {

        if (m_hint1 >= 0) {

            // Both tiles take the state of the first, so they blink in step.
            boolean selected = !m_tiles[m_hint1].selected;
            m_tiles[m_hint1].selected = selected;
            m_tiles[m_hint2].selected = selected;
        }
    }

    /**
     * Clears the highlight of the hinted pair.
     */
    public void unselectHint() {

        if (m_hint1 >= 0) {

            m_tiles[m_hint1].selected = false;
            m_tiles[m_hint2].selected = false;
        }
    }

    /**
     * Puts the last removed pair back.
     */
    public void undo() {

        if (m_sequence > 0) {

            // Restored tiles keep their number, which after the decrement is m_sequence + 1, the
            // number redo looks for.
            for (Tile tile: m_tiles) {
                if (tile.sequence == m_sequence) {
                    tile.visible = true;
                }
            }
            m_sequence--;
            clear_selection();
            after_move();
        }
    }

    /**
     * Removes again the pair that undo put back.
     */
    public void redo() {

        int first = -1;
        for (int i = 0; i < m_tiles.length; i++) {

            // Only visible tiles with the next number count, that is, tiles undone and not since
            // taken or shuffled. The first two in index order are removed.
            if (m_tiles[i].sequence == m_sequence + 1 && m_tiles[i].visible) {

                if (first < 0) {
                    first = i;
                } else {
                    m_sequence++;
                    clear_selection();
                    remove_pair(first, i, m_sequence);
                    after_move();
                    break;
                }
            }
        }
    }

    /**
     * Deals the faces of the tiles left on the board anew, so that they can be solved.
     */
    public void shuffle() {

        boolean[] onBoard = new boolean[m_tiles.length];
        List<List<Tile>> byType = new ArrayList<List<Tile>>();
        for (int type = 0; type <= TYPE_SEASON; type++) {
            byType.add(new ArrayList<Tile>());
        }
        for (int i = 0; i < m_tiles.length; i++) {

            onBoard[i] = m_tiles[i].visible;
            if (onBoard[i]) {
                byType.get(m_tiles[i].type).add(m_tiles[i]);
            }
        }

        // Tiles leave the board in matching pairs, so each type has an even number left.
        List<TypeInfo> pairs = new ArrayList<TypeInfo>();
        for (List<Tile> tiles: byType) {
            // Within a type, tiles pair in index order, which keeps each flower and season image
            // once.
            for (int k = 0; k + 1 < tiles.size(); k += 2) {
                pairs.add(new TypeInfo(tiles.get(k).type, 0, tiles.get(k).image,
                        tiles.get(k + 1).image, 0));
            }
        }

        clear_selection();
        // Few tiles left may lie so that no deal can be solved; then the last try stays.
        for (int tries = 0; tries < 100 && !deal_pairs(onBoard, pairs); tries++) {
        }
        // Faces that moved leave nothing to redo.
        for (Tile tile: m_tiles) {
            // Removed tiles keep their faces and numbers, so undo after a shuffle still restores
            // them.
            if (tile.visible) {
                tile.sequence = 0;
            }
        }
        after_move();
    }

    public void setShowMoves(boolean showMoves) {

        m_showMoves = showMoves;
    }

    public boolean doShowMoves() {

        return m_showMoves;
    }

    /**
     * With moves shown, frames every free tile that has a free partner; else clears the frames.
     */
    public void movesAll() {

        boolean[] playable = playable_tiles();
        for (int i = 0; i < m_tiles.length; i++) {

            // 0 means no frame.
            m_tiles[i].hintedColor = 0;
            if (m_showMoves && playable[i]) {
                for (int j = 0; j < m_tiles.length; j++) {
                    if (j != i && m_tiles[j].type == m_tiles[i].type && playable[j]) {
                        m_tiles[i].hintedColor = MOVES_COLOR;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Takes two free positions at a time off the board, giving them the next pair, until the
     * board is empty. Read backwards, this builds the board up from empty, each pair placed on two
     * positions that are free at that point, so played forward each pair is free when its turn
     * comes.
     * @return false after a dead end, where fewer than two positions were free; the rest of the
     *         pairs are then dealt to the positions left without the rule
     */
    private boolean deal_pairs(boolean[] onBoard, List<TypeInfo> pairs) {

        boolean solvable = true;
        // Works on a copy, so the caller's onBoard is untouched, while pairs is reshuffled in
        // place. With fewer than two positions left for a pair nextInt(0) throws. Positions beyond
        // twice the pairs keep their old faces.
        boolean[] left = onBoard.clone();
        Collections.shuffle(pairs, m_random);

        for (TypeInfo pair: pairs) {

            List<Integer> free = new ArrayList<Integer>();
            for (int i = 0; i < left.length; i++) {
                // Freedom is judged against the positions not yet dealt, which is the board as it
                // will stand when this pair comes to be played.
                if (left[i] && is_free(i, left)) {
                    free.add(i);
                }
            }
            if (free.size() < 2) {

                solvable = false;
                free.clear();
                for (int i = 0; i < left.length; i++) {
                    if (left[i]) {
                        free.add(i);
                    }
                }
            }

            // nextInt gives an int, so this is List.remove(int index) and removes by position. The
            // second draw comes from the shrunk list, so a and b always differ.
            int a = free.remove(m_random.nextInt(free.size()));
            int b = free.remove(m_random.nextInt(free.size()));
            place(a, pair.m_type, pair.m_image1);
            place(b, pair.m_type, pair.m_image2);
            left[a] = false;
            left[b] = false;
        }
        return solvable;
    }

    private void place(int index, int type, int image) {

        m_tiles[index].type = type;
        m_tiles[index].image = image;
    }

    /**
     * A tile is free when no tile lies on it, and it has no neighbour on one side at least.
     * @param index
     * @param onBoard the tiles that count as on the board
     */
    private boolean is_free(int index, boolean[] onBoard) {

        for (int j: m_above[index]) {
            if (onBoard[j]) {
                return false;
            }
        }
        // A side blocks when any one of its neighbours is on the board. A tile is held only when
        // both sides block, so a tile with no neighbours is free.
        return !any(m_left[index], onBoard) || !any(m_right[index], onBoard);
    }

    private boolean is_free(int index) {

        // The board is read from the tiles' visible flags on every call.
        return is_free(index, visible_tiles());
    }

    /**
     * @return per tile, whether it is on the board and free
     */
    private boolean[] playable_tiles() {

        boolean[] visible = visible_tiles();
        boolean[] playable = new boolean[m_tiles.length];
        for (int i = 0; i < m_tiles.length; i++) {
            playable[i] = visible[i] && is_free(i, visible);
        }
        return playable;
    }

    private static boolean any(int[] tiles, boolean[] onBoard) {

        for (int j: tiles) {
            if (onBoard[j]) {
                return true;
            }
        }
        return false;
    }

    private boolean[] visible_tiles() {

        boolean[] visible = new boolean[m_tiles.length];
        for (int i = 0; i < m_tiles.length; i++) {
            visible[i] = m_tiles[i].visible;
        }
        return visible;
    }

    private void remove_pair(int a, int b, int sequence) {

        for (int i: new int[] {a, b}) {

            m_tiles[i].visible = false;
            m_tiles[i].selected = false;
            m_tiles[i].sequence = sequence;
        }
    }

    private void clear_selection() {

        if (m_selected >= 0) {
            m_tiles[m_selected].selected = false;
            m_selected = -1;
        }
    }

    private void after_move() {

        movesAll();
        update_labels();
    }

    private int count_tiles() {

        int count = 0;
        for (Tile tile: m_tiles) {
            if (tile.visible) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return the number of pairs of free tiles that match
     */
    private int count_moves() {

        int[] free = new int[TYPE_SEASON + 1];
        boolean[] playable = playable_tiles();
        for (int i = 0; i < m_tiles.length; i++) {
            if (playable[i]) {
                free[m_tiles[i].type]++;
            }
        }
        int moves = 0;
        for (int n: free) {
            // n free tiles of one type give n(n − 1) / 2 pairs: 4 give 6, 3 give 3, 1 gives 0.
            // This counts possible pairs, not how many removals are left.
            moves += n * (n - 1) / 2;
        }
        return moves;
    }

    private void update_labels() {

        // Views are looked up on the activity each time, so its layout must already be set.
        TextView tilesLeft = (TextView) m_activity.findViewById(R.id.textTilesLeft);
        tilesLeft.setText(m_context.getString(R.string.resTilesLeft, count_tiles()));
        TextView movesLeft = (TextView) m_activity.findViewById(R.id.textMovesLeft);
        movesLeft.setText(m_context.getString(R.string.resMovesLeft, count_moves()));
    }

    private static int[] to_array(List<Integer> list) {

        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }
}
