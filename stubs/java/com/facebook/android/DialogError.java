// Stand-in for the Facebook Android SDK's DialogError (com.facebook.android.DialogError): a login
// dialog that failed to load. The stand-in login has no dialog, so nothing raises it.
package com.facebook.android;

public class DialogError extends Throwable {
}
