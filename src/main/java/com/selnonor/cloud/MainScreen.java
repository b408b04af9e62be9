package com.selnonor.cloud;

import android.app.Activity;
import android.os.Bundle;

/**
 * The screen of a signed-in user.
 */
public class MainScreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainscreen);
	}
}
