package com.game.android.emerald;

/**
 * A mutable integer point: a grid cell for the ball and the cube, or a pixel position on screen.
 */
public class Point
{
  private int x;
  private int y;

  public Point(int x, int y)
  {
    setX(x);
    setY(y);
  }

  public int getX()
  {
    return x;
  }

  public void setX(int x)
  {
    this.x = x;
  }

  public int getY()
  {
    return y;
  }

  public void setY(int y)
  {
    this.y = y;
  }
}
