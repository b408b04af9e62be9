/*
 * Signs the user in against a web service and offers a forgot-password mail request, both as
 * background POSTs whose replies count as success when their first character is "1". The
 * remember-me state and the saved email and password live in LoginPrefsFile, shared with the start
 * screen's auto sign-in; on load, saved values prefill the fields. On success the screen either
 * opens MainScreen directly, when started with a true mainlogin extra, or returns RESULT_OK with a
 * login extra to its caller. Both tasks map caught exceptions to StatusCode codes and show
 * matching alerts in onPostExecute.
 */
package com.selnonor.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A login screen that offers login via email/password.
 *
 */
public class Login extends Activity{
	private final String LOG_TAG = Login.class.getSimpleName();
	public Button login_button;
	public EditText  un, pw;
	public TextView forgotPass;
	private Intent data;
	private Dialog forgotPassDialog;
	private SharedPreferences prefs;
	public static final String PREFS_NAME = "LoginPrefsFile";
	private CheckBox rememberChkBox;
	private Bundle extra;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		forgotPass = (TextView) findViewById(R.id.forgotPass);
		un = (EditText) findViewById(R.id.et_un);
		pw = (EditText) findViewById(R.id.et_pw);
		login_button = (Button) findViewById(R.id.btn_login);
		// Created once and reused for every forgot-password click.
		forgotPassDialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
		rememberChkBox = (CheckBox) findViewById(R.id.remember_checkbox);
		prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// With no stored value remember-me counts as on, so a first launch shows the box ticked.
		boolean rememberMe = prefs.getBoolean("rememberMe", true); // check for rememberCheckBox is checked or not
		extra = getIntent().getExtras();
		
		if(rememberMe){
			String login = prefs.getString("login", null);
			String upass = prefs.getString("password",null);
			// Fields are prefilled only when both values are stored; removeLoginDetails drops the
			// password, which stops the prefill.
			if(login!=null && upass!=null){
				un.setText(login);
				// Selecting one character and then collapsing the selection leaves the cursor at
				// position 0 of the filled email.
				un.setSelection(1);
				un.extendSelection(0);
				un.setSelection(0);
				pw.setText(upass);
			}
			rememberChkBox.setChecked(true);
		}
		
		rememberChkBox.setOnClickListener(new View.OnClickListener() { // on click listener to implement remember me feature
			@Override
			public void onClick(View v) {
				final boolean isChecked = rememberChkBox.isChecked(); // get checkbox state
				// The stored rememberMe flag follows the box as soon as it is clicked, not only
				// when logging in.
				if(isChecked){
					saveLoginDetails();
				}else{
					removeLoginDetails();
				}
			}
		});

		login_button.setOnClickListener(new View.OnClickListener() { //onclick listener for login
			@Override
			public void onClick(View v) {
				try{
					if(Utilities.isNetworkAvailable(Login.this)){  // check for network availability
						// Checks run in order and stop at the first failure, so only one field
						// error is shown per click.
						if(un.getText().toString().equalsIgnoreCase("")){
							un.setError("Please enter Email ID");
						}else if(!Utilities.checkEmailCorrect(un.getText().toString())){
							un.setError("Please check your Email Address");
						} else if(pw.getText().toString().equalsIgnoreCase("")){
							pw.setError("Please Enter Password");
						}else{
							prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
							prefs.getBoolean("rememberMe", false);
							SharedPreferences.Editor prefEditor = prefs.edit();
							// The email is saved trimmed and lowercased on every attempt, matching
							// what LoginAsyncTask sends; the password is stored only while
							// remember me is ticked.
							prefEditor.putString("login",un.getText().toString().trim().toLowerCase()); // save email id
							if(rememberChkBox.isChecked()){
								prefEditor.putString("password", pw.getText().toString()); // save password only when remember me is checked
							}
							prefEditor.commit();

							// Starts only after the fields pass validation and the values are
							// committed.
							new LoginAsyncTask().execute(); // check the credentials on server side

						}
					}
					else{
						ShowDialog.customWiFiErrorDialog(Login.this);
					}
				}catch(Exception e){
				}
			}
		});

		forgotPass.setOnClickListener(new View.OnClickListener() { // forgot Password button on click listener

			@Override
			public void onClick(View v) {

				// Setting the layout on each click inflates fresh views, so every opening starts
				// with a new email field.
				forgotPassDialog.setContentView(R.layout.dialog);
				forgotPassDialog.setCancelable(true);
				forgotPassDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

				Button submit = (Button) forgotPassDialog.findViewById(R.id.forgotSubmit);

				submit.setClickable(true); 
				submit.setOnClickListener(new View.OnClickListener() {


					@Override
					public void onClick(View arg0) {
						// The task looks up the dialog's email field when it is constructed, here
						// while the dialog's current layout is in place.
						new EmailAsyncTask().execute();
						forgotPassDialog.dismiss();
					}
				});

				forgotPassDialog.show();
			}
		});

	}

	/**
	 * Turns the rememberMe preference on; the entered details are only written when one of them is null.
	 */
	private void saveLoginDetails() {
		prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor prefEditor = prefs.edit();
		// rememberMe is committed whatever the fields contain.
		prefEditor.putBoolean("rememberMe", true);
		if(un.getText().toString() ==null || pw.getText().toString() ==null){    
			prefEditor.putString("login",un.getText().toString());
			prefEditor.putString("password", pw.getText().toString());
		}
		prefEditor.commit();
	}

	/**
	 * Setting rememberMe preference to false and removing the saved password
	 */
	private void removeLoginDetails() {
		prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putBoolean("rememberMe", false);
		// Only the password is removed; the saved email stays in the preferences.
		prefEditor.remove("password");
		prefEditor.commit();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		  // Back finishes without calling setResult, so the caller receives RESULT_CANCELED and
		  // stays on its own screen.
		  if (keyCode == KeyEvent.KEYCODE_BACK){
		    data = new Intent();
		    finish();
		    return true;
		  }
		  return super.onKeyDown(keyCode,  event);
		}

	/**
	 * Sends the forgot-password request to the web server as a POST request using httpClient.
	 * 
	 */
	private class EmailAsyncTask extends AsyncTask<Void, Void, Void> { // sends the forgot-password mail request
		
		private boolean checkOmniError = false;
		private String errorType = " ";
		private String errorMessage = "";
		private String errorCode = "SUCESS";
		private String res;
		private String serverMessage; 
		private String response = null;
		/**
		 * Resolved when the task object is created, from the forgot-password dialog's current
		 * layout.
		 */
		final EditText email = (EditText) forgotPassDialog.findViewById(R.id.forgotEmail);

		
		@Override
		protected Void doInBackground(Void... arg0) {

			ArrayList<NameValuePair> postParameters = new ArrayList(); // creating POST request
			postParameters.add(new BasicNameValuePair("email",email.getText().toString()));

			try {
				response = CustomHttpClient.executeHttpPost("https://cloud-two.example/mail.php", postParameters); // executing POST request and getting response
				res = response.toString();
				// Keeps only the first character; an empty reply throws here and is swallowed by
				// the last catch, leaving res null.
				res = res.substring(0, 1);
			} catch (SocketTimeoutException e) {
				errorCode = StatusCode.Codes.SOCKET_TIMEOUT_EXCEPTION;
				errorType = "SOCKET_TIMEOUT_EXCEPTION";
			} catch (IOException ioe) {
				errorCode = StatusCode.Codes.IO_EXCEPTION;
				errorType = "IO_EXCEPTION";
			} catch (ServerException se) {
				errorCode = StatusCode.Codes.SERVER_EXCEPTION;
				serverMessage = se.getMessage();
				errorType = "SERVER_EXCEPTION";
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Closes the sending-mail dialog from onPreExecute before reporting the outcome.
			ShowDialog.removeLoadingDialog();

			if (errorCode.equalsIgnoreCase(StatusCode.Codes.SOCKET_TIMEOUT_EXCEPTION)) {
				errorMessage = StatusCode.Msg.SOCKET_IO_EXCEPTION;
				ShowDialog.showAlertDialog(Login.this, StatusCode.Msg.SOCKET_IO_EXCEPTION);
			} else if (errorCode.equalsIgnoreCase(StatusCode.Codes.JSON_EXCEPTION)) {
				errorMessage = StatusCode.Msg.GENERAL_EXCEPTION;
				ShowDialog.showAlertDialog(Login.this, StatusCode.Msg.GENERAL_EXCEPTION);
			} else if (errorCode.equalsIgnoreCase(StatusCode.Codes.IO_EXCEPTION)) {
				errorMessage = StatusCode.Msg.GENERAL_EXCEPTION;
				ShowDialog.showAlertDialog(Login.this, StatusCode.Msg.GENERAL_EXCEPTION);
			} else if (errorCode.equalsIgnoreCase(StatusCode.Codes.EXCEPTION)) {
				errorMessage = StatusCode.Msg.GENERAL_EXCEPTION;
				ShowDialog.showAlertDialog(Login.this, StatusCode.Msg.GENERAL_EXCEPTION);
			}else if ("1".equals(res)) {
				Toast.makeText(Login.this, "Mail sent successfully.", Toast.LENGTH_SHORT).show();
			} else {
				// Also reached on a server exception or a swallowed error, since neither has its
				// own branch; with res null the failure toast is shown.
				Toast.makeText(Login.this, "Mail could not be sent, Please try again later.", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			try{
				ShowDialog.showLoadingDialog(Login.this, "Sending Mail...");
			}catch(Exception e){
			}
		}
	}

	/**
	 * Sends the entered credentials to the web server as a POST request using httpClient.
	 * 
	 */
	private class LoginAsyncTask extends AsyncTask<Void, Void, Void> { // checks the credentials on server side
		
		private boolean checkOmniError = false;
		private String errorType = " ";
		private String errorMessage = "";
		private String errorCode = "SUCESS";
		String res;
		private String serverMessage; 
		
		@Override
		protected Void doInBackground(Void... arg0) {

			ArrayList<NameValuePair> postParameters = new ArrayList(); // creating POST request
			postParameters.add(new BasicNameValuePair("username",un.getText().toString().trim().toLowerCase()));
			postParameters.add(new BasicNameValuePair("password",pw.getText().toString()));
			// Also stores the normalized email under the username key, separate from the login key
			// that the start screen's auto sign-in reads.
			prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			final SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putString("username",un.getText().toString().trim().toLowerCase());
			prefEditor.commit();
			String response = null;

			try {
				response = CustomHttpClient.executeHttpPost("https://cloud-two.example/login.php", postParameters); // executing POST request and getting response
				res = response.toString();
				// E.g. a reply beginning with 1 leaves res as "1", the success value checked in
				// onPostExecute.
				res = res.substring(0, 1);
			} catch (SocketTimeoutException e) {
				errorCode = StatusCode.Codes.SOCKET_TIMEOUT_EXCEPTION;
				errorType = "SOCKET_TIMEOUT_EXCEPTION";
			} catch (IOException ioe) {
				errorCode = StatusCode.Codes.IO_EXCEPTION;
				errorType = "IO_EXCEPTION";
			} catch (ServerException se) {
				errorCode = StatusCode.Codes.SERVER_EXCEPTION;
				serverMessage = se.getMessage();
				errorType = "SERVER_EXCEPTION";
			}  catch (Exception e) {
				// Any other failure, including an empty reply that makes substring throw, maps to
				// the general error alert.
				errorCode = StatusCode.Codes.EXCEPTION;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			ShowDialog.removeLoadingDialog();

			if (errorCode.equalsIgnoreCase(StatusCode.Codes.SOCKET_TIMEOUT_EXCEPTION)) {
				errorMessage = StatusCode.Msg.SOCKET_IO_EXCEPTION;
				ShowDialog.showAlertDialog(Login.this, StatusCode.Msg.SOCKET_IO_EXCEPTION);
			} else if (errorCode.equalsIgnoreCase(StatusCode.Codes.JSON_EXCEPTION)) {
				errorMessage = StatusCode.Msg.GENERAL_EXCEPTION;
				ShowDialog.showAlertDialog(Login.this, StatusCode.Msg.GENERAL_EXCEPTION);
			} else if (errorCode.equalsIgnoreCase(StatusCode.Codes.IO_EXCEPTION)) {
				errorMessage = StatusCode.Msg.GENERAL_EXCEPTION;
				ShowDialog.showAlertDialog(Login.this, StatusCode.Msg.GENERAL_EXCEPTION);
			} else if (errorCode.equalsIgnoreCase(StatusCode.Codes.EXCEPTION)) {
				errorMessage = StatusCode.Msg.GENERAL_EXCEPTION;
				ShowDialog.showAlertDialog(Login.this, StatusCode.Msg.GENERAL_EXCEPTION);
			} else if (errorCode.equalsIgnoreCase(StatusCode.Codes.SERVER_EXCEPTION)) {
				// Unlike the other branches, the alert text is the server exception's own message.
				errorMessage = serverMessage;
				ShowDialog.showAlertDialog(Login.this, serverMessage);
			}else {
				boolean fromMainScreen = false;
				if("1".equals(res)){
					if(extra!=null){ // caller may ask to go straight to the main screen
						fromMainScreen = extra.getBoolean("mainlogin");
					}
					if(fromMainScreen){
						Intent myIntent = new Intent(getApplicationContext(),  MainScreen.class);
						// With CLEAR_TOP, if MainScreen is already in the task the activities
						// above it are closed rather than a second copy being stacked on top.
						myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(myIntent);
						finish();
					}else{
						data = new Intent();
						// The login extra is what Contacts.onActivityResult checks before opening
						// MainScreen.
						data.putExtra("login", "true");
						setResult(RESULT_OK, data);
						finish();

					}
				}
				else {
					Toast.makeText(Login.this, "Sorry!! Incorrect Username or Password", Toast.LENGTH_SHORT).show();
					// Clearing both fields forces a fresh entry; the saved preferences are not
					// changed here.
					un.setText("");
					pw.setText("");
				}
			}
		}

		@Override
		protected void onPreExecute() {
			try{
				// Failures while showing the loading dialog are ignored so the login request still
				// runs.
				ShowDialog.showLoadingDialog(Login.this, "Login in progress...");
			}catch(Exception e){
			}
		}
	}
}
