/*
 * Runs the account sign-up screen: it reads an email and a password typed twice, checks them on
 * the main thread, then posts them from a background task and routes the user by the reply. The
 * views found in onCreate are read again by RegisterAsyncTask, so the task must only be started
 * from the click handler after binding. The "mainregister" extra decides both whether onCreate
 * prefills the email and where a successful sign-up goes next. The task's catch blocks set
 * errorCode and errorType, and onPostExecute reads them.
 */
package com.selnonor.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Register extends Activity {
	public static final String PREFS_NAME = "LoginPrefsFile";
	private SharedPreferences prefs;
	EditText n_un, n_pw,r_n_pw;
	Button register_button;
	private Intent data;
	private Bundle extra;

	private final String LOG_TAG = Register.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		n_un = (EditText) findViewById(R.id.n_et_un);
		n_pw = (EditText) findViewById(R.id.n_et_pw);
		r_n_pw= (EditText) findViewById(R.id.re_n_et_pw);
		register_button = (Button) findViewById(R.id.btn_register);
		// Null when the launching intent carried no extras, which is why each read of
		// "mainregister" below is guarded.
		extra = getIntent().getExtras();
	    try {
	    	
	    	boolean fromMainScreen = false;
	    	if(extra!=null)
	        fromMainScreen = extra.getBoolean("mainregister");
	    	if(!fromMainScreen){
	    		// Only when opened from elsewhere than the main screen is the email field
	    		// prefilled from the device account, and the "register" flag reset.
	    		String emailID = new UserEmailFetcher().getEmail(getApplicationContext());
	    		n_un.setText(emailID);
			    // These three calls end with the cursor at the start of the prefilled text. An
			    // empty email makes setSelection(1) throw. The catch below swallows that, which
			    // also skips the preference write.
			    n_un.setSelection(1);
			    n_un.extendSelection(0);
			    n_un.setSelection(0);
			    prefs = getApplicationContext().getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
				Editor prefEditor = prefs.edit();
				prefEditor.putBoolean("register", false);
				prefEditor.commit();
	    	}
	    }catch(Exception e)
	    {
	    	//do nothing
	    }

		register_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Network is checked before any field, so offline users only see the Wi-Fi dialog.
				// Each check after that stops at its first failure, in this order: empty email,
				// bad email format, empty password, empty repeat, mismatch.
				if(Utilities.isNetworkAvailable(Register.this)) {
					
					if(n_un.getText().toString().equalsIgnoreCase("")){
						n_un.setError("Please enter E-mail ID");
					}
					else if(!Utilities.checkEmailCorrect(n_un.getText().toString())){
						n_un.setError("Please check your Email Address");	
					}
					else if(n_pw.getText().toString().equalsIgnoreCase("")){
						n_pw.setError("Please Enter Password");
					}
					else if(r_n_pw.getText().toString().equalsIgnoreCase("")){
						r_n_pw.setError("Please Re-Enter your Password");
					}
					else if(!n_pw.getText().toString().equals(r_n_pw.getText().toString())){
						Toast.makeText(Register.this,"Password mismatch!",Toast.LENGTH_SHORT).show();
					}
					else{
						new RegisterAsyncTask().execute();
					}
				}
				else {
					ShowDialog.customWiFiErrorDialog(Register.this);
				}
				

			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {      



		// Back is consumed here and the screen closes without setting a result. Returning true
		// stops the default back handling from also running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			data = new Intent();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Runs in three steps: a loading dialog before the request, a POST and a preference write on
	 * the worker thread, then dialog removal and branching on the main thread.
	 */
	private class RegisterAsyncTask extends AsyncTask<Void, Void, Void> {
		private String res;
		private String serverMessage;
		private boolean checkOmniError = false;
		private String errorType = " ";
		private String errorMessage = "";
		/**
		 * Stays at this value when no catch block runs. onPostExecute compares it against the
		 * StatusCode codes, so an unchanged value falls through to the final else that reads res.
		 */
		private String errorCode = "SUCESS";

		protected void onPreExecute() {
			try {
				ShowDialog.showLoadingDialog(Register.this,"Registering your Account...");
			} catch (Exception e) {
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("username", n_un.getText().toString().trim().toLowerCase()));
			postParameters.add(new BasicNameValuePair("password", n_pw.getText().toString()));
			try {
				res = CustomHttpClient.executeHttpPost("https://cloud-backup.example/userlogin.php", postParameters).toString();
				// These credentials are written once the request returns. A "0" reply later clears
				// the three strings again in onPostExecute.
				prefs = getApplicationContext().getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
				Editor prefEditor = prefs.edit();
				prefEditor.putString("username", n_un.getText().toString().trim().toLowerCase());
				prefEditor.putString("login", n_un.getText().toString().trim().toLowerCase());
				prefEditor.putString("password", n_pw.getText().toString());
				prefEditor.putBoolean("rememberMe", true);
				prefEditor.commit();
				Log.e("Response", res);
				// Only the first character of the reply is kept. A reply of "0…" is read as
				// username taken, and any other first character as success.
				res= res.substring(0, 1);
				Log.e("Response", res);

			} catch (SocketTimeoutException e) {
				errorCode = StatusCode.Codes.SOCKET_TIMEOUT_EXCEPTION;
				errorType = "SOCKET_TIMEOUT_EXCEPTION";
			} catch (IOException e) {
				errorCode = StatusCode.Codes.IO_EXCEPTION;
				errorType = "IO_EXCEPTION";

			} catch (ServerException e) {
				errorCode = StatusCode.Codes.SERVER_EXCEPTION;
				serverMessage = e.getMessage();
				errorType = "SERVER_EXCEPTION";
			}
			catch (final Exception e) {
				errorCode = StatusCode.Codes.EXCEPTION;
				// Views can only be touched on the UI thread, so the exception text is posted
				// there to show in the email field.
				runOnUiThread(new Runnable() {
					public void run() {
						n_un.setText(e.toString());
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The loading dialog is removed before any alert, so the two never overlap.
			ShowDialog.removeLoadingDialog();
			if (errorCode.equalsIgnoreCase(StatusCode.Codes.SOCKET_TIMEOUT_EXCEPTION)) {
				errorMessage = StatusCode.Msg.SOCKET_IO_EXCEPTION;
				ShowDialog.showAlertDialog(Register.this,
						StatusCode.Msg.SOCKET_IO_EXCEPTION);
			} else if (errorCode.equalsIgnoreCase(StatusCode.Codes.JSON_EXCEPTION)) {
				errorMessage = StatusCode.Msg.GENERAL_EXCEPTION;
				ShowDialog.showAlertDialog(Register.this,
						StatusCode.Msg.GENERAL_EXCEPTION);

			} else if (errorCode.equalsIgnoreCase(StatusCode.Codes.IO_EXCEPTION)) {
				errorMessage = StatusCode.Msg.GENERAL_EXCEPTION;
				ShowDialog.showAlertDialog(Register.this,
						StatusCode.Msg.GENERAL_EXCEPTION);

			} else if (errorCode.equalsIgnoreCase(StatusCode.Codes.EXCEPTION)) {
				errorMessage = StatusCode.Msg.GENERAL_EXCEPTION;
				ShowDialog.showAlertDialog(Register.this,
						StatusCode.Msg.GENERAL_EXCEPTION);

			} else if (errorCode.equalsIgnoreCase(StatusCode.Codes.SERVER_EXCEPTION)) {
				errorMessage = serverMessage;
				// Shows the message carried by the ServerException rather than a fixed StatusCode
				// text.
				ShowDialog.showAlertDialog(Register.this, serverMessage);
			}
			else {
				if (res.equals("0")) {
					Toast.makeText(Register.this,"Username already in use",Toast.LENGTH_SHORT).show();
					n_un.setText("");
					n_pw.setText("");
					r_n_pw.setText("");
					prefs = getApplicationContext().getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
					Editor prefEditor = prefs.edit();
					// Putting null for a key in SharedPreferences removes it, so the stored
					// username, login and password no longer exist.
					prefEditor.putString("username", null);
					prefEditor.putString("login", null);
					prefEditor.putString("password", null);
					prefEditor.commit();

				}
				else {
					
					boolean fromMainScreen = false;
			    	if(extra!=null)
			        fromMainScreen = extra.getBoolean("mainregister");
			    	// From the main screen, success opens MainScreen and closes this screen.
			    	// Otherwise the caller gets RESULT_OK with "register" set to the string
			    	// "true".
			    	if(fromMainScreen){
			    		Intent myIntent = new Intent(getApplicationContext(),MainScreen.class);
						startActivity(myIntent);
						finish();	
			    	}
			    	else{
			    		data = new Intent();
						data.putExtra("register", "true");
						setResult(RESULT_OK, data);
						finish();
			    	}
					


				}
			}
		}
	}


}
