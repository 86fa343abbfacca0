/*
 * Drives the Emerald activity under Robolectric with key presses, touches on the board and its
 * panel, and the options menu, then checks the level grid, the sound pool, the saved preferences
 * and the layout. Each test builds a fresh activity: startGame builds it and idles the main
 * looper, and showBoard then looks up the board view, focuses it and caches its Level. Tests that
 * must see the intro pause the Choreographer before building, so the intro stays until playIntro
 * steps the clock. The helper field reads private fields of the view by reflection, so renaming
 * those fields in LevelView breaks these tests.
 */
package com.game.android.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * What the game does, each from the app's start: Emerald started by Robolectric on a landscape
 * screen, played with keys, touches and the options menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class EmeraldTest
{
  /**
   * Reassigned on every build; view and level belong to one activity and are stale until showBoard
   * runs again after a rebuild.
   */
  private Emerald activity;
  private LevelView view;
  private Level level;

  private void startGame()
  {
    // setup() carries the activity through create, start and resume; idling runs what it queued,
    // so the board is in place before showBoard asserts it exists.
    activity = Robolectric.buildActivity(Emerald.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    showBoard();
  }

  private void showBoard()
  {
    view = activity.findViewById(R.id.EmeraldView);
    assertNotNull(view);
    // a device's first D-pad press gives the board the focus
    view.requestFocus();
    // Cached from this activity's view, which is why progressIsKeptForTheNextStart calls startGame
    // again to read the reloaded level.
    level = view.getLevel();
  }

  /** Steps the paused clock frame by frame through the 4 s intro. */
  private void playIntro()
  {
    // For example, with a 16 ms frame delay the loop makes 312 steps, covering 4992 ms, which is
    // more than the 4 s intro.
    Duration frame = ShadowChoreographer.getFrameDelay();
    for (int i = 0; i < 5000 / frame.toMillis(); i++)
    {
      shadowOf(Looper.getMainLooper()).idleFor(frame);
    }
  }

  /**
   * Each key goes down then up before the next one starts, so the codes are applied in the order
   * given and each move starts where the previous one ended.
   */
  private void press(int... keyCodes)
  {
    for (int keyCode : keyCodes)
    {
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
  }

  private static Object field(Object object, String name)
  {
    try
    {
      // getDeclaredField looks only at the runtime class itself, so the named field must be
      // declared in that class and not in a superclass.
      Field f = object.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(object);
    }
    catch (ReflectiveOperationException e)
    {
      // A reflection failure becomes an assertion failure, so callers need no throws clause.
      throw new AssertionError(e);
    }
  }

  private void touch(int action, long downTime, float x, float y)
  {
    // The down, move and up events of one gesture share downTime; each event's own time is the
    // current uptime, and the meta state is 0.
    MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  /** Taps just inside the top left corner of the panel button at the named position. */
  private void tap(String position)
  {
    Point p = (Point) field(view, position);
    long downTime = SystemClock.uptimeMillis();
    // The stored Point is the button's top left corner; the 2 px offset puts the touch just inside
    // it.
    touch(MotionEvent.ACTION_DOWN, downTime, p.getX() + 2, p.getY() + 2);
    touch(MotionEvent.ACTION_UP, downTime, p.getX() + 2, p.getY() + 2);
  }

  private void assertBall(int x, int y)
  {
    // Comparing "x,y" strings makes a failure show both coordinates, and the next line checks that
    // the grid holds the ball there too, so the position and the grid must agree.
    assertEquals(x + "," + y, level.getBallPosition().getX() + "," + level.getBallPosition().getY());
    assertEquals(Level.BALL, level.getLevel()[x][y]);
  }

  private void assertCube(int x, int y)
  {
    assertEquals(x + "," + y, level.getCubePosition().getX() + "," + level.getCubePosition().getY());
    assertEquals(Level.CUBE, level.getLevel()[x][y]);
  }

  private ShadowSoundPool sounds()
  {
    // The shadow records every resource played, which lets the tests check sounds without audio.
    return shadowOf((android.media.SoundPool) field(view, "soundPool"));
  }

  private SharedPreferences prefs()
  {
    // The same file name that LevelTest passes to Level.Init, so these tests read what the game
    // saved.
    return RuntimeEnvironment.getApplication().getSharedPreferences("EmeraldPrefsFile", Context.MODE_PRIVATE);
  }

  private MenuBuilder menu()
  {
    // Create, then prepare, as the framework does; a new menu on each call picks up the current
    // state, such as which sound item is visible.
    MenuBuilder menu = new MenuBuilder(activity);
    activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
    activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
    return menu;
  }

  private void select(MenuBuilder menu, int id)
  {
    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
  }

  @Test
  public void start()
  {
    // With frames paused, the intro cannot finish on its own, so the board is absent until
    // playIntro steps the clock.
    ShadowChoreographer.setPaused(true);
    activity = Robolectric.buildActivity(Emerald.class).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    assertTrue(content.getChildAt(0) instanceof IntroView);
    assertNull(activity.findViewById(R.id.EmeraldView));

    playIntro();

    showBoard();
    assertEquals(0, level.getLevelNb());
    assertEquals(3, level.getEmeraldNumber());
    assertBall(2, 2);
    assertCube(2, 10);
  }

  @Test
  public void recreatedActivitySkipsTheIntro()
  {
    ShadowChoreographer.setPaused(true);
    // Passing a saved-state Bundle gives a board straight away, with no intro frames to step.
    activity = Robolectric.buildActivity(Emerald.class).setup(new Bundle()).get();
    showBoard();
    assertEquals(0, level.getLevelNb());
  }

  @Test
  public void arrowKeysSlideTheBallAndCollectEmeralds()
  {
    startGame();
    // Clearing the flag first means the check below proves that the move itself redrew the view.
    shadowOf(view).clearWasInvalidated();
    press(KeyEvent.KEYCODE_DPAD_RIGHT);
    // From 2,2 the ball slides right over the emeralds at 7,2 and 13,2 and stops at 14,2, so the
    // count drops from 3 to 1.
    assertBall(14, 2);
    assertEquals(Level.EMPTY, level.getLevel()[7][2]);
    assertEquals(Level.EMPTY, level.getLevel()[13][2]);
    assertEquals(1, level.getEmeraldNumber());
    assertTrue(shadowOf(view).wasInvalidated());
  }

  @Test
  public void switchingControlPushesTheCubeWhichStopsBeforeAnEmerald()
  {
    startGame();
    press(KeyEvent.KEYCODE_SPACE);
    assertFalse(level.getControllingBall());
    // The cube goes from 2,10 right to 14,10, then up, and stops at 14,7 below the emerald at 14,6
    // without taking it, so the count stays at 3.
    press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP);
    assertCube(14, 7);
    assertEquals(Level.EMERALD, level.getLevel()[14][6]);
    assertEquals(3, level.getEmeraldNumber());
    // DPAD_CENTER switches back to the ball, which the cube's moves left at 2,2.
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(level.getControllingBall());
    assertBall(2, 2);
  }

  @Test
  public void panelButtonsAndSwipesPlayByTouch()
  {
    startGame();
    tap("rightPos");
    assertBall(14, 2);
    tap("restartPos");
    assertBall(2, 2);
    tap("ballOrCubePos");
    assertFalse(level.getControllingBall());
    tap("upPos");
    // The cube slides up from 2,10 and stops at 2,3, just below the ball at 2,2.
    assertCube(2, 3);
    tap("soundOnOffPos");
    assertFalse(level.getSoundOn());

    // restarting gives control back to the ball; a swipe up starting on the cube moves the cube
    tap("restartPos");
    assertTrue(level.getControllingBall());
    int tile = (Integer) field(view, "tileSize");
    int top = (Integer) field(view, "marginTop");
    // The centre of column 2 and of row 10 below the top margin, which is the cube's start cell.
    float x = 2.5f * tile;
    float y = top + 10.5f * tile;
    long downTime = SystemClock.uptimeMillis();
    touch(MotionEvent.ACTION_DOWN, downTime, x, y);
    // Four moves, each one tile higher and 10 ms later, because the clock is advanced before each
    // event.
    for (int i = 1; i <= 4; i++)
    {
      SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 10);
      touch(MotionEvent.ACTION_MOVE, downTime, x, y - i * tile);
    }
    touch(MotionEvent.ACTION_UP, downTime, x, y - 4 * tile);
    // The swipe started on the cube, so control passes to the cube and it slides up to 2,3 below
    // the ball.
    assertFalse(level.getControllingBall());
    assertCube(2, 3);
  }

  @Test
  @Config(qualifiers = "w480dp-h800dp-port-mdpi")
  public void touchesOnABoardTallerThanWideAreIgnored()
  {
    startGame();
    long downTime = SystemClock.uptimeMillis();
    touch(MotionEvent.ACTION_DOWN, downTime, 100, 100);
    touch(MotionEvent.ACTION_UP, downTime, 100, 100);
    // On a portrait board the tap changes nothing, so the ball stays at its start.
    assertBall(2, 2);
  }

  @Test
  public void takingTheLastEmeraldUnlocksAndLoadsTheNextLevelUntilTheLast()
  {
    startGame();
    // Right takes two emeralds and down takes the one at 14,6; with none left, level 1 is unlocked
    // and loaded, both sounds play, and the ball starts at 1,1.
    press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN);
    assertTrue(sounds().wasResourcePlayed(R.raw.emerald));
    assertTrue(sounds().wasResourcePlayed(R.raw.applause));
    assertEquals(1, level.getLevelNb());
    assertEquals(1, level.getMaxLevelNb());
    assertBall(1, 1);

    int r = KeyEvent.KEYCODE_DPAD_RIGHT, l = KeyEvent.KEYCODE_DPAD_LEFT;
    int u = KeyEvent.KEYCODE_DPAD_UP, d = KeyEvent.KEYCODE_DPAD_DOWN;
    // These eleven moves clear level 1, which unlocks and loads level 2.
    press(r, d, r, u, r, d, l, u, d, r, u);
    assertEquals(2, level.getLevelNb());
    assertEquals(2, level.getMaxLevelNb());

    // the last level needs the cube as a stopper
    press(KeyEvent.KEYCODE_ENTER, u, KeyEvent.KEYCODE_ENTER, r, d);
    assertEquals(0, level.getEmeraldNumber());
    assertEquals(2, level.getLevelNb());
    assertEquals(2, level.getMaxLevelNb());
  }

  @Test
  public void levelChangesStayWithinTheUnlockedLevels()
  {
    startGame();
    press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN);
    assertEquals(1, level.getLevelNb());
    press(KeyEvent.KEYCODE_K);
    assertEquals(0, level.getLevelNb());
    press(KeyEvent.KEYCODE_MINUS);
    assertEquals(0, level.getLevelNb());
    press(KeyEvent.KEYCODE_I);
    assertEquals(1, level.getLevelNb());
    press(KeyEvent.KEYCODE_PLUS);
    assertEquals(1, level.getLevelNb());
    // The panel's minus button also steps down and reloads level 0 with all 3 emeralds.
    tap("minusPos");
    assertEquals(0, level.getLevelNb());
    assertEquals(3, level.getEmeraldNumber());
  }

  @Test
  public void restartKeysReloadTheLevel()
  {
    startGame();
    press(KeyEvent.KEYCODE_DPAD_RIGHT);
    // BACK reloads the level and does not finish the activity.
    press(KeyEvent.KEYCODE_BACK);
    assertBall(2, 2);
    assertEquals(3, level.getEmeraldNumber());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void soundsPlayOnlyWhenSoundIsOn()
  {
    startGame();
    // S toggles sound; while it is off, a ball move plays no ball sound.
    press(KeyEvent.KEYCODE_S);
    assertFalse(level.getSoundOn());
    press(KeyEvent.KEYCODE_DPAD_RIGHT);
    assertFalse(sounds().wasResourcePlayed(R.raw.ball));
    press(KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_DPAD_LEFT);
    assertTrue(level.getSoundOn());
    assertTrue(sounds().wasResourcePlayed(R.raw.ball));
  }

  @Test
  public void progressIsKeptForTheNextStart()
  {
    startGame();
    press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_S);
    // The preferences are written before the activity is rebuilt, so the level and sound changes
    // are already saved.
    assertEquals(1, prefs().getInt("LevelNb", -1));
    assertEquals(1, prefs().getInt("MaxLevelNb", -1));
    assertFalse(prefs().getBoolean("SoundOn", true));

    startGame();
    assertEquals(1, level.getLevelNb());
    assertEquals(1, level.getMaxLevelNb());
    assertFalse(level.getSoundOn());
  }

  @Test
  public void optionsMenuFollowsTheGame()
  {
    ShadowChoreographer.setPaused(true);
    activity = Robolectric.buildActivity(Emerald.class).setup().get();
    // Before the intro ends, preparing the menu returns false, so no menu is shown.
    assertFalse(activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, new MenuBuilder(activity)));
    playIntro();
    showBoard();

    MenuBuilder menu = menu();
    String titles = "";
    for (int i = 0; i < menu.size(); i++)
    {
      titles += menu.getItem(i).getTitle() + (menu.getItem(i).isVisible() ? "" : "(hidden)") + ";";
    }
    // The sound items are Sound on and Sound off, with only one of them visible at a time;
    // Previous and Next are disabled at level 0 with nothing unlocked.
    assertEquals("Restart;Previous;Next;Sound on(hidden);Sound off;About Emerald;Quit;", titles);
    assertFalse(menu.findItem(Menu.FIRST + 5).isEnabled());
    assertFalse(menu.findItem(Menu.FIRST + 6).isEnabled());

    // The item ids do not follow the title order: FIRST+1 quits, FIRST+2 restarts, FIRST+3 and
    // FIRST+4 are sound on and off, FIRST+5 is previous and FIRST+6 is next.
    select(menu, Menu.FIRST + 4);
    assertFalse(level.getSoundOn());
    assertTrue(menu().findItem(Menu.FIRST + 3).isVisible());

    press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN);
    menu = menu();
    assertTrue(menu.findItem(Menu.FIRST + 5).isEnabled());
    select(menu, Menu.FIRST + 5);
    assertEquals(0, level.getLevelNb());
    select(menu(), Menu.FIRST + 6);
    assertEquals(1, level.getLevelNb());
    press(KeyEvent.KEYCODE_DPAD_RIGHT);
    select(menu(), Menu.FIRST + 2);
    assertBall(1, 1);

    select(menu(), Menu.FIRST + 1);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aboutDialogShowsTheVersion()
  {
    startGame();
    // a device's showDialog calls onCreateDialog(id, args)
    Dialog dialog = activity.onCreateDialog(Menu.FIRST, null);
    dialog.show();
    ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
    assertEquals("About Emerald", shadow.getTitle().toString());
    assertTrue(((TextView) shadow.getView()).getText().toString().contains("1.7"));
    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    assertNull(activity.onCreateDialog(Menu.FIRST + 1, null));
  }

  @Test
  public void bannerIsHiddenOnANarrowScreen()
  {
    startGame();
    // On an 800x480 screen the banner is hidden and the 12 rows fill the board's height exactly.
    assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    assertEquals(view.getHeight() / 12, field(view, "tileSize"));
  }

  @Test
  @Config(qualifiers = "w1280dp-h1000dp-land-mdpi")
  public void bannerShowsAndNarrowsTheBoardOnAWideScreen()
  {
    startGame();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    int tile = (Integer) field(view, "tileSize");
    // With the banner shown, tiles shrink so that the 16 columns leave at least 320 px of the
    // board's width free.
    assertTrue(tile < view.getHeight() / 12);
    assertTrue(16 * tile <= view.getWidth() - 2 * 160);
  }

  @Test
  @Config(qualifiers = "w560dp-h560dp-mdpi")
  public void aNearlySquareScreenLeavesRoomForThePanel()
  {
    startGame();
    // The board is narrower than the view, which leaves room for the panel, whose right button
    // still works.
    assertTrue(16 * (Integer) field(view, "tileSize") < view.getWidth());
    tap("rightPos");
    assertBall(14, 2);
  }
}
