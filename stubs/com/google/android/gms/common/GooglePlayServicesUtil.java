// Stand-in for Google Play services, which this machine cannot have: it always answers that the
// services are there, so Emerald's own rule (banner only on a wide enough screen) decides.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil
{
  public static int isGooglePlayServicesAvailable(Context context)
  {
    return ConnectionResult.SUCCESS;
  }
}
