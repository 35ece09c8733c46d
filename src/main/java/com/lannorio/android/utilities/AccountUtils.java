/*
 * Wraps the platform AccountManager for accounts of Constants.ACCOUNT_TYPE, finding accounts by
 * name and reading passwords and cached auth tokens. getAccount() ties the current account to the
 * username saved in default shared preferences. The String overloads first resolve an account by
 * name and then act on it. Lookups return null and reads return an empty string when nothing
 * matches.
 */
package com.lannorio.android.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.contants.Constants;

public class AccountUtils {
    /**
     * Resolved once at class load from the application context, so
     * OasisApplication.getAppContext() must already be available when this class is first used.
     */
    static final AccountManager ACCOUNT_MANAGER = AccountManager.get(OasisApplication.getAppContext());

    public static AccountManager getAccountManager() {
        return ACCOUNT_MANAGER;
    }

    public static String getLastLoginUsername() {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(OasisApplication.getAppContext());
        // Falls back to an empty string when no login has been recorded, so callers never get null
        // here.
        return sharedPrefs.getString("com.lannorio.android.preference.LAST_LOGIN_USERNAME", "");
    }

    public static Account getAccount() {
        String username = getLastLoginUsername();
        Account[] accounts = ACCOUNT_MANAGER.getAccountsByType(Constants.ACCOUNT_TYPE);
        // With no accounts of this type there is nothing to match, so null is returned, the same
        // result as when no name matches.
        if (accounts.length == 0) {
            return null;
        }
        for (Account account : accounts) {
            // The comparison is case-sensitive, and the first account whose name equals the saved
            // username wins.
            if (username.equals(account.name)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Matches on the account name being equal to a fixed marker string, not on the account type;
     * the account itself must be non-null.
     */
    public static boolean isFacebookAccount(Account account) {
        return account.name.equals("com.lannorio.android.account.FACEBOOK");
    }

    public static Account getAccount(String username) {
        Account[] accounts = ACCOUNT_MANAGER.getAccountsByType(Constants.ACCOUNT_TYPE);
        for (Account account : accounts) {
            if (username.equals(account.name)) {
                return account;
            }
        }
        return null;
    }

    public static String getPassword(Account account) {
        String password = ACCOUNT_MANAGER.getPassword(account);
        return password == null ? "" : password;
    }

    /**
     * Returns an empty string only when no account has this name; otherwise the AccountManager
     * value is returned unchanged.
     */
    public static String getPassword(String userName) {
        Account account = getAccount(userName);
        return account == null ? "" : ACCOUNT_MANAGER.getPassword(account);
    }

    public static String getAuthToken(Account account) {
        // peekAuthToken reads only the token cached for Constants.AUTHTOKEN_TYPE and never asks
        // the authenticator for a new one, so an absent token becomes an empty string.
        String token = ACCOUNT_MANAGER.peekAuthToken(account, Constants.AUTHTOKEN_TYPE);
        return token == null ? "" : token;
    }

    public static String getAuthToken(String userName) {
        Account account = getAccount(userName);
        return account == null ? "" : getAuthToken(account);
    }

    public static void invalidateToken(String userName) {
        Account account = getAccount(userName);
        if (account != null) {
            // The cached token is read before invalidation because invalidateAuthToken needs the
            // token string itself; with no cached token, an empty string is passed.
            ACCOUNT_MANAGER.invalidateAuthToken(account.type, getAuthToken(account));
        }
    }

    public static void updatePassword(Account account, String updatedPassword) {
        ACCOUNT_MANAGER.setPassword(account, updatedPassword);
    }
}
