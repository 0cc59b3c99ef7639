/*
 * Start dialog that lets the player pick a layout and seed and hands them to
 * GameCallback.onNewGame, together with whether touch or trackball input was used last. onCreate
 * chooses the demo or full layout, fills the map spinner from MahjonggActivity.m_maps and
 * preselects the stored or default map. onClick saves the choice and starts the game, or opens the
 * store address from the buy button. In demo mode the seed comes from a counter shared by all
 * instances, and picks of other maps fall back to the default map.
 */
package com.zalteza.mahjong;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zalteza.mahjongdemo.R;

public class WelcomeDialog extends Dialog implements View.OnClickListener {

    private final GameCallback m_callback;    
    private boolean m_isDemo;                 // Flag of launch game type
    private boolean m_isTouchMode = true;     // Touch mode by default
    /**
     * Static, so the demo seed sequence carries on across dialogs: 1, 2, 3, then back to 1.
     */
    private static int m_seedDemo = 0;
    private static int m_maxSeedDemo = 3;
    private Spinner m_spinner;
    private View m_btNewGame;
    private View m_btBuyGame;

    public WelcomeDialog(Context context, GameCallback callback, boolean isDemo) {

        super(context);
        m_callback = callback;        
        m_isDemo = isDemo;        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        // Each showing starts in touch mode; onTrackballEvent switches it off if the player uses
        // the trackball.
        m_isTouchMode = true;
        
        String title = getContext().getString(R.string.app_name);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // The stored key is matched against the map keys, the default map against their values.
        String defaultMap = preferences.getString(MahjonggActivity.KEY_MAP, MahjonggActivity.DEFAULT_MAP);
        
        if (m_isDemo) {
            
            setContentView(R.layout.welcome_dialog_demo);
            // The demo ignores the stored map and always preselects the default one.
            defaultMap = MahjonggActivity.DEFAULT_MAP;
            title += " " + getContext().getString(R.string.welcome_demo_title);
            
        } else {
            
            setContentView(R.layout.welcome_dialog_full);            
        }
        
        m_btNewGame = this.findViewById(R.id.newGame);
        if (m_btNewGame != null) {
        
            this.m_btNewGame.setOnClickListener(this);
        }
        
        m_btBuyGame = this.findViewById(R.id.buyGame);
        if (m_btBuyGame != null) {
        
            this.m_btBuyGame.setOnClickListener(this);
        }
        
        this.setTitle(title);
        m_spinner = (Spinner) findViewById(R.id.spinnerMap);
        
        if (m_spinner != null) {

            int selectedItem = -1;
            
            // Spinner labels are the map keys, in the iteration order of m_maps.
            Object[] keysObject = MahjonggActivity.m_maps.keySet().toArray();
            String[] keys = new String[keysObject.length];

            for (int i = 0; i < keysObject.length; i++) {

                keys[i] = keysObject[i].toString();
                
                // In the demo every other label gets a suffix; onClick looks the label up
                // unchanged, so unless the suffixed text happens to be a key, that pick finds no
                // map and falls back to the default.
                if (MahjonggActivity.m_maps.get(keys[i]).compareTo(defaultMap) == 0 || keys[i].compareTo(defaultMap) == 0) {
                    
                    selectedItem = i;                                        
                    
                } else if (m_isDemo) {
                    
                    // Change main map label
                    keys[i] += " " + this.getContext().getString(R.string.welcome_demo_map);
                }
            }
            
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(),
                                android.R.layout.simple_spinner_item, keys);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_spinner.setAdapter(adapter);
            // If nothing matched, the spinner keeps its first entry.
            if (selectedItem != -1) m_spinner.setSelection(selectedItem);
        }
    }    
    
    @Override
    public void onClick(View v) {

        if (v == this.m_btNewGame) {

            String keyMap = MahjonggActivity.DEFAULT_MAP;
            
            if (m_spinner != null) {
                
                // The selected label is used as the map key for the lookup below.
                keyMap = (String) m_spinner.getSelectedItem();                
            }
            
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
            // commit writes synchronously, so the choice is stored before the game starts;
            // onCreate preselects this key next time.
            preferences.edit().putString(MahjonggActivity.KEY_MAP, keyMap).commit();

            EditText txSeed = (EditText) this.findViewById(R.id.textSeed);
            // Without a seed field the seed is "1".
            String seed = "1";
            
            if (txSeed != null) {

                seed = txSeed.getText().toString();
            }
            
            if (m_isDemo) {
                
                // The demo ignores any typed seed.
                if (m_seedDemo >= m_maxSeedDemo) m_seedDemo = 0; 
                seed = Integer.toString(++m_seedDemo);
            }

            String valMap = MahjonggActivity.m_maps.get(keyMap);
            // Outside the demo an unknown key does nothing and the dialog stays open.
            if (valMap != null) {
                
                m_callback.onNewGame(valMap, seed, m_isTouchMode);
                this.dismiss();
                
            } else if (m_isDemo) {
                
                Toast toast = Toast.makeText(this.getContext(), this.getContext().getString(R.string.toast_one_map_demo), Toast.LENGTH_LONG);
                toast.show();
                
                keyMap = MahjonggActivity.DEFAULT_MAP;
                valMap = MahjonggActivity.m_maps.get(keyMap);
                
                if (valMap == null) {
                    
                    // If the default map is not a key it is passed as the map value itself,
                    // matching how onCreate compares it against values.
                    valMap = keyMap;
                }
                
                m_callback.onNewGame(valMap, seed, m_isTouchMode);
                this.dismiss();
            }
            
        } else if (v == this.m_btBuyGame) {

            try {
                
                // Any exception while opening the store address, such as no app handling the link,
                // shows an alert instead.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MahjonggActivity.ANDROID_MARKET));
                this.getContext().startActivity(intent);
                
            } catch (Exception e) {
                
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getContext());
                alertDialog.setTitle(getContext().getString(R.string.alert_title_android_market));
                alertDialog.setMessage(getContext().getString(R.string.alert_android_market));
                alertDialog.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                       dialog.dismiss(); 
                    }
                });
                alertDialog.create().show();
            }
        }
    }
 
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        
        // The last input kind seen by the dialog decides the mode passed to onNewGame.
        m_isTouchMode = false;
        return super.onTrackballEvent(event);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
    
        m_isTouchMode = true;
        return super.onTouchEvent(motionEvent);
    }
}
