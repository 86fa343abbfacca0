// Stand-in for Google Mobile Ads' banner, which this machine cannot reach: a plain view that the
// layout inflates; loadAd loads and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
  public AdView(Context context, AttributeSet attributes)
  {
    super(context, attributes);
  }

  public void loadAd(AdRequest adRequest)
  {
    // no ad server here: nothing is loaded
  }
}
