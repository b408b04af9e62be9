package com.selnonor.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudServer;
import standin.ContactsStoreProvider;

/**
 * Plays the host that starts the app: starts the server stand-in and the contacts store stand-in
 * with a few contacts, launches the manifest's launcher activity, prints the texts on screen and
 * saves a picture of the screen to target/start.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		CloudServer server = new CloudServer();
		server.start();
		Context context = RuntimeEnvironment.getApplication();
		// The provider must be registered before addData runs, because addData inserts through the
		// content resolver at this authority.
		Robolectric.setupContentProvider(ContactsStoreProvider.class, ContactsContract.AUTHORITY);
		// Both rows use contact id 1, so Ann Lee is one contact with a phone and an e-mail; the
		// last argument fills DATA2.
		ContactsStoreProvider.addData(context, 1, "Ann Lee", Phone.CONTENT_ITEM_TYPE, "555-0100", "2");
		ContactsStoreProvider.addData(context, 1, "Ann Lee", Email.CONTENT_ITEM_TYPE, "ann@example.com", "1");
		ContactsStoreProvider.addData(context, 2, "Bo Diaz", Phone.CONTENT_ITEM_TYPE, "555-0111", "1");
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives the activity through create, start and resume, so its views are laid out
		// and have a size before they are measured and drawn below.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		System.out.println("== " + launcher.getSimpleName());
		printTexts(screen);
		screen.draw(canvas);
		// Dialogs live in their own windows outside the decor view, so each one still showing is
		// printed and drawn on top separately.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				View window = dialog.getWindow().getDecorView();
				printTexts(window);
				canvas.save();
				// Centres the dialog over the screen; a 400x300 dialog on a 480x800 screen is
				// drawn at (40, 250).
				canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
				window.draw(canvas);
				canvas.restore();
			}
		}
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen saved to " + png.getAbsolutePath());
		server.stop();
	}

	/**
	 * Walks the tree depth-first and prints each non-empty TextView in layout order, skipping any
	 * view that is not visible along with all its children.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
