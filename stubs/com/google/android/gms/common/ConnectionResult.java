// Stand-in for Google Play services, which this machine cannot have: only the member Emerald uses.
package com.google.android.gms.common;

public class ConnectionResult
{
  public static final int SUCCESS = 0;
}
