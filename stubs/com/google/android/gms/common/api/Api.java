// Stand-in for Google Play services, which no registry serves: the token naming an API.
package com.google.android.gms.common.api;

public final class Api {
}
