/*
 * Robolectric tests that drive the game only through its user interface: each test launches the
 * activity, presses the welcome dialog's buttons, dispatches touch, trackball and key events, and
 * picks options-menu items. The test then checks the labels, dialogs, toasts and started intents,
 * and reads private state of the activity, view and model by reflection. Tile indexes come from
 * the model's map, and tap points come from the view's geometry. The free-tile rule is written out
 * again in `free`, so the model's own checks are compared with an independent version. The 144 in
 * the helpers is the tile count of every deal they inspect.
 */
package com.zalteza.mahjong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalteza.mahjongdemo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/**
 * What the game offers, each started as a user does: the launcher activity, then taps, keys and
 * menu items.
 */
@RunWith(RobolectricTestRunner.class)
public class MahjonggActivityTest {

    private MahjonggActivity m_activity;
    private MahjonggView m_view;

    /**
     * Runs before every test, so each test starts from a freshly launched activity with the
     * welcome dialog open and the board not yet dealt.
     */
    @Before
    public void launch() {

        // Driving the activity through create, start, resume and visible attaches and lays out its
        // views, so later events hit a view with real sizes.
        m_activity = Robolectric.buildActivity(MahjonggActivity.class).create().start().resume().visible().get();
        m_view = (MahjonggView) m_activity.findViewById(R.id.MainView);
    }

    /**
     * Before the first game the demo offers nine maps in the welcome spinner. Only "Easy" is
     * playable; every other name carries the " (full version)" suffix.
     */
    @Test
    public void launchShowsTheWelcomeDialogOverAnEmptyBoard() {

        assertEquals(View.INVISIBLE, m_activity.findViewById(R.id.HeadView).getVisibility());
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertEquals("Mahjongg (demo)", shadowOf(welcome).getTitle().toString());

        Spinner maps = (Spinner) welcome.findViewById(R.id.spinnerMap);
        assertEquals(9, maps.getCount());
        assertEquals("Easy", maps.getSelectedItem());
        for (int i = 0; i < maps.getCount(); i++) {
            String name = (String) maps.getItemAtPosition(i);
            assertTrue(name, name.equals("Easy") || name.endsWith(" (full version)"));
        }
        // The test expects every tile hidden until a game is dealt.
        for (Tile tile: model().m_tiles) {
            assertFalse(tile.visible);
        }
    }

    @Test
    public void newGameDealsTheDefaultMapWithTheDemoSeeds() {

        newGame();
        assertEquals(View.VISIBLE, m_activity.findViewById(R.id.HeadView).getVisibility());
        assertEquals(View.VISIBLE, m_activity.findViewById(R.id.ViewBanner).getVisibility());
        assertEquals("map_easy", model().m_currentMap);
        assertEquals("Tiles: 144", label(R.id.textTilesLeft));
        assertEquals("Moves: " + moves(), label(R.id.textMovesLeft));

        // The demo cycles its seeds through 1, 2 and 3. For a starting seed of 2, the three new
        // games expect (2+0)%3+1 = 3, then (2+1)%3+1 = 1, then (2+2)%3+1 = 2.
        int seed = Integer.parseInt(model().m_currentSeed);
        for (int game = 1; game <= 3; game++) {
            menu("MENU_NEW_GAME");
            newGame();
            assertEquals(Integer.toString((seed + game - 1) % 3 + 1), model().m_currentSeed);
        }

        // Another map in the demo: the toast, and the default map all the same.
        menu("MENU_NEW_GAME");
        // The welcome dialog reopened by MENU_NEW_GAME is the latest one. Choosing spinner
        // position 0 there is expected to bring the one-map toast, fall back to map_easy and close
        // the dialog.
        Dialog welcome = ShadowDialog.getLatestDialog();
        ((Spinner) welcome.findViewById(R.id.spinnerMap)).setSelection(0);
        newGame();
        assertEquals(m_activity.getString(R.string.toast_one_map_demo), ShadowToast.getTextOfLatestToast());
        assertEquals("map_easy", model().m_currentMap);
        assertFalse(welcome.isShowing());
    }

    @Test
    public void tapsRemoveFreePairsAndDragsPan() {

        newGame();
        MahjonggModel model = model();
        // Covered by the top tile, and held on both sides.
        tap(position(model, 12, 6, 3));
        // Map coordinates are in half-tile units, and position throws when the map has no tile
        // there. These taps therefore depend on map_easy's layout. Neither tap may select
        // anything.
        tap(position(model, 4, 0, 0));
        assertEquals(0, selectedTiles(model).length);

        // The first matching free pair in index order, found by the test's own rule, not by the
        // model.
        int[] pair = freePair(model);
        tap(pair[0]);
        assertTrue(model.m_tiles[pair[0]].selected);
        tap(pair[1]);
        // Removing a pair hides both tiles and drops the count by two, from 144 to 142. The move
        // label must then match the test's own count of free pairs.
        assertFalse(model.m_tiles[pair[0]].visible || model.m_tiles[pair[1]].visible);
        assertEquals("Tiles: 142", label(R.id.textTilesLeft));
        assertEquals("Moves: " + moves(), label(R.id.textMovesLeft));

        // A drag moves the board and selects nothing.
        int tile = freePair(model)[0];
        // The tile's x is recorded before the drag. A 40-pixel horizontal drag must shift its
        // drawn x by exactly 40 without selecting anything.
        int x = m_view.m_viewGeometry[tile].x;
        int[] centre = centre(tile);
        touch(MotionEvent.ACTION_DOWN, centre[0], centre[1]);
        touch(MotionEvent.ACTION_MOVE, centre[0] + 40, centre[1]);
        touch(MotionEvent.ACTION_UP, centre[0] + 40, centre[1]);
        assertEquals(x + 40, m_view.m_viewGeometry[tile].x);
        assertEquals(0, selectedTiles(model).length);

        // So does a small trackball roll, eight pixels to each unit.
        m_activity.dispatchTrackballEvent(trackball(MotionEvent.ACTION_MOVE, 0.5f, 0));
        // Half a unit at eight pixels per unit adds 4 pixels on top of the drag: x + 40 + 4 = x +
        // 44.
        assertEquals(x + 44, m_view.m_viewGeometry[tile].x);
    }

    @Test
    public void trackballOnTheWelcomeDialogPlaysWithTheCursor() throws Exception {

        Dialog welcome = ShadowDialog.getLatestDialog();
        // A roll made while the welcome dialog is open must not break the game started afterwards.
        // The test then reads the trackball cursor the view keeps.
        welcome.dispatchTrackballEvent(trackball(MotionEvent.ACTION_MOVE, 0, 1));
        newGame();

        int x = (Integer) field(m_view, "m_trackballX");
        int y = (Integer) field(m_view, "m_trackballY");
        int tile = freePair(model())[0];
        int[] centre = centre(tile);
        // The roll is the pixel distance divided by 8, so at eight pixels per unit the cursor
        // lands exactly on the centre. For example, a cursor at x 100 and a centre at x 148 give 6
        // units.
        m_activity.dispatchTrackballEvent(trackball(MotionEvent.ACTION_MOVE, (centre[0] - x) / 8f, (centre[1] - y) / 8f));
        assertEquals(centre[0], field(m_view, "m_trackballX"));
        assertEquals(centre[1], field(m_view, "m_trackballY"));

        // Pressing the trackball must select exactly the tile under the cursor.
        m_activity.dispatchTrackballEvent(trackball(MotionEvent.ACTION_DOWN, 0, 0));
        assertArrayEquals(new int[] {tile}, selectedTiles(model()));
    }

    @Test
    public void gameOverOffersNewGameAgainAndQuit() {

        newGame();
        String seed = model().m_currentSeed;
        int[] faces = faces(model());

        // The prepare_game code seeds its Random from seed.hashCode(), so the same seed deals the
        // same faces. "Again" must restore the seed, every face and the full count of 144.
        playUntilGameOver().findViewById(R.id.againGame).performClick();
        assertEquals(seed, model().m_currentSeed);
        assertArrayEquals(faces, faces(model()));
        assertEquals("Tiles: 144", label(R.id.textTilesLeft));

        // "New game" in the game-over dialog reopens the welcome dialog and hides the toolbar
        // until a game is dealt.
        playUntilGameOver().findViewById(R.id.newGame).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.INVISIBLE, m_activity.findViewById(R.id.HeadView).getVisibility());

        newGame();
        playUntilGameOver().findViewById(R.id.quit).performClick();
        // Runs the posted work so the activity has been asked to finish before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(m_activity.isFinishing());
    }

    @Test
    public void hintBlinksAFreePairThenClears() throws Exception {

        newGame();
        MahjonggModel model = model();
        // The model's hint marks both tiles of the found pair as selected, so exactly two selected
        // tiles are expected. Both must match in type and be free by the test's rule.
        m_activity.findViewById(R.id.btHint).performClick();
        int[] pair = selectedTiles(model);
        assertEquals(2, pair.length);
        assertEquals(model.m_tiles[pair[0]].type, model.m_tiles[pair[1]].type);
        assertTrue(free(model, pair[0]) && free(model, pair[1]));

        // The highlight blinks on a timer, so the test waits in real time until the hint is over
        // and nothing stays selected.
        waitForHint(model);
        assertEquals(0, selectedTiles(model).length);

        // The centre key is expected to start another hint.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, selectedTiles(model).length);
        waitForHint(model);
    }

    @Test
    public void undoAndRedoTakeTheLastPairBackAndAgain() {

        newGame();
        MahjonggModel model = model();
        int[] pair = removeFreePair(model);

        // The undo button shows the removed pair again and restores the count to 144. Redo then
        // removes the same two tiles again.
        m_activity.findViewById(R.id.btUndo).performClick();
        assertTrue(model.m_tiles[pair[0]].visible && model.m_tiles[pair[1]].visible);
        assertEquals("Tiles: 144", label(R.id.textTilesLeft));
        m_activity.findViewById(R.id.btRedo).performClick();
        assertFalse(model.m_tiles[pair[0]].visible || model.m_tiles[pair[1]].visible);
        assertEquals("Tiles: 142", label(R.id.textTilesLeft));

        // Left and right on the pad are expected to act as undo and redo, moving the count between
        // 144 and 142.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Tiles: 144", label(R.id.textTilesLeft));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Tiles: 142", label(R.id.textTilesLeft));
    }

    @Test
    public void zoomGrowsAndShrinksTheTilesDownToAboveHalfSize() throws Exception {

        newGame();
        int width = tileWidth();
        m_activity.findViewById(R.id.btZoomPlus).performClick();
        assertTrue(tileWidth() > width);
        m_activity.findViewById(R.id.btZoomMinus).performClick();
        assertEquals(width, tileWidth());

        // Pad up zooms in one step. Two steps down then end one step below the starting width.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(tileWidth() > width);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(tileWidth() < width);

        // Ten more zoom-outs must still leave the width above half of the starting width.
        for (int i = 0; i < 10; i++) {
            m_activity.findViewById(R.id.btZoomMinus).performClick();
        }
        assertTrue(tileWidth() > width / 2);
    }

    @Test
    public void demoShufflesOnceThenDisablesTheItem() {

        newGame();
        MahjonggModel model = model();
        // A pair is removed first, so the shuffle has hidden tiles it must leave alone.
        removeFreePair(model);
        int[] faces = faces(model);

        assertTrue(menu("MENU_SHUFFLE"));
        assertEquals(m_activity.getString(R.string.toast_one_shuffle_demo), ShadowToast.getTextOfLatestToast());
        // The shuffle must change some face, while every tile removed before it stays removed. A
        // face of -1 corresponds exactly to a hidden tile.
        assertFalse(Arrays.equals(faces, faces(model)));
        for (int i = 0; i < faces.length; i++) {
            assertEquals(faces[i] < 0, !model.m_tiles[i].visible);
        }
        assertEquals("Tiles: 142", label(R.id.textTilesLeft));

        faces = faces(model);
        // The demo's second shuffle reports the item as not handled and leaves every face
        // unchanged.
        assertFalse(menu("MENU_SHUFFLE"));
        assertArrayEquals(faces, faces(model));
    }

    @Test
    public void menuStartsGamesAndTogglesToolbarAndMoves() {

        newGame();
        String seed = model().m_currentSeed;
        // "Again" replays the same map with the same seed.
        menu("MENU_AGAIN_GAME");
        assertEquals("map_easy", model().m_currentMap);
        assertEquals(seed, model().m_currentSeed);

        menu("MENU_NEW_GAME");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        newGame();

        menu("MENU_HIDE_SHOW_TOOLBAR");
        assertEquals(View.GONE, m_activity.findViewById(R.id.HeadView).getVisibility());
        menu("MENU_HIDE_SHOW_TOOLBAR");
        assertEquals(View.VISIBLE, m_activity.findViewById(R.id.HeadView).getVisibility());

        // Show moves frames exactly the playable tiles, and the next game keeps it.
        menu("MENU_HINT_ALL");
        assertFramesArePlayableTiles(model(), true);
        // The setting is kept in default shared preferences under "_MovesAll". This lets the next
        // game, started with MENU_AGAIN_GAME, still show the frames.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(m_activity).getBoolean("_MovesAll", false));
        menu("MENU_AGAIN_GAME");
        assertFramesArePlayableTiles(model(), true);
        menu("MENU_HINT_ALL");
        assertFramesArePlayableTiles(model(), false);
    }

    @Test
    public void buyOpensTheMarketOrSaysItCannot() {

        newGame();
        Application app = RuntimeEnvironment.getApplication();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(MahjonggActivity.ANDROID_MARKET));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new android.content.pm.ActivityInfo();
        handler.activityInfo.packageName = "market";
        handler.activityInfo.name = "Market";
        // Registering a handler lets the market intent resolve. checkActivities(true) makes
        // Robolectric fail a start when no activity would handle the intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, handler);
        shadowOf(app).checkActivities(true);

        menu("MENU_BUY");
        // With a handler present, the intent is started and no alert is shown.
        assertEquals(market.getData(), shadowOf(m_activity).getNextStartedActivity().getData());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the handler removed, starting the intent fails, and the game is expected to show
        // its market alert instead.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(market, "market");
        menu("MENU_BUY");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(m_activity.getString(R.string.alert_android_market), shadowOf(alert).getMessage().toString());
        // The alert is not one of the game's dialogs: cancelling it leaves the game running.
        alert.cancel();
        assertFalse(m_activity.isFinishing());
    }

    @Test
    public void buyInTheWelcomeDialogOpensTheMarket() {

        // Robolectric does not check handlers until checkActivities(true), so this first click
        // starts the ACTION_VIEW intent for ANDROID_MARKET. The second click, made with checking
        // on and no handler registered, must show the alert.
        ShadowDialog.getLatestDialog().findViewById(R.id.buyGame).performClick();
        Intent market = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(MahjonggActivity.ANDROID_MARKET, market.getDataString());

        shadowOf(m_activity.getApplication()).checkActivities(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.buyGame).performClick();
        assertEquals(m_activity.getString(R.string.alert_android_market),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void helpShowsTheRulesOverTheDimmedBackgroundUntilReturn() {

        newGame();
        menu("MENU_HELP");
        Intent intent = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        // The help screen is built from the exact intent the game started. Its text must have no
        // literal "NewLine" left and contain at least one line break.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertEquals(help.getString(R.string.textHelpTitle), ((TextView) help.findViewById(R.id.textHelpTitle)).getText().toString());
        String text = ((TextView) help.findViewById(R.id.textHelp)).getText().toString();
        assertFalse(text.contains("NewLine"));
        assertTrue(text.contains("\n"));
        // The overlay background's alpha of 50 is what dims the board behind the help text.
        assertEquals(50, ((LinearLayout) help.findViewById(R.id.overlayBG)).getBackground().getAlpha());

        help.findViewById(R.id.btHelpReturn).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void cancellingTheWelcomeDialogEndsTheGame() {

        // Back on the welcome dialog cancels it, and that is expected to finish the activity once
        // the looper runs.
        ShadowDialog.getLatestDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(m_activity.isFinishing());
    }

    @Test
    public void theFullEditionLayoutsInflate() {

        // The demo never shows the full edition's layouts, so they are inflated here directly to
        // check that they still build with the expected view types.
        android.view.LayoutInflater inflater = m_activity.getLayoutInflater();
        View main = inflater.inflate(R.layout.main, null);
        assertTrue(main.findViewById(R.id.MainView) instanceof MahjonggView);
        View welcome = inflater.inflate(R.layout.welcome_dialog_full, null);
        assertTrue(welcome.findViewById(R.id.spinnerMap) instanceof Spinner);
        assertTrue(welcome.findViewById(R.id.textSeed) instanceof android.widget.EditText);
    }

    // ---- helpers ----

    private void newGame() {

        // The looper is idled so that work posted by the click has run before the test looks at
        // the board.
        ShadowDialog.getLatestDialog().findViewById(R.id.newGame).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks the options menu's item of that name in MahjonggActivity. */
    private boolean menu(String item) {

        // Menu item ids are static int fields of MahjonggActivity, read by their name with a null
        // owner. The returned flag says whether the panel action handled the item.
        int id = (Integer) field(MahjonggActivity.class, null, item);
        boolean done = m_activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        ShadowLooper.idleMainLooper();
        return done;
    }

    private void key(int keyCode) {

        // A key press is sent as a down and then an up event for the same code.
        m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private MahjonggModel model() {

        // The model is reached through the activity's private field of that name.
        return (MahjonggModel) field(m_activity, "m_MahjonggModel");
    }

    private int tileWidth() {

        return (Integer) field(m_view, "m_tilewidth");
    }

    private String label(int id) {

        return ((TextView) m_activity.findViewById(id)).getText().toString();
    }

    private int[] centre(int index) {

        int width = tileWidth();
        int height = (Integer) field(m_view, "m_tileheight");
        // The m_viewGeometry entry is taken as the tile's top-left pixel, and half the tile size
        // is added to get a point inside it. For example, x 100 with a width of 40 gives 120.
        return new int[] {m_view.m_viewGeometry[index].x + width / 2, m_view.m_viewGeometry[index].y + height / 2};
    }

    private int[] removeFreePair(MahjonggModel model) {

        int[] pair = freePair(model);
        tap(pair[0]);
        tap(pair[1]);
        return pair;
    }

    private void tap(int index) {

        // A down and an up at the same point with no move between them, so the view sees a tap
        // rather than a drag.
        int[] centre = centre(index);
        touch(MotionEvent.ACTION_DOWN, centre[0], centre[1]);
        touch(MotionEvent.ACTION_UP, centre[0], centre[1]);
    }

    private void touch(int action, int x, int y) {

        long now = SystemClock.uptimeMillis();
        m_view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static MotionEvent trackball(int action, float x, float y) {

        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // The source is set so that the event counts as a trackball event, where a move is
        // measured in units rather than pixels.
        event.setSource(android.view.InputDevice.SOURCE_TRACKBALL);
        return event;
    }

    /** Plays free pairs until the game-over dialog opens. */
    private Dialog playUntilGameOver() {

        // Each round removes the first free pair and runs the looper until the game-over dialog is
        // showing. At that point the test's own count of moves must be 0.
        while (true) {
            removeFreePair(model());
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof GameOverDialog && dialog.isShowing()) {
                assertEquals(0, moves());
                return dialog;
            }
        }
    }

    private void assertFramesArePlayableTiles(MahjonggModel model, boolean shown) {

        // A tile counts as playable when it belongs to at least one free matching pair. This is
        // the same rule movesAll uses to frame a free tile with a free partner.
        boolean[] playable = new boolean[144];
        for (int[] pair: freePairs(model)) {
            playable[pair[0]] = playable[pair[1]] = true;
        }
        for (int i = 0; i < 144; i++) {
            assertEquals(shown && playable[i], model.m_tiles[i].hintedColor != 0);
        }
    }

    private static void waitForHint(MahjonggModel model) throws InterruptedException {

        // The loop polls at most 100 times at 50 ms, five seconds in all, while the hint runs or a
        // tile stays selected. It then waits 200 ms more and idles the looper so the last posted
        // step runs.
        for (int i = 0; i < 100 && (model.m_isHint || selectedTiles(model).length > 0); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
    }

    /** Faces of the tiles on the board, -1 for a removed one. */
    private static int[] faces(MahjonggModel model) {

        int[] faces = new int[144];
        for (int i = 0; i < 144; i++) {
            // A removed tile gets -1, so two arrays are equal only when the same tiles remain with
            // the same images.
            faces[i] = model.m_tiles[i].visible ? model.m_tiles[i].image : -1;
        }
        return faces;
    }

    private static int[] selectedTiles(MahjonggModel model) {

        // Indexes of selected tiles, in ascending order.
        return IntStream.range(0, 144).filter(i -> model.m_tiles[i].selected).toArray();
    }

    static int position(MahjonggModel model, int x, int y, int layer) {

        // A linear search of the map for the exact x, y and layer, failing the test when no tile
        // is there.
        for (int i = 0; i < 144; i++) {
            TilePos p = model.m_map[i];
            if (p.x == x && p.y == y && p.layer == layer) {
                return i;
            }
        }
        throw new AssertionError("no tile at " + x + "," + y + "," + layer);
    }

    /** The rules, written out again: nothing lies on the tile, and one side at least is open. */
    private static boolean free(MahjonggModel model, int i) {

        if (!model.m_tiles[i].visible) {
            return false;
        }
        boolean left = false, right = false;
        TilePos a = model.m_map[i];
        for (int j = 0; j < 144; j++) {
            TilePos b = model.m_map[j];
            // Tiles two or more half units apart vertically cannot touch this one. Removed tiles
            // and the tile itself are skipped as well.
            if (j == i || !model.m_tiles[j].visible || Math.abs(a.y - b.y) >= 2) {
                continue;
            }
            // Any tile on a higher layer that overlaps in both x and y covers this one. A tile at
            // x 4 is covered by one at x 3, 4 or 5.
            if (b.layer > a.layer && Math.abs(a.x - b.x) < 2) {
                return false;
            }
            // Same-layer neighbours sit exactly two half units to the side. A tile at x 4 with
            // neighbours at x 2 and x 6 has both sides held and is not free.
            left |= b.layer == a.layer && b.x == a.x - 2;
            right |= b.layer == a.layer && b.x == a.x + 2;
        }
        return !(left && right);
    }

    private int moves() {

        // Counts every matching free pair, which agrees with count_moves' n*(n-1)/2 per type. For
        // example, three free tiles of one type give three moves.
        return freePairs(model()).size();
    }

    private static int[] freePair(MahjonggModel model) {

        // Throws when no free pair exists, so callers rely on the game offering a move.
        return freePairs(model).get(0);
    }

    private static List<int[]> freePairs(MahjonggModel model) {

        List<int[]> pairs = new ArrayList<int[]>();
        for (int i = 0; i < 144; i++) {
            for (int j = i + 1; j < 144; j++) {
                // Pairs are listed in index order, so get(0) in freePair is the pair with the
                // lowest indexes.
                if (free(model, i) && free(model, j) && model.m_tiles[i].type == model.m_tiles[j].type) {
                    pairs.add(new int[] {i, j});
                }
            }
        }
        return pairs;
    }

    static Object field(Object owner, String name) {

        // getDeclaredField searches only the owner's own runtime class, so a field declared in a
        // superclass is not found.
        return field(owner.getClass(), owner, name);
    }

    private static Object field(Class<?> type, Object owner, String name) {

        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure becomes an AssertionError, so a renamed field fails the test
            // instead of throwing a checked exception.
            throw new AssertionError(e);
        }
    }
}
