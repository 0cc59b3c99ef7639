/*
 * Checks the game model under Robolectric. Each test deals a board through the same steps the view
 * uses, then drives it through tile_event, undo and redo and reads back the tiles' selected,
 * visible, type and image fields. face overwrites dealt faces so a test can place known matches at
 * chosen positions. faces turns a deal into a string so two deals can be compared. For every map,
 * the layout's geometry is checked, and a solver finds a clearing order that the model must then
 * accept pair by pair.
 */
package com.zalteza.mahjong;

import static com.zalteza.mahjong.MahjonggActivityTest.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The rules of the model, the deal, and the nine maps.
 */
@RunWith(RobolectricTestRunner.class)
public class MahjonggModelTest {

    private MahjonggActivity m_activity;

    @Before
    public void launch() {

        // Runs before each test, so each test's deals come from their own activity.
        m_activity = Robolectric.buildActivity(MahjonggActivity.class).setup().get();
    }

    /** A game dealt in the order MahjonggView.new_game deals it. */
    private MahjonggModel deal(String map, String seed) {

        MahjonggModel model = new MahjonggModel(m_activity.getApplicationContext(), m_activity);
        model.prepare_game(map, seed);
        model.generate_dependencies(model.m_map);
        model.generate_game();
        model.init_game();
        return model;
    }

    @Test
    public void onlyFreeTilesSelectAndMatchingTilesRemove() {

        MahjonggModel model = deal("map_easy", "1");
        // Under the top tile, and held on both sides: neither selects.
        model.tile_event(position(model, 12, 6, 3));
        model.tile_event(position(model, 2, 6, 0));
        for (Tile tile: model.m_tiles) {
            assertFalse(tile.selected);
        }

        // Both ends of row 7 and the tile at x 2 on row 0 are all on layer 0, and the test expects
        // each of them to be free.
        int leftEnd = position(model, 0, 7, 0);
        int rightEnd = position(model, 28, 7, 0);
        int rowEnd = position(model, 2, 0, 0);
        model.tile_event(leftEnd);
        assertTrue(model.m_tiles[leftEnd].selected);
        // A second tap on a selected tile clears its selection instead of pairing it with itself.
        model.tile_event(leftEnd);
        assertFalse(model.m_tiles[leftEnd].selected);

        // Two flowers match whatever their images; a season does not match a flower.
        face(model, leftEnd, MahjonggModel.TYPE_FLOWER, 34);
        face(model, rightEnd, MahjonggModel.TYPE_FLOWER, 37);
        face(model, rowEnd, MahjonggModel.TYPE_SEASON, 38);
        model.tile_event(leftEnd);
        // Tapping a tile that does not match leaves the first tile deselected and the new one
        // selected.
        model.tile_event(rowEnd);
        assertFalse(model.m_tiles[leftEnd].selected);
        assertTrue(model.m_tiles[rowEnd].visible && model.m_tiles[rowEnd].selected);
        // rowEnd, a season, is still selected, so rightEnd takes the selection. leftEnd then pairs
        // with rightEnd even though their images, 34 and 37, differ.
        model.tile_event(rightEnd);
        model.tile_event(leftEnd);
        assertFalse(model.m_tiles[leftEnd].visible || model.m_tiles[rightEnd].visible);
        // The first pair removed in a freshly dealt game gets sequence 1.
        assertEquals(1, model.m_tiles[leftEnd].sequence);
    }

    @Test
    public void undoAndRedoFollowTheMovesAndANewMoveDropsTheRedo() {

        MahjonggModel model = deal("map_easy", "1");
        int a = position(model, 0, 7, 0);
        int b = position(model, 28, 7, 0);
        int c = position(model, 2, 0, 0);
        int d = position(model, 24, 0, 0);
        // Two pairs of different types, so a matches only b, and c matches only d.
        face(model, a, 0, 0);
        face(model, b, 0, 0);
        face(model, c, 1, 1);
        face(model, d, 1, 1);

        model.tile_event(a);
        model.tile_event(b);
        model.tile_event(c);
        model.tile_event(d);
        // Undo takes back the most recent pair, c and d, first.
        model.undo();
        assertTrue(model.m_tiles[c].visible && model.m_tiles[d].visible);
        assertFalse(model.m_tiles[a].visible);
        model.undo();
        assertTrue(model.m_tiles[a].visible && model.m_tiles[b].visible);
        model.redo();
        assertFalse(model.m_tiles[a].visible || model.m_tiles[b].visible);

        // Removing c and d by hand again leaves nothing to redo.
        model.tile_event(c);
        model.tile_event(d);
        // After these two undos all four tiles are back. Removing c and d again is a new move, so
        // the redo that would have removed a and b is dropped, and a and b stay visible.
        model.undo();
        model.undo();
        model.tile_event(c);
        model.tile_event(d);
        model.redo();
        assertTrue(model.m_tiles[a].visible && model.m_tiles[b].visible);
    }

    @Test
    public void theSameMapAndSeedDealTheSameBoard() {

        assertEquals(faces(deal("map_easy", "2")), faces(deal("map_easy", "2")));
        // A seed that is not a number still deals, and its board differs from the board for "2".
        assertNotEquals(faces(deal("map_easy", "2")), faces(deal("map_easy", "some words")));
    }

    @Test
    public void everyMapHoldsItsTilesAndDealsABoardTheRulesClear() {

        assertEquals(9, MahjonggActivity.m_maps.size());
        for (String map: MahjonggActivity.m_maps.values()) {

            MahjonggModel model = deal(map, "3");
            for (int i = 0; i < 144; i++) {
                TilePos a = model.m_map[i];
                boolean resting = a.layer == 0;
                for (int j = 0; j < 144; j++) {
                    TilePos b = model.m_map[j];
                    // Tiles span 2x2 cells, so two tiles overlap when their x and y each differ by
                    // at most 1.
                    boolean overlap = Math.abs(a.x - b.x) < 2 && Math.abs(a.y - b.y) < 2;
                    assertFalse(map + " " + i + " " + j, j != i && overlap && a.layer == b.layer);
                    // A tile above layer 0 must overlap at least one tile on the layer directly
                    // below it; layer 0 tiles pass at once.
                    resting |= overlap && b.layer == a.layer - 1;
                    // Index 0 is the top tile: nothing above a tile comes after it.
                    assertFalse(map + " order", overlap && b.layer > a.layer && j > i);
                }
                assertTrue(map + " " + i + " rests", resting);
            }
            // The moves found are played through the model's own rules.
            for (int[] move: solve(model)) {
                // Replaying the moves through tile_event makes the model judge each pair by its
                // own rules, and the two taps of each move must remove both tiles.
                model.tile_event(move[0]);
                model.tile_event(move[1]);
                assertFalse(map, model.m_tiles[move[0]].visible || model.m_tiles[move[1]].visible);
            }
        }
    }

    /**
     * Searches for an order of moves that clears the board: a pair whose type has no tile left
     * that is not free is taken at once, other pairs in a random order, starting again after too
     * many dead ends.
     */
    private static List<int[]> solve(MahjonggModel model) {

        int[][] blockers = new int[144][];
        for (int i = 0; i < 144; i++) {
            List<Integer> on = new ArrayList<Integer>();
            for (int j = 0; j < 144; j++) {
                TilePos a = model.m_map[i], b = model.m_map[j];
                // j blocks i if it overlaps i's cells from any higher layer, or if it sits beside
                // i on the same layer: x exactly 2 apart with rows overlapping. Which side it is
                // on is worked out later in search.
                if (j != i && Math.abs(a.y - b.y) < 2 && (b.layer > a.layer && Math.abs(a.x - b.x) < 2
                        || b.layer == a.layer && Math.abs(a.x - b.x) == 2)) {
                    on.add(j);
                }
            }
            blockers[i] = on.stream().mapToInt(Integer::intValue).toArray();
        }
        // A fixed seed makes the shuffles, and so the moves found, the same on every run.
        Random random = new Random(1);
        // Each try starts from a full board with a new seen set and node count; search abandons a
        // try after 3000 visited states.
        for (int tries = 0; tries < 1000; tries++) {
            List<int[]> moves = new ArrayList<int[]>();
            BitSet board = new BitSet();
            board.set(0, 144);
            int[] nodes = {0};
            if (search(model, blockers, board, new HashSet<BitSet>(), moves, random, nodes)) {
                return moves;
            }
        }
        throw new AssertionError(model.m_currentMap + " is not cleared");
    }

    private static boolean search(MahjonggModel model, int[][] blockers, BitSet board, Set<BitSet> seen,
            List<int[]> moves, Random random, int[] nodes) {

        if (board.isEmpty()) {
            return true;
        }
        // A clone is stored because board is changed in place as moves are tried and undone. A
        // state reached again within the same try has already been explored, so it returns false.
        if (!seen.add((BitSet) board.clone()) || ++nodes[0] > 3000) {
            return false;
        }
        // Counts the remaining tiles of each type; the array holds types 0 to 35.
        int[] left = new int[36];
        List<Integer> free = new ArrayList<Integer>();
        for (int i = board.nextSetBit(0); i >= 0; i = board.nextSetBit(i + 1)) {
            left[model.m_tiles[i].type]++;
            boolean l = false, r = false, covered = false;
            for (int j: blockers[i]) {
                if (board.get(j)) {
                    TilePos a = model.m_map[i], b = model.m_map[j];
                    covered |= b.layer > a.layer;
                    l |= b.layer == a.layer && b.x < a.x;
                    r |= b.layer == a.layer && b.x > a.x;
                }
            }
            // A tile is free when nothing lies on top of it and it is not held on both left and
            // right.
            if (!covered && !(l && r)) {
                free.add(i);
            }
        }
        List<int[]> pairs = new ArrayList<int[]>();
        for (int i: free) {
            for (int j: free) {
                // j > i lists each pair once.
                if (j > i && model.m_tiles[i].type == model.m_tiles[j].type) {
                    pairs.add(new int[] {i, j});
                }
            }
        }
        Collections.shuffle(pairs, random);
        for (int[] pair: pairs) {
            int type = model.m_tiles[pair[0]].type;
            // If every remaining tile of this type is free, only this pair is tried. For example,
            // 4 left with 4 free forces the pair, while 4 left with 3 free does not.
            if (left[type] == free.stream().filter(i -> model.m_tiles[i].type == type).count()) {
                pairs = Collections.singletonList(pair);
                break;
            }
        }
        // Depth-first search: remove the pair and recurse. On failure, the move and both tiles are
        // restored before the next pair is tried.
        for (int[] pair: pairs) {
            board.clear(pair[0]);
            board.clear(pair[1]);
            moves.add(pair);
            if (search(model, blockers, board, seen, moves, random, nodes)) {
                return true;
            }
            moves.remove(moves.size() - 1);
            board.set(pair[0]);
            board.set(pair[1]);
        }
        return false;
    }

    private static void face(MahjonggModel model, int index, int type, int image) {

        // Writes over the dealt face so a test can place matching or non-matching tiles where it
        // needs them.
        model.m_tiles[index].type = type;
        model.m_tiles[index].image = image;
    }

    private static String faces(MahjonggModel model) {

        StringBuilder faces = new StringBuilder();
        for (Tile tile: model.m_tiles) {
            // One type/image entry per tile in index order, so equal strings mean the same faces
            // at the same positions.
            faces.append(tile.type).append('/').append(tile.image).append(' ');
        }
        return faces.toString();
    }
}
