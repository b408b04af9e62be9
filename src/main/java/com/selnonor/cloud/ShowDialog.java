/*
 * Builds and shows Android dialogs from static helpers: a loading dialog with a spinner and text,
 * a horizontal progress dialog, a one-button alert and a Wi-Fi error dialog. The loading and
 * progress dialogs are kept in static fields so that the matching remove method can dismiss them
 * later. Both share the single isActive flag, which each show sets and each remove clears.
 * Progress moves forward when messages are sent to progressHandler after showProgressDialog has
 * created the dialog. The alert and the Wi-Fi dialog finish the hosting Activity through their
 * buttons, and the Wi-Fi dialog also does so on the back key.
 */
package com.selnonor.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ShowDialog {
  private static final String TAG = ShowDialog.class.getSimpleName();

  /**
   * Holds the last loading dialog created; each showLoadingDialog call replaces it, so
   * removeLoadingDialog reaches only the newest one.
   */
  private static Dialog mDialog = null;
  private static Dialog alert_Dialog;
  /**
   * Shared by the loading and progress dialogs, so dismissing either one clears it even while the
   * other is still showing.
   */
  public static boolean isActive = false;

  private static ProgressDialog pDialog = null;

  /**
   * Each message, whatever its content, advances the progress dialog by increment, so messages
   * must arrive only after showProgressDialog has created that dialog.
   */
  public static Handler progressHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      pDialog.incrementProgressBy(increment);

    }

  };

  static int increment, maxContacts;

  /**
   * Show the custom Loading Dialog with some text.
   * 
   * @param context Context
   * @param message Text
   */
  public static void showLoadingDialog(Context context, String message) {

    // Exceptions are swallowed; if show throws, the dialog does not appear and isActive is left as
    // it was.
    try {

      mDialog = new Dialog(context);
      mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

      // The caller's message is used only when this string resource is non-empty; otherwise the
      // resource value itself is passed to the content view.
      String errorMsg = context.getString(R.string.error_message);

      if (errorMsg == null || errorMsg.equals("")) {
        mDialog.setContentView(getContentView(context, errorMsg));
      }

      else {
        mDialog.setContentView(getContentView(context, message));
      }

      mDialog.setTitle(null);
      // Not cancelable, so the back key cannot close it and only removeLoadingDialog dismisses it.
      mDialog.setCancelable(false);

      mDialog.show();
      isActive = true;
      // Returning true for the search key consumes it; every other key gets default handling.
      mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          // Consume the search key
          boolean result = false;
          if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            result = true;
          }
          return result;
        }
      });

    } catch (Exception e) {
    }
  }

  /**
   * Show the progress dialog Loading Dialog with some text.
   * 
   * @param context Context
   * @param message Text
   * @param noOfContacts number of contacts
   */
  public static void showProgressDialog(Context context, String message, int noOfContacts) {
    try {

      pDialog = new ProgressDialog(context);
      pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      // Blurs whatever is behind the dialog window.
      pDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
          WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

      // Step added per handler message; with a max of 50, fifty messages fill the bar.
      increment = 1;
      pDialog.setTitle(null);

      pDialog.setCancelable(false);
      pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

      pDialog.setProgress(0);

      // Eight radii give an x and y pair for each of the four corners, all 5; the null inner shape
      // makes the bar solid.
      float[] roundedCorners = new float[] {5, 5, 5, 5, 5, 5, 5, 5};
      ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));
      String MyColor = "#33B5E5";
      pgDrawable.getPaint().setColor(Color.parseColor(MyColor));
      // Clipping horizontally from the left shows a share of the bar matching the progress level,
      // so it fills left to right.
      ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
      pDialog.setProgressDrawable(progress);

      // Set the max value
      pDialog.setMax(maxContacts);
      pDialog.show();
      isActive = true;

      pDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          boolean result = false;
          if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            result = true;
          }
          return result;
        }
      });
    } catch (Exception e) {
    }
  }


  /**
   * Remove the progress Dialog if it is showing.
   */
  public static void removeProgressDialog() {
    try {
      // The null check covers calls made before any progress dialog was shown.
      if (pDialog != null) {
        if (pDialog.isShowing()) {
          pDialog.dismiss();
          isActive = false;
        }
      }
    } catch (Exception e) {
    }
  }


  /**
   * Remove the Loading Dialog if it is showing.
   */
  public static void removeLoadingDialog() {
    try {
      if (mDialog != null) {
        if (mDialog.isShowing()) {
          mDialog.dismiss();
          isActive = false;
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Return current Loading Dialog status
   * 
   * @return true - active false - not active
   */
  public static boolean isLoadingDialogActive() {
    // Reflects the progress dialog as well, since both dialogs share this flag.
    return isActive;
  }

  /**
   * Create Loading Dialog content view.
   * 
   * @param context Context
   * @param text Text
   * @return LinearLayout
   */
  private static LinearLayout getContentView(Context context, String text) {
    // Set layout params for Most inner layout.
    LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    mainLayoutParams.gravity = Gravity.CENTER;
    mainLayoutParams.setMargins(5, 5, 5, 0);

    LinearLayout cell = new LinearLayout(context);
    cell.setLayoutParams(mainLayoutParams);
    cell.setOrientation(LinearLayout.VERTICAL);

    // The spinner is added first, and the vertical layout places the text below it.
    ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
    cell.addView(bar, mainLayoutParams);

    if (text != null) {
      TextView textView = new TextView(context);
      textView.setText(text);
      textView.setGravity(Gravity.CENTER);
      textView.setPadding(5, 5, 5, 5);

      // A height of -1 is MATCH_PARENT.
      LinearLayout.LayoutParams temp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, -1);

      temp.setMargins(2, 2, 2, 2);
      cell.addView(textView, temp);
    }
    return cell;
  }

  /**
   * Create the alert dialog with some text.
   * 
   * @param context Context
   * @param msg Text
   */
  public static void showAlertDialog(final Context context, String msg) {

    try {

      // Only an Activity can be finished by the Ok button, so for any other context nothing is
      // shown.
      if(context instanceof Activity){
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setPadding(5, 5, 5, 5);

        String errorMsg = context.getString(R.string.error_message);

        // Falls back to the error_message resource when no message is given.
        if(msg != null){
          tv.setText(msg);
        } else {
          tv.setText(errorMsg);
        }
        tv.setTextSize(17);
        tv.setTextColor(Color.WHITE);

        final AlertDialog mAlertDialogs = new AlertDialog.Builder(context).setCancelable(false)
            .setView(tv).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
              // Finishing the Activity closes its screen along with the dialog.
              public void onClick(DialogInterface dialog, int whichButton) {
                ((Activity) context).finish();
              }
            }).create();

        mAlertDialogs.show();       
      }     

    } catch (Exception e) {
    }
  }


  static AlertDialog mAlertDialog = null;

  //displays the dialog when no wifi connection is available

  static Dialog wifi_error_dialog;
  public static void customWiFiErrorDialog(final Context context) {

    // A translucent, title-less theme lets the custom layout supply the whole look.
    wifi_error_dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

    // Requires an Activity context; the cast throws otherwise, and nothing here catches it.
    Activity activity = (Activity) context;
    // Building and showing inside runOnUiThread lets callers on background threads use this
    // method.
    activity.runOnUiThread(new Runnable() {

      public void run() {
        String no_wifi = context.getString(R.string.no_wifi);
        wifi_error_dialog.setContentView(R.layout.wifierror_dialog);

        wifi_error_dialog.setCancelable(true);
        wifi_error_dialog.getWindow()
        .setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
            WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Falls back to wifi_error_message if no_wifi resolves to null.
        if (no_wifi == null) {
          no_wifi = context.getString(R.string.wifi_error_message);
        }

        TextView wifierror_dialog_text =
            (TextView) wifi_error_dialog.findViewById(R.id.wifierror_dialog_text);
        wifierror_dialog_text.setText(no_wifi);

        Button wifierror_dialog_ok = (Button) wifi_error_dialog.findViewById(R.id.wifierror_dialog_ok);
        wifierror_dialog_ok.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // Opens the system wireless settings, then closes this dialog and the Activity, so the
            // user returns to a fresh start.
            context.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
            wifi_error_dialog.dismiss();
            ((Activity) context).finish();
          }
        });

        Button wifierror_dialog_cancel =
            (Button) wifi_error_dialog.findViewById(R.id.wifierror_dialog_cancel);
        wifierror_dialog_cancel.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            wifi_error_dialog.dismiss();
            ((Activity) context).finish();
          }
        });

        wifi_error_dialog.show();
        // The back key dismisses the dialog and finishes the Activity; returning true stops the
        // default cancel from running as well.
        wifi_error_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
          @Override
          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean result = false;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
              wifi_error_dialog.dismiss();
              ((Activity) context).finish();
              result = true;
            }
            return result;
          }
        });
      }
    });
  }
}
