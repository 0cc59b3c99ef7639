/*
 * Hosts the game screen. It reads the map list from resources, wires toolbar buttons, D-pad keys
 * and the options menu to a MahjonggModel and the MahjonggView that draws it, and shows the
 * welcome and game-over dialogs. The dialogs report back through onNewGame, which builds a fresh
 * model, hands it to the view and only then starts the game. Cancelling either dialog finishes the
 * activity. Hints blink on a background Monitor thread, which shares the model's m_isHint flag
 * with hint(). m_isDemo selects the layout, the menu items and a limit of one shuffle.
 */
package com.zalteza.mahjong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalteza.mahjongdemo.R;

import java.util.TreeMap;

public class MahjonggActivity extends Activity implements GameCallback, DialogInterface.OnCancelListener {
    /**
     * Starts true and is not changed in this class; it picks the demo layout, the demo menu and
     * the shuffle limit.
     */
    public boolean m_isDemo = true;

    private static final int WELCOME_DIALOG = 20;
    private static final int GAME_OVER_DIALOG = 21;

    /**
     * Used for the starting tiles-left text.
     */
    public static final int MAX_TILES = 144;

    /**
     * Set from a string resource in onCreate; it is null before then.
     */
    public static String DEFAULT_MAP;

    private static final int MENU_BUY = 1;
    private static final int MENU_NEW_GAME = 2;
    private static final int MENU_AGAIN_GAME = 3;
    private static final int MENU_HIDE_SHOW_TOOLBAR = 4;
    private static final int MENU_SHUFFLE = 5;
    private static final int MENU_HINT_ALL = 6;
    private static final int MENU_HELP = 7;

    public static final String KEY_MAP = "_key_map";
    /**
     * Static, so entries outlive the activity; each onCreate puts the same keys again, which
     * overwrites them rather than adding duplicates.
     */
    public static final TreeMap<String, String> m_maps = new TreeMap<String, String>();

    /**
     * Opened by the buy menu item. If the launch fails, an alert is shown instead.
     */
    public static String ANDROID_MARKET = "market://search?q=pname:com.zalteza.mahjongfullero";

    private MahjonggModel m_MahjonggModel;
    private MahjonggView          m_MahjonggView;
    private TextView m_textTilesLeft;
    private TextView m_textMovesLeft;

    private WelcomeDialog m_WelcomeDialog;
    private GameOverDialog m_GameOverDialog;

    /**
     * Records whether the last input was touch or trackball; the menu's replay passes it on.
     */
    private boolean m_isTouchMode;
    /**
     * Counts shuffles in the demo against m_maxShuffleCounterInDemo.
     */
    private int m_shuffleCounterInDemo = 0;
    private int m_maxShuffleCounterInDemo = 1;
    /**
     * Toolbar visibility saved by showWelcomeDialogEx and restored when a game starts, so a
     * toolbar hidden from the menu stays hidden.
     */
    private int m_headVisibility = View.VISIBLE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        DEFAULT_MAP = getString(R.string.default_map);
        // Each comma-separated entry has the form key="Name" and is stored as name to key. For
        // example, abc="Big Tower" gives "Big Tower" -> "abc". Entries without exactly one '=' are
        // skipped.
        String [] maps_ = getString(R.string.maps).split(",");
        for (String map: maps_) {
            String [] map_ = map.split("=");
            if (map_.length == 2) {
                m_maps.put(map_[1].replace("\"", "").trim(),  map_[0].trim());
            }
        }

        m_isTouchMode = true;
        if (m_isDemo) {
            setContentView(R.layout.main_demo);
            // In the demo the banner is drawn without a background colour.
            findViewById(R.id.ViewBanner).setBackgroundColor(Color.TRANSPARENT);
        } else {
            setContentView(R.layout.main);
        }

        m_MahjonggView = (MahjonggView) findViewById(R.id.MainView);

        // A model is needed before setModel below; onNewGame replaces it for each game.
        m_MahjonggModel = new MahjonggModel(getApplicationContext(), this);

        m_textTilesLeft = (TextView)findViewById(R.id.textTilesLeft);
        m_textTilesLeft.setText(getString(R.string.resTilesLeft, MAX_TILES));
        m_textTilesLeft.setFocusable(false);

        m_textMovesLeft = (TextView)findViewById(R.id.textMovesLeft);
        m_textMovesLeft.setText(getString(R.string.resMovesLeft, 10));
        m_textMovesLeft.setFocusable(false);

        Button btHint = (Button)findViewById(R.id.btHint);
        // The buttons are kept unfocusable so D-pad presses are not spent moving focus between
        // them and reach onKeyDown instead.
        btHint.setFocusable(false);
        btHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                hint();
            }
        });

        Button btUndo = (Button)findViewById(R.id.btUndo);
        btUndo.setFocusable(false);
        btUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                undo();
            }
        });

        Button btRedo = (Button)findViewById(R.id.btRedo);
        btRedo.setFocusable(false);
        btRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                redo();
            }
        });

        Button btZoomPlus = (Button)findViewById(R.id.btZoomPlus);
        btZoomPlus.setFocusable(false);
        btZoomPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                zoomPlus20();
            }
        });

        Button btZoomMinus = (Button)findViewById(R.id.btZoomMinus);
        btZoomMinus.setFocusable(false);
        btZoomMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                zoomMinus20();
            }
        });

        // This must follow the model's creation; the view draws whatever model it was last given.
        m_MahjonggView.setModel(m_MahjonggModel, m_isTouchMode, btZoomPlus);

        View v = findViewById(R.id.HeadView);
        v.setFocusable(false);

        // The welcome dialog opens at start, so the toolbar stays hidden until a game is chosen.
        showWelcomeDialogEx();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Center asks for a hint, up and down zoom in steps of 5, and left and right undo and
            // redo.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
            {
                    hint();
            }
            else if (keyCode==KeyEvent.KEYCODE_DPAD_UP)
            {
                zoomPlus5();
            }
            else if (keyCode==KeyEvent.KEYCODE_DPAD_DOWN)
            {
                zoomMinus5();
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
            {
                    undo();
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
            {
                    redo();
            }
            // Every key, handled or not, also goes to the default handling, so keys such as back
            // keep working.
            return super.onKeyDown(keyCode, event);      
    }
    
    
    void hint() {
        // A hint that is still blinking is left to finish.
        if (m_MahjonggModel.m_isHint) return;
        // The flag is set before the thread starts; Monitor clears it when the blink is over, and
        // only then can another hint begin.
        m_MahjonggModel.m_isHint = true;
        m_MahjonggModel.hint();
        Monitor m = new Monitor();
        Thread monitorThread = new Thread(m);
        // The blink thread only sleeps and asks for redraws, so it runs at the lowest priority.
        monitorThread.setPriority(Thread.MIN_PRIORITY);
        monitorThread.start();
    }

    void undo() {
        m_MahjonggModel.undo();
        // The model change shows only after the view is redrawn.
        m_MahjonggView.invalidate();
    }

    void redo() {
        m_MahjonggModel.redo();
        m_MahjonggView.invalidate();
    }

    /**
     * The toolbar buttons zoom in steps of 20 and the D-pad in steps of 5.
     */
    void zoomPlus20() {
        m_MahjonggView.zoomPlus20();
    }
    void zoomMinus20() {
        m_MahjonggView.zoomMinus20();
    }
    void zoomPlus5() {
        m_MahjonggView.zoomPlus5();
    }
    void zoomMinus5() {
        m_MahjonggView.zoomMinus5();
    }

    public void onNewGame(String map, String seed, boolean isTouchMode) {
        // The markers come from GameOverDialog's play-again button and the play-again menu item;
        // they are swapped for the current model's map and seed before the empty check.
        if(map.compareTo("_PreviousMap") == 0) {
            map = m_MahjonggModel.m_currentMap;
        }
        if(seed.compareTo("_PreviousSeed") == 0) {
            seed = m_MahjonggModel.m_currentSeed;
        }
        // Only both empty brings back the welcome dialog; if just one is empty, a game still
        // starts with that empty value.
        if (map.compareTo("") == 0 && seed.compareTo("") == 0) {
            showWelcomeDialogEx();
        } else {
            View head = findViewById(R.id.HeadView);
            // The toolbar is INVISIBLE only while the welcome dialog has hidden it. Replaying from
            // the menu finds it visible or GONE and leaves it as it is.
            if(head.getVisibility() == View.INVISIBLE) {
                head.setVisibility(m_headVisibility);
            }
            if (m_isDemo) {
                View v = findViewById(R.id.ViewBanner);
                v.setVisibility(View.VISIBLE);
            }

            // Each game gets a fresh model. A Monitor still blinking keeps its own reference to
            // the old model.
            m_MahjonggModel = new MahjonggModel(getApplicationContext(), this);
            m_MahjonggView.setModel(m_MahjonggModel, isTouchMode, (Button)findViewById(R.id.btZoomPlus));

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            // This preference is written by the show/hide moves menu item, so the choice carries
            // across games.
            boolean doShowMoves = settings.getBoolean("_MovesAll", false);
            m_MahjonggModel.setShowMoves(doShowMoves);

            // This has to come after setModel so the game is dealt into the new model.
            m_MahjonggView.new_game(map, seed);
        }
    }

    /** Hides the toolbar (and the banner in the demo) and shows the welcome dialog. */
    public void showWelcomeDialogEx() {
        View head = findViewById(R.id.HeadView);
        // Saved before hiding so onNewGame can restore it; this can be GONE if the toolbar was
        // hidden from the menu.
        m_headVisibility = head.getVisibility();
        head.setVisibility(View.INVISIBLE);

        if (m_isDemo) {
            View v = findViewById(R.id.ViewBanner);
            v.setVisibility(View.INVISIBLE);
        }

        // A managed dialog is built by onCreateDialog only the first time for each id and reused
        // after that, so each dialog field is assigned once.
        showDialog(WELCOME_DIALOG);
    }

    public void showGameOverDialog() {
        showDialog(GAME_OVER_DIALOG);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // An unknown id returns null.
        Dialog d = null;
        switch(id) {
            case WELCOME_DIALOG:
                m_WelcomeDialog = new WelcomeDialog(this, this, m_isDemo);
                m_WelcomeDialog.setOnCancelListener(this);
                d = m_WelcomeDialog;
                break;

            case GAME_OVER_DIALOG:
                m_GameOverDialog = new GameOverDialog(this, this);
                m_GameOverDialog.setOnCancelListener(this);
                d = m_GameOverDialog;
                break;

            default:
                // no action
        }
        return d;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if(m_isDemo) {
            SubMenu subMenu = menu.addSubMenu(getString(R.string.menu_submenu_game));
            subMenu.add(Menu.NONE, MENU_SHUFFLE, MENU_SHUFFLE, getString(R.string.menu_shuffle_demo));
            subMenu.add(Menu.NONE, MENU_NEW_GAME, MENU_NEW_GAME, getString(R.string.menu_new_game));
            subMenu.add(Menu.NONE, MENU_AGAIN_GAME, MENU_AGAIN_GAME, getString(R.string.menu_again_game));
        } else {
            menu.add(Menu.NONE, MENU_NEW_GAME, MENU_NEW_GAME, getString(R.string.menu_new_game));
            menu.add(Menu.NONE, MENU_AGAIN_GAME, MENU_AGAIN_GAME, getString(R.string.menu_again_game));
        }

        menu.add(Menu.NONE, MENU_HIDE_SHOW_TOOLBAR, MENU_HIDE_SHOW_TOOLBAR, getString(R.string.menu_hide_toolbar));

        if(m_isDemo) {
            menu.add(Menu.NONE, MENU_BUY, MENU_BUY, getString(R.string.menu_buy));
        } else {
            menu.add(Menu.NONE, MENU_SHUFFLE, MENU_SHUFFLE, getString(R.string.menu_shuffle));
        }

        // The title shows the model's show-moves state when the menu is built; later toggles
        // change the title in onOptionsItemSelected.
        if(m_MahjonggModel.doShowMoves()) {
            menu.add(Menu.NONE, MENU_HINT_ALL, MENU_HINT_ALL, getString(R.string.menu_hide_moves));
        } else {
            menu.add(Menu.NONE, MENU_HINT_ALL, MENU_HINT_ALL, getString(R.string.menu_show_moves));
        }

        menu.add(Menu.NONE, MENU_HELP, MENU_HELP, getString(R.string.menu_help));
        return true;  
    }  

    @Override  
    public boolean onMenuOpened(int featureId, Menu menu) {  
        return super.onMenuOpened(featureId, menu);  
    }  

    @Override  
    public boolean onOptionsItemSelected(MenuItem item) { 
        // Every selection is reported as handled, including ids not listed below.
        super.onOptionsItemSelected(item);

        // Handle item selection
        switch (item.getItemId()) {
            case MENU_BUY:
                try {
                    Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(ANDROID_MARKET));
                    startActivity(launch);
                } 
                catch(Exception e) {
                    AlertDialog.Builder alertDialog =  new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.alert_title_android_market))
                    .setMessage(getString(R.string.alert_android_market));
                    alertDialog.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss(); 
                        } 
                    });
                    alertDialog.create().show(); 
                }
                break;
            case MENU_NEW_GAME:
                showWelcomeDialogEx();
                break;
            case MENU_AGAIN_GAME:
                // Replays the current map and seed with the last recorded input mode.
                onNewGame("_PreviousMap", "_PreviousSeed", m_isTouchMode);
                break;
            case MENU_HIDE_SHOW_TOOLBAR:
                View head = findViewById(R.id.HeadView);
                // Only GONE counts as hidden. A toolbar that is VISIBLE, or INVISIBLE because the
                // welcome dialog is up, is set to GONE.
                if(head.getVisibility() == View.GONE)
                {
                    head.setVisibility(View.VISIBLE);
                    item.setTitle(getString(R.string.menu_hide_toolbar));
                }
                else
                {
                    head.setVisibility(View.GONE);
                    item.setTitle(getString(R.string.menu_show_toolbar));
                }
                break;
            case MENU_SHUFFLE:
                // In the demo, shuffles are counted. The press that reaches the limit of 1 still
                // shuffles, and disables the item, so no later press shuffles.
                if(m_isDemo) {
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(this, getString(R.string.toast_one_shuffle_demo), duration);
                    toast.show();
                    m_shuffleCounterInDemo += 1;
                    if(m_shuffleCounterInDemo >= m_maxShuffleCounterInDemo) {
                        item.setEnabled(false);
                    }

                }
                // The model is shuffled first and then the view, so the view works from the new
                // layout.
                m_MahjonggModel.shuffle();
                m_MahjonggView.shuffle();
                break;
            case MENU_HINT_ALL:
                // Both branches flip the flag, then recompute moves with movesAll and redraw. The
                // new value is saved so onNewGame applies it to later games.
                if(m_MahjonggModel.doShowMoves()) {
                    m_MahjonggModel.setShowMoves(false);
                    item.setTitle(getString(R.string.menu_show_moves));
                    m_MahjonggModel.movesAll();
                    m_MahjonggView.invalidate();
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    settings.edit().putBoolean("_MovesAll", false).commit();
                } else {
                    m_MahjonggModel.setShowMoves(true);
                    item.setTitle(getString(R.string.menu_hide_moves));
                    m_MahjonggModel.movesAll();
                    m_MahjonggView.invalidate();
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    settings.edit().putBoolean("_MovesAll", true).commit();
                }
                break;
            case MENU_HELP:
                Intent getHelpActivity = new Intent();
                getHelpActivity.setClass(this, HelpActivity.class);
                this.startActivity(getHelpActivity);
                break;
        }
        return true;  
    }  

    @Override  
    public void onOptionsMenuClosed(Menu menu) {  
        super.onOptionsMenuClosed(menu);  
    }  


    /*
    * onCancel is called by both the WelcomeDialog and the
    * GameOverDialog, and in both cases exits the program.
    */
    public void onCancel(DialogInterface dialog) {
        // Any other dialog's cancel is ignored.
        if(dialog == m_WelcomeDialog || dialog == m_GameOverDialog) {
            finish();
        }
    }   

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // A new game picks up this mode only when it is started from the menu; the dialogs track
        // their own mode.
        m_isTouchMode = false;
        return super.onTrackballEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        m_isTouchMode = true;
        return super.onTouchEvent(motionEvent);
    }    

    /**
     * Runs off the UI thread for one hint and works on the model it captured when created, so a
     * new game started mid-blink does not receive its calls.
     */
    private class Monitor implements Runnable {
        // The model of the game the hint was asked in, kept if a new game replaces it.
        private final MahjonggModel m_model = m_MahjonggModel;

        public void run() {
            // m_isHint, set by hint(), stays true for the whole blink: three redraws 500 ms apart,
            // each followed by updateHint, and then the hint is cleared.
            for(int i = 0; i < 3; i++) {
                // postInvalidate is used because this runs on a background thread, where
                // invalidate cannot be called.
                m_MahjonggView.postInvalidate();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupted sleep only logs; the loop goes on, so the blink still ends
                    // with cleanup.
                    e.printStackTrace();
                }
                m_model.updateHint();
            }
            // The hint is cleared and redrawn before the flag drops, so the whole blink takes
            // about 1.5 seconds and a new hint cannot overlap the cleanup.
            m_model.unselectHint();
            m_MahjonggView.postInvalidate();
            m_model.m_isHint = false;
        }
    }
}
