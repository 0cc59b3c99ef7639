/*
 * Shows the end-of-game choices and passes the player's pick to the GameCallback given at
 * construction. Touch and trackball events record which kind of input came last, and that flag
 * goes along with each new-game request. Quit only cancels, so leaving the app depends on the
 * cancel listener the owner sets.
 */
package com.zalteza.mahjong;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.zalteza.mahjongdemo.R;

/** Dialog that displays when no more tiles are available.
 *  The user may start a new game, play the same game again
 *  or quit the app. */
public class GameOverDialog extends Dialog
        implements android.view.View.OnClickListener {
    private final GameCallback mCallback;
    private boolean m_isTouchMode;

    private View mNewGame;
    private View mAgainGame;
    private View mQuit;

    public GameOverDialog(Context context, GameCallback callback) {
        super(context);
        mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touch mode is assumed until a trackball event says otherwise.
        m_isTouchMode = true;

        setTitle(R.string.game_over);
        setContentView(R.layout.game_over_dialog);

        mNewGame = findViewById(R.id.newGame);
        mNewGame.setOnClickListener(this);

        mAgainGame = findViewById(R.id.againGame);
        mAgainGame.setOnClickListener(this);

        mQuit = findViewById(R.id.quit);
        mQuit.setOnClickListener(this);
    }

    public void onClick(View v) {
        if (v == mNewGame) {
            dismiss();

            // Empty map and seed carry no game; MahjonggActivity.onNewGame takes both empty as a
            // request to show the welcome dialog.
            mCallback.onNewGame("", "", m_isTouchMode);
        }

        if (v == mAgainGame) {
            // These markers are replaced by the receiver with the map and seed of the game just
            // played, so the same layout is dealt again.
            mCallback.onNewGame("_PreviousMap", "_PreviousSeed", m_isTouchMode);
            dismiss();
        } else if (v == mQuit) {
            // the cancel listener closes the activity
            cancel();
        }

    }
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        m_isTouchMode = false;
        return super.onTrackballEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        m_isTouchMode = true;
        return super.onTouchEvent(motionEvent);
    }

}
