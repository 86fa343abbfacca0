package com.game.android.emerald;

import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * One puzzle: a 16 by 12 grid indexed [x][y], the ball and cube positions, the emerald count, and
 * the level and sound settings saved in preferences.
 */
public class Level
{
  public static final byte EMPTY = 0;
  public static final byte WALL = 1;
  public static final byte EMERALD = 2;
  public static final byte BALL = 3;
  public static final byte CUBE = 4;
  
  private static final String MAX_LEVEL_NB = "MaxLevelNb";
  private static final String LEVEL_NB = "LevelNb";
  private static final String SOUND_ON = "SoundOn";
  
  private Resources r;
  private SharedPreferences settings;
  private boolean soundOn;
  private byte[][] level;
  private boolean controllingBall;
  private int emeraldNumber;
  private Point ballPosition;
  private Point cubePosition;
  private int maxLevelNb;
  private int levelNb;

  public Level(Resources r)
  {
    setResources(r);
  }
  
  private Resources getResources()
  {
    return r;
  }
  
  private void setResources(Resources r)
  {
    this.r = r;
  }
  
  public SharedPreferences getSettings()
  {
    return settings;
  }
  
  private void setSettings(SharedPreferences settings)
  {
    this.settings = settings;
  }
  
  public boolean getSoundOn()
  {
    return soundOn;
  }
  
  private void setSoundOn(boolean soundOn)
  {
    this.soundOn = soundOn;
  }
  
  /**
   * Requires Init to have set the preferences first.
   */
  public void ToogleSound()
  {
    setSoundOn(!getSoundOn());
    
    SharedPreferences.Editor editor = getSettings().edit();
    editor.putBoolean(SOUND_ON, getSoundOn());
    editor.commit();
  }

  public int getEmeraldNumber()
  {
    return emeraldNumber;
  }
  
  private void setEmeraldNumber(int emeraldNumber)
  {
    this.emeraldNumber = emeraldNumber;
  }

  public boolean getControllingBall()
  {
    return controllingBall;
  }
  
  public void setControllingBall(boolean controllingBall)
  {
    this.controllingBall = controllingBall;
  }

  public Point getCubePosition()
  {
    return cubePosition;
  }
  
  private void setCubePosition(int x, int y)
  {
    cubePosition = new Point(x, y);
  }
  
  public Point getBallPosition()
  {
    return ballPosition;
  }
  
  private void setBallPosition(int x, int y)
  {
    ballPosition = new Point(x, y);
  }
  
  public int getMaxLevelNb()
  {
    return maxLevelNb;
  }
  
  public void setMaxLevelNb(int maxLevelNb)
  {
    this.maxLevelNb = maxLevelNb;
  }
  
  public int getLevelNb()
  {
    return levelNb;
  }
  
  /**
   * Set the level number
   * @param levelNb the level number to set
   * @return false if the level number was out of bounds
   */
  public boolean setLevelNb(int levelNb)
  {
    return setLevelNb(levelNb, false);
  } 
  
  /**
   * Set the level number
   * @param levelNb the level number to set
   * @param unlockNextLevel when true and levelNb is above the max level number, the max level number gets increased by one, if possible
   * @return false if the level number was out of bounds
   */  
  public boolean setLevelNb(int levelNb, boolean unlockNextLevel)
  {
    // The maximum rises by one only when unlocking is asked for, the target is beyond it, and it
    // is below the last index of the levels array; with 20 levels it stops at 19.
    if(unlockNextLevel && levelNb > getMaxLevelNb() && getMaxLevelNb() < (getResources().getStringArray(R.array.levels).length - 1))
    {
      setMaxLevelNb(getMaxLevelNb() + 1);
    }
    
    // An out-of-range number leaves the grid and the preferences untouched.
    if((levelNb < 0) || (levelNb > getMaxLevelNb()))
    {
      return false;
    }
    else
    {
      this.levelNb = levelNb;
      // Reloads the grid from Levels every time; Restart depends on this reload.
      setLevel(Levels.GetLevel(getResources(), levelNb));
      
      SharedPreferences.Editor editor = getSettings().edit();
      editor.putInt(MAX_LEVEL_NB, getMaxLevelNb());
      editor.putInt(LEVEL_NB, getLevelNb());
      editor.commit();
    }
    
    return true;
  }
  
  public void Init(SharedPreferences settings)
  {
    setSettings(settings);
    // The maximum is read before the level number so the saved number is bounds-checked against
    // it; the preferences must be set before setLevelNb, which writes to them.
    setMaxLevelNb(settings.getInt(MAX_LEVEL_NB, 0));
    setLevelNb(settings.getInt(LEVEL_NB, 0));
    setSoundOn(settings.getBoolean(SOUND_ON, true));
  }

  public byte[][] getLevel()
  {
    return level;
  }
  
  /**
   * Counts emeralds and keeps the first cube and ball found, scanning column by column; a missing
   * ball or cube keeps its previous position. Control always goes back to the ball.
   */
  private void setLevel(byte[][] level)
  {
    this.level = level;
    
    boolean ballPositionFound = false;
    boolean cubePositionFound = false;
    setEmeraldNumber(0);
    setControllingBall(true);
    
    // the play ground is 16 columns by 12 rows
    for(byte i = 0; i < 16; i++)
    {
      for(byte j = 0; j < 12; j++)
      {
        byte parcel = level[i][j];
        
        if((!cubePositionFound) && (parcel == CUBE))
        {
          cubePositionFound = true;
          setCubePosition(i, j);
        }
        
        if((!ballPositionFound) && (parcel == BALL))
        {
          ballPositionFound = true;
          setBallPosition(i, j);
        }
        
        if(parcel == EMERALD)
        {
          setEmeraldNumber(getEmeraldNumber() + 1);
        }
      }
    }
  }
  
  /**
   * Reset the level to its initial state
   * @return false if the level number was out of bounds
   */
  public boolean Restart()
  {
    return setLevelNb(getLevelNb());
  }
  
  /**
   * Move the current ball or the square in the specified direction until an obstacle blocks the move
   * @param dx Represent the horizontal move, either -1 for left, 1 for right or 0
   * @param dy represent the vertical move, either -1 for up, 1 for down or 0
   * @return true if the ball or the cube moved in the specified direction
   */
  public boolean Move(byte dx, byte dy)
  {
    boolean dataChanged = false;
    
    boolean controllingBall = getControllingBall();   
    
    Point position;

    if(controllingBall)
    {
      position = getBallPosition();
    }
    else
    {
      position = getCubePosition();
    }
    
    // Works on a copy so the stored position changes only through setBallPosition or
    // setCubePosition.
    position = new Point(position.getX(), position.getY());
    
    boolean finished = false;
    
    byte[][] level = getLevel();
    
    while(!finished)
    {      
      position.setX(position.getX() + dx);
        
      position.setY(position.getY() + dy);
      
      // Leaving the 0..15 by 0..11 board ends the move with the piece on the last cell inside.
      if((position.getX() < 0) || (position.getX() > 15) || (position.getY() < 0) || (position.getY() > 11))
      {
        //exit the play ground
        finished = true;
      }
      else if(((level[position.getX()][position.getY()]) == WALL) || ((level[position.getX()][position.getY()]) == CUBE) || ((level[position.getX()][position.getY()]) == BALL))
      {
        //there's an obstacle
        finished = true;
      }
      else if((level[position.getX()][position.getY()]) == EMERALD)
      {
        //pick the emerald, or block if trying to pick it with the square
        if(!controllingBall)
        {
          finished = true;
        }
        else
        {
          setEmeraldNumber(getEmeraldNumber() - 1);
          
          dataChanged = true;
          
          if(controllingBall)
          {
            level[getBallPosition().getX()][getBallPosition().getY()] = EMPTY;
            level[position.getX()][position.getY()] = BALL;
            setBallPosition(position.getX(), position.getY());
          }
          else
          {
            level[getCubePosition().getX()][getCubePosition().getY()] = EMPTY;
            level[position.getX()][position.getY()] = CUBE;
            setCubePosition(position.getX(), position.getY());
          }
        }
      }
      else
      {
        // nothing...
        dataChanged = true;
        
        if(controllingBall)
        {
          level[getBallPosition().getX()][getBallPosition().getY()] = EMPTY;
          level[position.getX()][position.getY()] = BALL;
          setBallPosition(position.getX(), position.getY());
        }
        else
        {
          level[getCubePosition().getX()][getCubePosition().getY()] = EMPTY;
          level[position.getX()][position.getY()] = CUBE;
          setCubePosition(position.getX(), position.getY());
        }
      }
    }
    
    return dataChanged;
  }
}
