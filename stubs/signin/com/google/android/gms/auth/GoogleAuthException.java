// Stand-in for a device's Google Play services (sign-in is not rebuilt): the member that
// google-api-client-android's GoogleAccountCredential uses.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
  public GoogleAuthException(String message) {
    super(message);
  }
}
