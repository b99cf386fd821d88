// Stand-in for Google Play services' ConnectionResult: the app only names the type in
// onConnectionFailed; this stand-in's client never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
