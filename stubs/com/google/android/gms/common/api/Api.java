// Stand-in for Google Play services' API key class (Google Play services needs its app on the device).
package com.google.android.gms.common.api;

public final class Api {
}
