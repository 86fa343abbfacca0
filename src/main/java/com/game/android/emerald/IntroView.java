/*
 * Plays an intro: the app name is drawn centred while two rows of emerald tiles fill in, and the
 * whole view turns one full circle. onSizeChanged computes all the geometry from the view size,
 * rasterises the emerald tile and starts the animation. onDraw derives how many tiles to show from
 * the time elapsed in the animation and requests another frame each time. When the animation ends,
 * RunGame is called on the hosting Emerald activity, so the context must be that activity.
 */
package com.game.android.emerald;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;

public class IntroView extends View implements Animation.AnimationListener
{
  private Bitmap bitmap;
  private Point textPos;
  private Point emeraldPos;
  private Paint paint;
  private RotateAnimation anim;
  
  private static final byte EMERALD_NUMBER = 16;
  private int emeraldNumber;
  private int emeraldPosY2;
  private int tileSize;
  
  public IntroView(final Context context, AttributeSet attributs)
  {
    super(context, attributs);

    paint = new Paint();
    paint.setARGB(255, 255, 255, 255);
    paint.setAntiAlias(true);
    paint.setTextAlign(Paint.Align.CENTER);
  }
  
  private int getTileSize()
  {
    return tileSize;
  }
  
  private void setTileSize(int tileSize)
  {
    this.tileSize = tileSize;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    
    // One tile is a twelfth of the height, for example 60 px when h is 720.
    int tileSize = h / 12;
    
    paint.setTextSize(w / 7);
    // ascent is negative and descent positive, so this shifts the baseline to centre the text
    // vertically.
    textPos = new Point(w / 2, (int) ((h / 2) - (paint.ascent() + paint.descent()) / 2));
    // The lower row starts 8 tiles left of centre, so 16 tiles span the width symmetrically. It
    // sits 2 tiles below centre, and the upper row sits 5 tiles higher.
    emeraldPos = new Point((w / 2) - 8 * tileSize, (h / 2) + 2 * tileSize);
    emeraldPosY2 = emeraldPos.getY() - 5 * tileSize;
    
    setTileSize(tileSize);
    
    Resources r = getResources();
    
    // The drawable is rendered once into a bitmap of one tile, which is reused for every tile on
    // every frame.
    bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
    Canvas cv = new Canvas(bitmap);
    Drawable emerald = r.getDrawable(R.drawable.emerald);
    emerald.setBounds(0, 0, tileSize, tileSize);
    emerald.draw(cv);
    
    anim = new RotateAnimation(0.0f, 360.0f, w / 2, h / 2);
    anim.setRepeatMode(Animation.REVERSE);
    anim.setDuration(4000);
    anim.setInterpolator(new AccelerateDecelerateInterpolator());
    anim.setAnimationListener(this);
    
    anim.setStartTime(0);
    
    startAnimation(anim);
  }

  /**
   * Posting delays RunGame to a later pass of the message loop, so the layout is replaced outside
   * this animation callback.
   */
  public void onAnimationEnd(Animation animation)
  {
    // start the game once the intro animation is over
    this.post(new Runnable(){
      public void run()
      {
        ((Emerald) getContext()).RunGame();
      }
    });
  }

  public void onAnimationRepeat(Animation animation)
  {
    // nothing to do
  }

  public void onAnimationStart(Animation animation)
  {
    // nothing to do
  }

  @Override
  public void onDraw(Canvas canvas)
  {
    try
    {
      super.onDraw(canvas);
      
      // Tiles grow in proportion to elapsed time: 1000 ms into the 4000 ms run gives 16 * 1000 /
      // 4000 = 4. The count is clamped to 0 to 16.
      emeraldNumber = (int) ((EMERALD_NUMBER * (AnimationUtils.currentAnimationTimeMillis()-anim.getStartTime())) / anim.getDuration());
      if(emeraldNumber > EMERALD_NUMBER)
      {
        emeraldNumber = EMERALD_NUMBER;
      }
      else if(emeraldNumber <= 0)
      {
        emeraldNumber = 0;
      }
      
      canvas.drawText(getResources().getString(R.string.app_name), textPos.getX(), textPos.getY(), paint);
      
      int tileSize = getTileSize();
      
      for(int i = 0; i < emeraldNumber; i++)
      {      
        // The upper row fills from right to left, mirroring the lower row, which fills from left
        // to right.
        canvas.drawBitmap(bitmap, emeraldPos.getX() + (EMERALD_NUMBER - 1 - i) * tileSize, emeraldPosY2, paint);
        canvas.drawBitmap(bitmap, emeraldPos.getX() + i * tileSize, emeraldPos.getY(), paint);
      }
      
      // Requests the next frame, so drawing continues for as long as this view is shown.
      invalidate();
    }
    catch(Exception e)
    {
      // drawing errors are ignored, the intro is not essential
    }
  }
}
