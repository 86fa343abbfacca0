/*
 * Checks the game's rules on a Level built straight from resources, with no activity or view: how
 * pieces slide in Move, how level numbers are limited and unlocked, how Restart resets the grid,
 * and how Levels.GetLevel reads a level string. setUp passes Level.Init the same preferences file
 * the activity uses, so each test starts on level 0 with the ball at 2,2. Grids are indexed
 * [x][y], so x is the column.
 */
package com.game.android.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the game rests on: Level.Move, Level.setLevelNb and Levels.GetLevel, on the game's own
 * levels (level 0: ball at 2,2, emeralds at 7,2, 13,2 and 14,6, cube at 2,10; level 2: ball at
 * 1,1, cube at 8,5 right of the emerald at 7,5).
 */
@RunWith(RobolectricTestRunner.class)
public class LevelTest
{
  private Resources resources;
  private Level level;

  @Before
  public void setUp()
  {
    Context context = RuntimeEnvironment.getApplication();
    resources = context.getResources();
    level = new Level(resources);
    level.Init(context.getSharedPreferences("EmeraldPrefsFile", Context.MODE_PRIVATE));
  }

  private static String at(Point p)
  {
    return p.getX() + "," + p.getY();
  }

  private boolean move(int dx, int dy)
  {
    // Move takes byte steps and returns whether the controlled piece moved.
    return level.Move((byte) dx, (byte) dy);
  }

  @Test
  public void pieceStopsAtWallEdgeAndTheOtherPiece()
  {
    // The ball slides left from 2,2 and stops at 1,2, before the wall, leaving its old cell empty.
    assertTrue(move(-1, 0));
    assertEquals("1,2", at(level.getBallPosition()));
    assertEquals(Level.EMPTY, level.getLevel()[2][2]);

    // With the wall cell at 1,0 cleared, the ball slides up into row 0, the grid's edge, and goes
    // no further.
    level.getLevel()[1][0] = Level.EMPTY;
    assertTrue(move(0, -1));
    assertEquals("1,0", at(level.getBallPosition()));

    level.setControllingBall(false);
    // The cube goes from 2,10 left to 1,10, then up, and stops at 1,1 below the ball at 1,0.
    assertTrue(move(-1, 0));
    assertTrue(move(0, -1));
    assertEquals("1,1", at(level.getCubePosition()));
    assertEquals(Level.CUBE, level.getLevel()[1][1]);
  }

  @Test
  public void ballCollectsEveryEmeraldItPassesAndSlidesOn()
  {
    assertTrue(move(1, 0));
    assertEquals("14,2", at(level.getBallPosition()));
    assertEquals(1, level.getEmeraldNumber());
    assertEquals(Level.EMPTY, level.getLevel()[7][2]);
    assertEquals(Level.EMPTY, level.getLevel()[13][2]);
    assertEquals(Level.BALL, level.getLevel()[14][2]);
  }

  @Test
  public void cubeStopsBeforeAnEmeraldAndBlockedPiecesStay()
  {
    level.setControllingBall(false);
    assertTrue(move(1, 0));
    assertTrue(move(0, -1));
    assertEquals("14,7", at(level.getCubePosition()));
    assertEquals(Level.EMERALD, level.getLevel()[14][6]);
    assertEquals(3, level.getEmeraldNumber());

    // A blocked move returns false and leaves the piece where it was.
    assertFalse(move(0, -1));
    assertEquals("14,7", at(level.getCubePosition()));
    level.setControllingBall(true);
    // The ball moves up one cell to 2,1, and the next move up is blocked.
    assertTrue(move(0, -1));
    assertFalse(move(0, -1));
    assertEquals("2,1", at(level.getBallPosition()));
  }

  @Test
  public void levelNumberStaysInRangeAndUnlocksOneAtATime()
  {
    // Without the unlock flag, a level below 0 or above the highest unlocked level is refused.
    assertFalse(level.setLevelNb(-1));
    assertFalse(level.setLevelNb(1));
    assertEquals(0, level.getLevelNb());

    // With the flag, each call unlocks only the level after the current maximum: the first call
    // raises it to 1 and fails, and the second reaches 2 and loads it.
    assertFalse(level.setLevelNb(2, true));
    assertEquals(1, level.getMaxLevelNb());
    assertEquals(0, level.getLevelNb());
    assertTrue(level.setLevelNb(2, true));
    assertEquals(2, level.getMaxLevelNb());
    assertEquals(2, level.getLevelNb());
    assertEquals("1,1", at(level.getBallPosition()));

    int last = resources.getStringArray(R.array.levels).length - 1;
    assertEquals(2, last);
    assertFalse(level.setLevelNb(3, true));
    assertEquals(2, level.getMaxLevelNb());
    assertEquals(2, level.getLevelNb());
  }

  @Test
  public void restartReloadsTheGrid()
  {
    move(1, 0);
    level.setControllingBall(false);
    // Restart reloads the grid, gives control back to the ball and restores all emeralds.
    assertTrue(level.Restart());
    assertTrue(level.getControllingBall());
    assertEquals("2,2", at(level.getBallPosition()));
    assertEquals(3, level.getEmeraldNumber());
    assertEquals(Level.EMERALD, level.getLevel()[7][2]);
    assertEquals(Level.EMPTY, level.getLevel()[14][2]);
  }

  @Test
  public void levelsAreReadRowByRow()
  {
    String text = resources.getStringArray(R.array.levels)[2];
    byte[][] grid = Levels.GetLevel(resources, 2);
    for (int y = 0; y < 12; y++)
    {
      for (int x = 0; x < 16; x++)
      {
        // Each level is a string of 16 x 12 digits stored row by row: the character at y*16+x
        // becomes grid[x][y].
        assertEquals(x + "," + y, Character.getNumericValue(text.charAt(y * 16 + x)), grid[x][y]);
      }
    }
    assertEquals(Level.EMERALD, grid[7][5]);
    assertEquals(Level.CUBE, grid[8][5]);
  }
}
