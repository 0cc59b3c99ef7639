/*
 * Shows the help screen over a dimmed overlay and closes it with the return button. The help text
 * comes from a string resource in which the word NewLine marks each line break.
 */
package com.zalteza.mahjong;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalteza.mahjongdemo.R;

public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);

		LinearLayout overlay = (LinearLayout)findViewById(R.id.overlayBG);
		Drawable dr = overlay.getBackground();
		// Alpha 50 out of 255 makes the overlay background mostly transparent.
		dr.setAlpha(50);

		TextView helpTitle = (TextView)findViewById(R.id.textHelpTitle);
		helpTitle.setText(getString(R.string.textHelpTitle));
		TextView help = (TextView)findViewById(R.id.textHelp);
		String text = getString(R.string.textHelp);
		// For example, "StepNewLineStep" becomes two lines, "Step" and "Step".
		text = text.replaceAll("NewLine", "\n");
		help.setText(text);

		Button btReturn = (Button)findViewById(R.id.btHelpReturn);
		btReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				LinearLayout overlay = (LinearLayout)findViewById(R.id.overlayBG);
				Drawable dr = overlay.getBackground();
				// The drawable is not mutated first, so its alpha can carry over to other uses of
				// the same resource; full opacity is restored before leaving.
				dr.setAlpha(255);
				finish();
			}
		});
		
	
		
		
	}

}
