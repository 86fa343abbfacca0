/*
 * Runs the game's single screen. It shows the intro layout on a fresh start, and that layout later
 * calls RunGame to switch to the game layout. When the activity is recreated from saved state, it
 * goes straight to the game. RunGame decides whether the ad banner is shown, passes that choice to
 * the game view, and attaches the lazily created Level before loading it from shared preferences.
 * Each menu action calls the Level and then invalidates the game view so it redraws; the about
 * entry builds its dialog through showDialog and onCreateDialog.
 */
package com.game.android.emerald;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class Emerald extends Activity
{  
  private static final String PREFS_NAME = "EmeraldPrefsFile";
  private Level level;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // A null bundle means a first launch, so the intro plays first. A recreated activity skips the
    // intro.
    if(savedInstanceState == null)
    {
      setContentView(R.layout.intro);
    }
    else
    {
      RunGame();
    }
  }
  
  public void RunGame()
  {
    setContentView(R.layout.emerald);
    
    boolean adsVisible = false;

    AdView adView = (AdView) findViewById(R.id.adView);

    try
    {
      // Ads need Play services and a wide screen: twice the density must fit in a quarter of the
      // width. At 160 dpi, 320 <= width / 4 holds only when the width is at least 1280 pixels.
      adsVisible = ((GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) && ((getResources().getDisplayMetrics().densityDpi * 2) <= (getResources()
        .getDisplayMetrics().widthPixels / 4)));
    
      if(adsVisible)
      {
        // Create an ad request; the emulator and the registered test device get test ads.
        AdRequest adRequest = new AdRequest.Builder().
            addTestDevice(AdRequest.DEVICE_ID_EMULATOR).
            addTestDevice("B47D3AD96261574E9A54E9EC81C82B44").
            build();
  
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
      }
      else
      {
        // If no ad is loaded, the banner is removed from the layout so it takes no space.
        adView.setVisibility(View.GONE);
      }
    }
    catch(Exception e)
    {
      // if setting up ads failed, hide ads
      adsVisible = false;
      adView.setVisibility(View.GONE);
    }
    
    LevelView emeraldView = (LevelView) findViewById(R.id.EmeraldView);
    // The game view gets the same flag that decided the banner, including the false set by the
    // catch block.
    emeraldView.setAdsVisible(adsVisible);

    Level level = getLevel();
    
    // The view receives the Level before Init runs, and Init loads the saved level numbers, the
    // grid and the sound setting.
    emeraldView.setLevel(level);
    level.Init(getSharedPreferences(PREFS_NAME, 0));
  }
  
  /**
   * MENU_ABOUT is also the dialog id used by showDialog. The level and sound items use their own
   * id as a group id, so setGroupVisible and setGroupEnabled can target each of them alone.
   */
  private static final int MENU_QUIT = Menu.FIRST + 1;
  private static final int MENU_ABOUT = Menu.FIRST;
  private static final int MENU_RESTART = Menu.FIRST + 2;
  private static final int MENU_SOUND_ON = Menu.FIRST + 3;
  private static final int MENU_SOUND_OFF = Menu.FIRST + 4;
  private static final int MENU_PREVIOUS_LEVEL = Menu.FIRST + 5;
  private static final int MENU_NEXT_LEVEL = Menu.FIRST + 6;

  /**
   * Created once per activity instance, so calling RunGame again reuses the same Level.
   */
  private Level getLevel()
  {
    if(level == null)
    {
      level = new Level(getResources());
    }
    
    return level;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    Resources r = getResources();
    
    menu.add(0, MENU_RESTART, 0, R.string.restartLevel).setIcon(R.drawable.restart);
    menu.add(MENU_PREVIOUS_LEVEL, MENU_PREVIOUS_LEVEL, 1, R.string.previousLevel).setIcon(R.drawable.minus);
    menu.add(MENU_NEXT_LEVEL, MENU_NEXT_LEVEL, 2, R.string.nextLevel).setIcon(R.drawable.plus);    
    menu.add(MENU_SOUND_ON, MENU_SOUND_ON, 3, R.string.soundOn).setIcon(android.R.drawable.ic_lock_silent_mode_off);    
    menu.add(MENU_SOUND_OFF, MENU_SOUND_OFF, 3, R.string.soundOff).setIcon(android.R.drawable.ic_lock_silent_mode);
    // The About title is formatted with the app name, the same way as the dialog title.
    menu.add(0, MENU_ABOUT, 4, r.getString(R.string.about, r.getString(R.string.app_name))).setIcon(android.R.drawable.ic_menu_info_details);
    menu.add(0, MENU_QUIT, 5, R.string.quit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);

    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // During the intro no Level exists yet, and returning false keeps the menu from showing.
    if(level != null)
    {
      boolean soundOn = level.getSoundOn();
      
      // Only one sound item is visible: "sound on" while sound is off, and "sound off" while it is
      // on.
      menu.setGroupVisible(MENU_SOUND_ON, !soundOn);
      menu.setGroupVisible(MENU_SOUND_OFF, soundOn);

      int levelNb = level.getLevelNb();
      // maxLevelNb is the highest unlocked level. At level 3 with a maximum of 3, only "previous"
      // is enabled.
      menu.setGroupEnabled(MENU_PREVIOUS_LEVEL, (levelNb > 0));  
      menu.setGroupEnabled(MENU_NEXT_LEVEL, (levelNb < level.getMaxLevelNb()));  

      return true;
    }
    
    return false;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch(item.getItemId())
    {
      case MENU_ABOUT:
        showDialog(MENU_ABOUT);
        return true;
      
      case MENU_QUIT:
        finish();
        return true;
      
      case MENU_RESTART:
        getLevel().Restart();
        findViewById(R.id.EmeraldView).invalidate();
        return true;
      
      case MENU_SOUND_ON:
      // Both items toggle, since only the one matching the current state is visible.
      case MENU_SOUND_OFF:
        getLevel().ToogleSound();
        findViewById(R.id.EmeraldView).invalidate();
        return true;
        
      case MENU_PREVIOUS_LEVEL:
        // setLevelNb returns false and changes nothing when the number is out of range. The menu
        // enabling above keeps these steps within range.
        getLevel().setLevelNb(getLevel().getLevelNb() - 1);
        findViewById(R.id.EmeraldView).invalidate();
        return true;
        
      case MENU_NEXT_LEVEL:
        getLevel().setLevelNb(getLevel().getLevelNb() + 1);
        findViewById(R.id.EmeraldView).invalidate();
        return true;
    }
    
    return false;
  }
  
  @Override
  protected Dialog onCreateDialog(int id, Bundle args)
  {
    AlertDialog dialog = null;

    switch(id)
    {
      case MENU_ABOUT:
      {
        // Stays empty if the package lookup fails, so the about text is shown without a version.
        String packageVersion = "";
        
        try
        {
          PackageInfo packageInfo = getPackageManager().getPackageInfo("com.game.android.emerald", 0);
          packageVersion = packageInfo.versionName; 
        }
        catch(PackageManager.NameNotFoundException e)
        {
          // can't find the package in the system, won't display the version number
        }
        
        AlertDialog.Builder aboutDialogbuilder = new AlertDialog.Builder(this);
        
        Resources r = getResources();
        
        aboutDialogbuilder.setIcon(R.drawable.icon);
        aboutDialogbuilder.setTitle(r.getString(R.string.about, r.getString(R.string.app_name)));
        
        TextView text = new TextView(this);
        // LinkMovementMethod makes links in the HTML about text clickable.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setText(Html.fromHtml(r.getString(R.string.about_text, packageVersion)));
        text.setPadding(14, 4, 14, 4);
        
        aboutDialogbuilder.setView(text);
        
        dialog = aboutDialogbuilder.create();
        // The OK button only closes the dialog.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(R.string.ok), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id)
            {
              dialog.cancel();
            }
        });
      }
      
      break;
      
      default:
      {
        dialog = null;
      }
    
      break;
    }
    
    return dialog;
  }
}
