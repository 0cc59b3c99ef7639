package com.zalteza.mahjong;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.zalteza.mahjongdemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the game as Android does, with Robolectric as the host: launches MahjonggActivity,
 * taps New Game in the welcome dialog, saves the game screen to target/game.png and prints the
 * toolbar's labels. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {

        // visible() attaches the window, so the decor view is laid out and has a width and height
        // to draw.
        MahjonggActivity activity = Robolectric.buildActivity(MahjonggActivity.class)
                .create().start().resume().visible().get();
        Dialog welcome = ShadowDialog.getLatestDialog();
        welcome.findViewById(R.id.newGame).performClick();
        // Runs the work posted by the click before the screen is drawn.
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, which is the project root under Maven.
        try (FileOutputStream out = new FileOutputStream("target/game.png")) {
            // PNG is lossless, so the quality value has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(((TextView) activity.findViewById(R.id.textTilesLeft)).getText());
        System.out.println(((TextView) activity.findViewById(R.id.textMovesLeft)).getText());
        System.out.println("Picture of the game screen: target/game.png");
    }
}
