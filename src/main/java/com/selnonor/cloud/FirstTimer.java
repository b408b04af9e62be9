/*
 * Shows a one-time help dialog whose text comes from a string resource: show() checks the
 * helpShown flag in LoginPrefsFile and builds the dialog only when it is unset. The flag is
 * written only when the user ticks the checkbox before pressing OK, so closing it any other way
 * lets it appear again on the next show() call.
 */
package com.selnonor.cloud;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * This class is used to display firstTimer Dialog
 */
public class FirstTimer {
	private Context context;
	private Dialog firstTimer;
	private SharedPreferences prefs;
	public static final String PREFS_NAME = "LoginPrefsFile";

	public FirstTimer(Context context){
		this.context = context;
	}

	public void show(){
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The dialog object is created on every call, even when the flag means it will not be
		// shown.
		firstTimer = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		final boolean hasBeenShown = prefs.getBoolean("helpShown", false);
		if(hasBeenShown == false){
			String message = context.getString(R.string.firsttimer);
			Typeface tf =  Typeface.createFromAsset(context.getAssets(), "fonts/Roboto.ttf");
			firstTimer.setContentView(R.layout.first_timers);
			firstTimer.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			final CheckBox firstTimerCheckbox = (CheckBox) firstTimer.findViewById(R.id.first_timer_checkbox);
			TextView first_timer_text = (TextView) firstTimer.findViewById(R.id.first_timer_text);
			first_timer_text.setText(message);
			first_timer_text.setTypeface(tf);

			Button first_timer_ok = (Button) firstTimer.findViewById(R.id.first_timer_dialog_ok);
			first_timer_ok.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An unchecked OK just closes the dialog, leaving helpShown false.
					if(firstTimerCheckbox.isChecked()){
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("helpShown", true);
						editor.commit();
					}
					firstTimer.dismiss();
				}
			});
			// Cancelable, so back dismisses it without touching the flag.
			firstTimer.setCancelable(true);
			firstTimer.show();
		}
	}
}
