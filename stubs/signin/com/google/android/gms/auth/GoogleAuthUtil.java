// Stand-in for a device's Google Play services (sign-in is not rebuilt): tokens come from the
// device's AccountManager, which holds one per account and scope until it is cleared.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GoogleAuthUtil {
  public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

  private GoogleAuthUtil() {
  }

  public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
    AccountManager manager = AccountManager.get(context);
    for (Account account : manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
      if (account.name.equals(accountName)) {
        String token = manager.peekAuthToken(account, scope);
        if (token == null) {
          // Play services fetch a real OAuth token; this stub mints a random UUID.
          token = UUID.randomUUID().toString();
          manager.setAuthToken(account, scope, token);
        }
        return token;
      }
    }
    Intent addAccount = AccountManager.newChooseAccountIntent(null, null, new String[] { GOOGLE_ACCOUNT_TYPE },
        true, null, null, null, null);
    throw new UserRecoverableAuthException("No such account: " + accountName, addAccount);
  }

  public static void clearToken(Context context, String token) {
    AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
  }
}
