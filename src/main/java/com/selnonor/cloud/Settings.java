/*
 * Shows a settings screen whose rows toggle auto sign-in, ask the caller to create an account or
 * sign out, open the privacy policy in a browser, or show an about dialog. The data field carries
 * the result for the caller. Each exit path sets it before calling finish. The overridden finish
 * stores the checkbox state under "auto_signin" in the "LoginPrefsFile" preferences and returns
 * data with RESULT_OK. The checkbox itself is only read from preferences in onCreate and written
 * back on finish.
 */
package com.selnonor.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Settings extends Activity {
	private Intent data;
	public static final String PREFS_NAME = "LoginPrefsFile";
	private SharedPreferences prefs;
	private CheckBox auto_signin_checkbox;
	private RelativeLayout settings_auto_signin;
	private LinearLayout settings_create_account,settings_sign_out,settings_privacyPolicy,settings_about;
	private Dialog about_Dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		// The about dialog is built once here and its content is filled on each click of the about
		// row.
		about_Dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		settings_auto_signin = (RelativeLayout) findViewById(R.id.settings_auto_signin);
		auto_signin_checkbox = (CheckBox) findViewById(R.id.auto_signin_checkbox);
		settings_create_account = (LinearLayout) findViewById(R.id.settings_create_account);
		settings_sign_out = (LinearLayout) findViewById(R.id.settings_sign_out);
		settings_privacyPolicy= (LinearLayout) findViewById(R.id.settings_privacyPolicy);
		settings_about= (LinearLayout) findViewById(R.id.settings_about);
		
		prefs = getApplicationContext().getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// Defaults to false when the key has never been written.
		boolean auto_signin = prefs.getBoolean("auto_signin", false);
		if(auto_signin)
			auto_signin_checkbox.setChecked(true);
		else
			auto_signin_checkbox.setChecked(false);
		settings_auto_signin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The row only flips the checkbox when it reports a pressed state, so a checked
				// box becomes unchecked and the reverse.
				if(settings_auto_signin.isPressed()) {
					if(auto_signin_checkbox.isChecked()) {
						auto_signin_checkbox.setChecked(false);
						
					}
					else {
						auto_signin_checkbox.setChecked(true);
					}
				}
				
			}
		});
		
		settings_create_account.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				data = new Intent();
				// Put as a boolean, so the caller reads it as a boolean extra, unlike the string
				// "true" Register returns.
				data.putExtra("register", true);
				finish();
				
			}
		});
		
		settings_sign_out.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				data = new Intent();
				data.putExtra("signout", true);
				finish();
				
			}
		});

		
		
		settings_privacyPolicy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = "http://cloud-backup.example/privacypolicy.htm";
				// Reuses the data field for the browser intent. A later back press replaces it
				// with an empty intent before finish runs.
				data = new Intent(Intent.ACTION_VIEW);
				data.setData(Uri.parse(url));
				startActivity(data);
				
			}
		});
		
		
		settings_about.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sets the layout again on each click, so the text and cancel listener below are
				// bound to freshly inflated views.
				about_Dialog.setContentView(R.layout.about_dialog);
				about_Dialog.setCancelable(true);
				about_Dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				TextView aboutText= (TextView) about_Dialog.findViewById(R.id.about_text);
				String message = getResources().getString(R.string.about);
			    aboutText.setText(message);
			    Button about_cancel = (Button) about_Dialog.findViewById(R.id.about_Cancel);
			    about_cancel.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						about_Dialog.dismiss();
						
					}
				});
				about_Dialog.show();
				
			}
		});
		
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A fresh, empty intent drops any extras left from an earlier click, so back returns
			// RESULT_OK with no extras.
			data= new Intent();
			finish();
				
				return true;
			}
			return super.onKeyDown(keyCode, event);
	}
	
	
	
	/**
	 * Every exit runs through here. setResult must come before super.finish for the caller to
	 * receive data.
	 */
	public void finish() {
		prefs.edit().putBoolean("auto_signin", auto_signin_checkbox.isChecked()).commit(); // keep the setting on every way out
		setResult(RESULT_OK, data);
		super.finish();
	}

}
