package com.selnonor.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Finds the e-mail address of the device's account.
 */
public class UserEmailFetcher {

	/**
	 * The first account name on the device that is an e-mail address, or null.
	 */
	public static String getEmail(Context context) {
		// Accounts are tried in AccountManager's order. Names that are not e-mail addresses are
		// skipped.
		for (Account account : AccountManager.get(context).getAccounts()) {
			if (Utilities.checkEmailCorrect(account.name)) {
				return account.name;
			}
		}
		return null;
	}
}
