package com.selnonor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	@Test
	public void licenceIsShownUntilAcceptedAndDeclineCloses() {
		Contacts first = Robolectric.setupActivity(Contacts.class);
		Dialog eula = ShadowDialog.getLatestDialog();
		assertTrue(eula.isShowing());
		assertEquals("Cloud v1.0", ((TextView) eula.findViewById(R.id.eula_title)).getText().toString());
		eula.findViewById(R.id.eula_dialog_ok).performClick();
		assertFalse(eula.isShowing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(first).getBoolean("eula_1", false));

		ShadowDialog.reset();
		Robolectric.setupActivity(Contacts.class);
		assertEquals(null, ShadowDialog.getLatestDialog());

		PreferenceManager.getDefaultSharedPreferences(first).edit().clear().commit();
		ActivityController<Contacts> declined = Robolectric.buildActivity(Contacts.class).setup();
		ShadowDialog.getLatestDialog().findViewById(R.id.eula_dialog_cancel).performClick();
		assertTrue(declined.get().isFinishing());
	}
}
