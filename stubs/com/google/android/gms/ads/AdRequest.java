// Stand-in for Google Mobile Ads, which this machine cannot reach: a request that takes the test
// devices it is built with and asks no server for anything.
package com.google.android.gms.ads;

public class AdRequest
{
  public static final String DEVICE_ID_EMULATOR = "emulator";

  public static class Builder
  {
    public Builder addTestDevice(String deviceId)
    {
      return this;
    }

    public AdRequest build()
    {
      return new AdRequest();
    }
  }
}
