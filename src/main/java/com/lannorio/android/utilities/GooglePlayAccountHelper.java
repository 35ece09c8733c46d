package com.lannorio.android.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

/**
 * The e-mail address of the device's Google account, used to prefill the join form.
 */
public class GooglePlayAccountHelper {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * The first Google account whose name is an e-mail address, or null when there is none or the
     * accounts may not be read.
     */
    public static String getEmail(Context context) {
        Account[] accounts;
        try {
            accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        } catch (SecurityException e) {
            e.printStackTrace();
            return null;
        }
        for (Account account : accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return null;
    }
}
