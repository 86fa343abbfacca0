/*
 * Draws a puzzle board of 16 by 12 tiles beside a control panel, and turns key presses,
 * touch-downs and swipes into moves and commands on a Level model. onSizeChanged derives tile and
 * button sizes from the view size, renders each drawable into a bitmap of that size in tileArray,
 * and fixes every on-screen position. onDraw and onDown read those positions, so nothing is drawn
 * or hit until a pass with width at least the height has run. Every input path ends in doAction,
 * which changes the Level, plays sounds from the SoundPool loaded in the constructor and calls
 * invalidate to redraw. setLevel must be called before any input or drawing, since those paths use
 * the level without a null check.
 */
package com.game.android.emerald;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class LevelView extends View
	implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
	// Attributes, constants
	private static final byte LEFT			= 5;
	private static final byte RIGHT			= 6;
	private static final byte UP			= 7;
	private static final byte DOWN			= 8;
	private static final byte RESTART		= 9;
	private static final byte MINUS			= 10;
	private static final byte PLUS			= 11;
	private static final byte MINUS_DISABLED= 12;
	private static final byte PLUS_DISABLED	= 13;
	private static final byte SOUND_ON		= 14;
	private static final byte SOUND_OFF		= 15;
	private static final byte BALL_OR_CUBE1	= 16;
	private static final byte BALL_OR_CUBE2	= 17;
	
	/**
	 * Read by onSizeChanged, so it only takes effect at the next size pass, where it narrows the
	 * tiles to leave room for ads and moves the panel contents down.
	 */
	private boolean		adsVisible;
	/**
	 * marginTop centres the 12 rows vertically, tileSize and buttonSize are in pixels, and
	 * gridWidth is 16 tiles wide.
	 */
	private int			marginTop, buttonSize, tileSize, gridWidth;
	/**
	 * Sound ids returned by SoundPool.load; PlaySound passes them to play.
	 */
	private int			ballSound, cubeSound, changeSound, applauseSound, emeraldSound;
	private Point		minusPos, plusPos, text1Pos, text2Pos, restartPos, upPos, downPos, leftPos, rightPos, ballOrCubePos;
	private Point		soundOnOffPos;
	/**
	 * Eighteen slots, so the highest index, BALL_OR_CUBE2 = 17, still fits.
	 */
	private Bitmap[]	tileArray	= new Bitmap[18];
	private Level		level;
	private Paint		paint		= new Paint();
	private SoundPool	soundPool;
	private GestureDetector	gestureScanner;
	/**
	 * Compared with the fling velocities GestureDetector reports, which are in pixels per second.
	 */
	private static final int	SWIPE_THRESHOLD_VELOCITY = 176;
	
	// Constructor
	public LevelView (Context context, AttributeSet attributSet)
	{
		super (context, attributSet);
		
		// The view listens to its own gestures; the double-tap callbacks all return false, so only
		// onDown and onFling act.
		this.setGestureScanner (new GestureDetector (context, this));
		this.getGestureScanner().setOnDoubleTapListener (this);
		
		this.paint.setARGB (255, 255, 255, 255);
		this.paint.setAntiAlias (true);
		this.paint.setTextAlign (Paint.Align.CENTER);
		
		// Load sounds
		if (!isInEditMode())
		{
			// Up to four sounds can play at once, on the music stream, so the playback volume
			// follows that stream.
			SoundPool sp = new SoundPool (4, AudioManager.STREAM_MUSIC, 0);
			this.setSoundPool (sp);
			this.ballSound = sp.load (context, R.raw.ball, 1);
			this.cubeSound = sp.load (context, R.raw.cube, 1);
			this.changeSound = sp.load (context, R.raw.change, 1);
			this.applauseSound = sp.load (context, R.raw.applause, 1);
			this.emeraldSound = sp.load (context, R.raw.emerald, 1);
		}
		
		this.setFocusable (true);			// make sure we get key events
		// Keeping focus in touch mode means onKeyDown still gets keys after the screen has been
		// touched.
		this.setFocusableInTouchMode (true);		
	}

	// Getter/setter
	private SoundPool getSoundPool() { return soundPool; }
	private void setSoundPool (SoundPool soundPool) { this.soundPool = soundPool; }
	private GestureDetector getGestureScanner() { return gestureScanner; }
	private void setGestureScanner (GestureDetector gestureScanner) { this.gestureScanner = gestureScanner; }
	private int getTileSize() { return tileSize; }
	private void setTileSize (int tileSize) { this.tileSize = tileSize; }
	private int getGridWidth() { return gridWidth; }
	private void setGridWidth (int gridWidth) { this.gridWidth = gridWidth; }
	private int getButtonSize() { return buttonSize; }
	private void setButtonSize (int buttonSize) { this.buttonSize = buttonSize; }
	public Level getLevel() { return level; }
	public void setLevel (Level level) { this.level = level; }
	public void setAdsVisible (boolean adsVisible)	{ this.adsVisible = adsVisible; }
	private Bitmap[] getTileArray() { return this.tileArray; }

	// Methods
	private void LoadTile (byte type, Drawable drawable)
	{
		LoadTile (type, drawable, false);
	}

	/**
	 * Renders the drawable into a square bitmap of the current button or tile size, so both sizes
	 * must be set before this is called; each call replaces whatever bitmap the slot held.
	 */
	private void LoadTile (byte type, Drawable drawable, boolean button)
	{
		// Create bitmap
		int size = button ? this.getButtonSize() : this.getTileSize();
		Bitmap bitmap = Bitmap.createBitmap (size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas (bitmap);

		// Load drawable which may be xml
		drawable.setBounds (0, 0, size, size);
		drawable.draw (canvas);

		// Store bitmap
		this.getTileArray() [type] = bitmap;		
	}
	
	private boolean Contains (Point point, MotionEvent me)
	{
		return Contains (point, me, false);
	}
	
	/**
	 * Hit test with inclusive edges against a square whose side is the button or tile size. For
	 * example, point (100, 50) with size 40 matches x from 100 to 140 and y from 50 to 90.
	 */
	private boolean Contains (Point point, MotionEvent me, boolean button)
	{
		float x = me.getX();
		float y = me.getY();
		int x1 = point.getX();
		int y1 = point.getY();
		int size = button ? this.getButtonSize() : this.getTileSize();
		
		return (x >= x1 && x <= x1+size && y >= y1 && y <= y1+size);
	}
	
	/**
	 * Volume is the ratio of the current music stream volume to its maximum, so 7 of 15 plays at
	 * about 0.47; a full ratio is lowered to 0.99.
	 */
	private void PlaySound (int sound)
	{
		if (this.getLevel().getSoundOn())
		{
			AudioManager mgr = (AudioManager)this.getContext().getSystemService (Context.AUDIO_SERVICE);
			float leftVolume = (float)mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float rightVolume = leftVolume;
			if (leftVolume >= 1.0f)
				leftVolume = rightVolume = 0.99f;
			// Priority 1, no loop, normal playback rate.
			this.getSoundPool().play (sound, leftVolume, rightVolume, 1, 0, 1.0f);
		}
	}
	/**
	 * Plays a built-in view sound effect such as a key click, but only while the level has sound
	 * on.
	 */
	private void PlaySoundEffect (int sound)
	{
		if (this.getLevel().getSoundOn())
			playSoundEffect (sound);
	}

	@Override
	protected void onSizeChanged (int w, int h, int oldwidth, int oldheight)
	{
		// Layout is skipped in the editor, for negative sizes and when width is below height;
		// positions then keep their earlier values, or stay null if no pass has run.
		if (isInEditMode() || w < 0 || h < 0 || w < h)
			return;
			
		// Get display density
		int density = this.getResources().getDisplayMetrics().densityDpi;
	   
		// Width reserved for ads
		int adsWidth = 0;
		// Two inches' worth of pixels, since densityDpi is pixels per inch.
		if (this.adsVisible)
			adsWidth = getResources().getDisplayMetrics().densityDpi * 2;
		
		// Adjust tile size; the grid leaves the panel at least two tiles of width, so minus and plus
		// sit side by side
		int tileSize2 = Math.min (h / 12, w / 18);
		// With ads the grid must also fit beside them; at 1280 px wide and 160 dpi the ads take
		// 320 px, which gives (1280 - 320) / 16 = 60.
		if (adsWidth != 0)
			tileSize2 = Math.min (tileSize2, (w-adsWidth)/16);
		
		// Compute margin top
		this.marginTop = (h - tileSize2*12)/ 2;

		// Compute y position (may be different from margin top because of ads)
		int y = 0;
		// With ads the panel starts ceil(0.325 × densityDpi) pixels below marginTop; without ads
		// it starts at the top of the view.
		if (this.adsVisible)
			y = marginTop + (int)Math.ceil (0.325 * getResources().getDisplayMetrics().densityDpi);

		// Set tile size
		this.setTileSize (tileSize2);
		
		// Set grid width
		int gridwidth = tileSize2*16;
		this.setGridWidth (gridwidth);

		// Set button size
		this.setButtonSize (Math.min ((w-gridwidth) / 4, (int)(0.5*density)));
		
		// Load tiles when size have been determined
		Resources resources = getResources();
		// Tiles must be rebuilt whenever the sizes change, because LoadTile reads them. Board
		// tiles, minus, plus and sound use tileSize, while arrows, restart and the ball/cube
		// button use buttonSize: the smaller of a quarter of the panel width and half an inch, so
		// a 320 px panel at 320 dpi gives min(80, 160) = 80.
		this.LoadTile (Level.EMPTY, resources.getDrawable (R.drawable.empty));
		this.LoadTile (Level.WALL, resources.getDrawable (R.drawable.wall));
		this.LoadTile (Level.EMERALD, resources.getDrawable (R.drawable.emerald));
		this.LoadTile (Level.BALL, resources.getDrawable (R.drawable.ball));
		this.LoadTile (Level.CUBE, resources.getDrawable (R.drawable.cube));
		this.LoadTile (LEFT, resources.getDrawable (R.drawable.left), true);
		this.LoadTile (RIGHT, resources.getDrawable (R.drawable.right), true);
		this.LoadTile (UP, resources.getDrawable (R.drawable.up), true);
		this.LoadTile (DOWN, resources.getDrawable (R.drawable.down), true);
		this.LoadTile (RESTART, resources.getDrawable (R.drawable.restart), true);
		// The ball and cube drawables are loaded a second time, at button size, for the button
		// that shows which piece is controlled.
		this.LoadTile (BALL_OR_CUBE1, resources.getDrawable (R.drawable.ball), true);
		this.LoadTile (BALL_OR_CUBE2, resources.getDrawable (R.drawable.cube), true);
		this.LoadTile (MINUS, resources.getDrawable (R.drawable.minus));
		this.LoadTile (PLUS, resources.getDrawable (R.drawable.plus));
		this.LoadTile (MINUS_DISABLED, resources.getDrawable (R.drawable.minus_d));
		this.LoadTile (PLUS_DISABLED, resources.getDrawable (R.drawable.plus_d));
		this.LoadTile (SOUND_ON, resources.getDrawable (R.drawable.soundon));
		this.LoadTile (SOUND_OFF, resources.getDrawable (R.drawable.soundoff));

		// Set paint text size and compute coordinates
		int textsize = (w-gridwidth)/7;
		// Text height is a seventh of the panel width, for example 320 / 7 = 45.
		this.paint.setTextSize (textsize);
		// Minus sits at the left edge of the panel and plus flush with the right edge, both one
		// tile below y.
		this.minusPos = new Point (gridwidth, y+tileSize2); 
		this.plusPos = new Point (w-tileSize2, y+tileSize2); 
		int middle = gridwidth + (w-gridwidth)/2;
		// Moves the baseline so the text is centred in a band one tile high; ascent is negative.
		// With a 60 px tile, ascent -40 and descent 10, the offset is 30 - (-30) / 2 = 45, and
		// text2 shares the row of minus and plus.
		y += (int)(tileSize2/2-(paint.ascent()+paint.descent())/2); 
		this.text1Pos = new Point (middle, y);
		this.text2Pos = new Point (middle, y+tileSize2);

		// Compute coordinates
		this.restartPos = new Point (middle-buttonSize/2, (int)(y+1.5*tileSize2));
		
		// The centre row of the arrow cross is the lower of 2.5 buttons below restart and three
		// buttons above the bottom edge.
		y = (int)Math.max (this.restartPos.getY() + 2.5*this.buttonSize, h - this.buttonSize*3);
		// The cross is centred 2.5 buttons from the right edge, with arms one button plus a
		// quarter-button gap away; at an 80 px button the right arrow spans w-100 to w-20.
		middle = (int)(w-2.5*this.buttonSize);
		int padding = (int)(0.25*this.buttonSize);
		this.upPos = new Point (middle, y-this.buttonSize-padding);
		this.downPos = new Point (middle, y+this.buttonSize+padding);
		this.leftPos = new Point (middle-this.buttonSize-padding, y);
		this.rightPos = new Point (middle+this.buttonSize+padding, y);
		this.ballOrCubePos = new Point (middle, y);
		
		// The sound toggle takes the bottom-right tile of the view.
		this.soundOnOffPos = new Point (w-tileSize2, h-tileSize2);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Each view loads its own pool; free its native audio when the view leaves its window
		if (this.getSoundPool() != null)
			this.getSoundPool().release();
	}

	// Implement doAction
	private boolean doAction (byte action)
	{
		// Handle action
		byte offsetx = 0;
		byte offsety = 0;
		Level level = this.getLevel();
		// Direction actions only set an offset that is handled below. Every other action changes
		// the Level and redraws at once, and codes with no case have no effect.
		switch (action)
		{
		case LEFT: offsetx = -1; break;
		case RIGHT: offsetx = 1; break;
		case UP: offsety = -1; break;
		case DOWN: offsety = 1; break;
		case RESTART:
			// The click plays only when Restart returns true, but the view redraws in either case.
			if (level.Restart())
				this.PlaySoundEffect (AudioManager.FX_KEY_CLICK);
			invalidate();
			break;
   		case MINUS:
			// The boolean from setLevelNb decides whether the click plays; onDraw greys out minus
			// at level 0 and plus at getMaxLevelNb.
			if (level.setLevelNb (level.getLevelNb() - 1))
				this.PlaySoundEffect (AudioManager.FX_KEY_CLICK);
			invalidate();
			break;
		case PLUS:
			if (level.setLevelNb (level.getLevelNb() + 1))
				this.PlaySoundEffect (AudioManager.FX_KEY_CLICK);
			invalidate();
			break;
		// Only flips the flag; onDraw chooses the sound-on or sound-off image from it.
		case SOUND_ON:
			level.ToogleSound();
			invalidate();
			break;
		case BALL_OR_CUBE1:
			// Switches the piece the arrows move; the change sound plays only when sound is on,
			// because PlaySound checks that.
			level.setControllingBall (!level.getControllingBall());
			this.PlaySound (this.changeSound);
			invalidate();
			break;
		}
		if (offsetx != 0 || offsety != 0)
		{
			// The emerald count is saved before the move so that a pickup shows up as a change in
			// the count.
			int saveCpt = level.getEmeraldNumber();
			if (level.Move (offsetx, offsety))
			{
				if (level.getControllingBall())
					this.PlaySound (this.ballSound);
				else
					this.PlaySound (this.cubeSound);
				if (saveCpt != level.getEmeraldNumber())
				{
					this.PlaySound (this.emeraldSound);
					// When the count reaches zero the applause plays and the two-argument
					// setLevelNb moves on to the next level.
					if (level.getEmeraldNumber() == 0)
					{
						this.PlaySound (this.applauseSound);
						level.setLevelNb (level.getLevelNb() + 1, true);
					}
				}
				invalidate();
			}
		}
		// Always true, so onDown and onFling report the event as handled even when no move
		// happened.
		return true;
	}
	
	// Implement onKeyDown
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
	{
    	// The superclass gets the key first; only keys it leaves unhandled are mapped here.
    	if (super.onKeyDown (keyCode, event))
    		return true;
    	
        switch (keyCode)
        {
	        case KeyEvent.KEYCODE_DPAD_LEFT:
	            this.doAction (LEFT);
	            return true;
	        case KeyEvent.KEYCODE_DPAD_RIGHT:
	            this.doAction (RIGHT);
	            return true;
	        case KeyEvent.KEYCODE_DPAD_UP:
	            this.doAction (UP);
	            return true;
	        case KeyEvent.KEYCODE_DPAD_DOWN:
	            this.doAction (DOWN);
	            return true;
	        case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
	        case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_BUTTON_X:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
			case KeyEvent.KEYCODE_BUTTON_1:
			case KeyEvent.KEYCODE_BUTTON_2:
	            this.doAction (BALL_OR_CUBE1);
	            return true;
			// Back is consumed here to restart the level, so it never reaches the default back
			// handling.
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_R:
			case KeyEvent.KEYCODE_DEL:
			case KeyEvent.KEYCODE_BUTTON_Y:
			case KeyEvent.KEYCODE_BUTTON_START:
			case KeyEvent.KEYCODE_ESCAPE:
	            this.doAction (RESTART);
	            return true;
			case KeyEvent.KEYCODE_I:
			case KeyEvent.KEYCODE_PLUS:
			case KeyEvent.KEYCODE_BUTTON_R1:
			case KeyEvent.KEYCODE_BUTTON_R2:
	            this.doAction (PLUS);
	            return true;
			case KeyEvent.KEYCODE_K:
			case KeyEvent.KEYCODE_MINUS:
			case KeyEvent.KEYCODE_BUTTON_L1:
			case KeyEvent.KEYCODE_BUTTON_L2:
	            this.doAction (MINUS);
	            return true;
			case KeyEvent.KEYCODE_S:
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_BUTTON_SELECT:
	            this.doAction (SOUND_ON);
	            return true;
        // Unmapped keys return false so other handlers can take them.
        default: return false;
        }
	}

    // Implement onDraw
    @Override
	public void onDraw (Canvas canvas)
	{
		super.onDraw (canvas);
		// text1Pos is set only at the end of a full size pass, which also fills every tileArray
		// slot drawn here.
		if (!isInEditMode() && text1Pos != null)
		{
			// Draw level
			Level level = this.getLevel();
			Resources resources = getResources();
			
			// Draw text
	     	int nb = level.getLevelNb();
			canvas.drawText (resources.getString(R.string.app_name), this.text1Pos.getX(), this.text1Pos.getY(), this.paint);			
			canvas.drawText (resources.getString(R.string.level) + " " + nb, this.text2Pos.getX(), this.text2Pos.getY(), this.paint);
			if (nb==0)
				canvas.drawBitmap (this.tileArray[MINUS_DISABLED], this.minusPos.getX(), this.minusPos.getY(), this.paint);
			else
				canvas.drawBitmap (this.tileArray[MINUS], this.minusPos.getX(), this.minusPos.getY(), this.paint);
			if (nb==level.getMaxLevelNb())
				canvas.drawBitmap (this.tileArray[PLUS_DISABLED], this.plusPos.getX(), this.plusPos.getY(), this.paint);
			else
				canvas.drawBitmap (this.tileArray[PLUS], this.plusPos.getX(), this.plusPos.getY(), this.paint);
			if (level.getSoundOn())
				canvas.drawBitmap (this.tileArray[SOUND_ON], this.soundOnOffPos.getX(), this.soundOnOffPos.getY(), this.paint);
			else
				canvas.drawBitmap (this.tileArray[SOUND_OFF], this.soundOnOffPos.getX(), this.soundOnOffPos.getY(), this.paint);
			
			// Draw buttons
			canvas.drawBitmap (this.tileArray[RESTART], this.restartPos.getX(), this.restartPos.getY(), this.paint);
			canvas.drawBitmap (this.tileArray[UP], this.upPos.getX(), this.upPos.getY(), this.paint);
			canvas.drawBitmap (this.tileArray[DOWN], this.downPos.getX(), this.downPos.getY(), this.paint);
			canvas.drawBitmap (this.tileArray[LEFT], this.leftPos.getX(), this.leftPos.getY(), this.paint);
			canvas.drawBitmap (this.tileArray[RIGHT], this.rightPos.getX(), this.rightPos.getY(), this.paint);
			// The button shows the ball image while the ball is controlled and the cube image
			// otherwise.
			if (level.getControllingBall())
				canvas.drawBitmap (this.tileArray[BALL_OR_CUBE1], this.ballOrCubePos.getX(), this.ballOrCubePos.getY(), this.paint);
			else
				canvas.drawBitmap (this.tileArray[BALL_OR_CUBE2], this.ballOrCubePos.getX(), this.ballOrCubePos.getY(), this.paint);
			
			// Draw level
			int size = this.getTileSize();
			Bitmap tiles[] = this.getTileArray(); 
			// The grid is indexed [x][y], 16 columns by 12 rows, as Levels builds it. Cells
			// holding a ball or a cube draw as empty; ball and cube come after so they appear on
			// top, ball over cube.
			for (int i=0; i<16; ++i)
				for (int j=0; j<12; ++j)
				{
					byte tile = level.getLevel()[i][j];
					Bitmap bitmap;
					// Only walls and emeralds have their own tile, the rest is drawn empty
					if (tile==Level.WALL || tile==Level.EMERALD)
						bitmap = tiles[tile];
					else
						bitmap = tiles[Level.EMPTY];
					// For example, with 60 px tiles and a 40 px margin, cell (3, 2) is drawn at
					// (180, 160).
					canvas.drawBitmap  (bitmap, i*size, marginTop+j*size, this.paint);
				}
			// Draw cube
			Point point = level.getCubePosition();
			Bitmap bitmap = tiles[Level.CUBE];
			canvas.drawBitmap (bitmap, point.getX()*size, marginTop+point.getY()*size, this.paint);
			
			// Draw ball
			point = level.getBallPosition();
			bitmap = tiles[Level.BALL];
			canvas.drawBitmap (bitmap, point.getX()*size, marginTop+point.getY()*size, this.paint);
		}
	}

    @Override
    public boolean onTouchEvent (MotionEvent event)
	{
		// The gesture detector only sees events the base View did not consume; it is what calls
		// onDown and onFling.
		return super.onTouchEvent (event) || this.getGestureScanner().onTouchEvent (event);
	}
	   
    // Implements OnGestureListener
    @Override
    public boolean onDown (MotionEvent event)
	{
    	// Buttons act on touch-down; first match wins. Returning true for any other point keeps
    	// the rest of the gesture coming, which onFling needs. Until a landscape size pass has set
    	// the positions, as onDraw checks through text1Pos, nothing is hit.
    	if (this.text1Pos == null)
    		return false;
    	if (this.Contains (this.leftPos, event, true))
    		return this.doAction (LEFT);
    	else if (this.Contains (this.rightPos, event, true))
    		return this.doAction (RIGHT);
    	else if (this.Contains (this.upPos, event, true))
    		return this.doAction (UP);
    	else if (this.Contains (this.downPos, event, true))
    		return this.doAction (DOWN);
    	else if (this.Contains (this.restartPos, event, true))
    		return this.doAction (RESTART);
    	else if (this.Contains (this.minusPos, event))
    		return this.doAction (MINUS);
    	else if (this.Contains (this.plusPos, event))
    		return this.doAction (PLUS);
    	else if (this.Contains (this.ballOrCubePos, event, true))
    		return this.doAction (BALL_OR_CUBE1);
    	else if (this.Contains (this.soundOnOffPos, event))
    		return this.doAction (SOUND_ON);
    	else 
    		return true;
	}
	   
    @Override
	   public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	   {
		// e1 is the touch-down and e2 the point where the fling ends; the differences are
		// absolute, so direction is read again from the raw coordinates below.
		float diffX = Math.abs (e1.getX() - e2.getX());
		float diffY = Math.abs (e1.getY() - e2.getY());
		// Swipes shorter than one tile on both axes are rejected; with 60 px tiles a 40 by 30 px
		// swipe does nothing.
		int size = getTileSize();
	
		// Return immediately for impossible swipes
		if (diffX < size && diffY < size)
			return false;
		
		// Determine which of ball or cube will be moved
		if (!getBallOrCube (e1.getX(), e1.getY()))
			return false;
	
		// Handle swipe direction
		if (diffX > diffY)
		{
			// Swipe must be fast enough
			if (Math.abs (velocityX) > SWIPE_THRESHOLD_VELOCITY)
				return e1.getX() > e2.getX() ? this.doAction (LEFT) : this.doAction (RIGHT);
		}
		else
		{
			// The larger axis decides the direction, and on the vertical axis a falling y means
			// up. A swipe that is too slow returns false without moving, yet getBallOrCube may
			// already have switched the controlled piece.
			if (Math.abs (velocityY) > SWIPE_THRESHOLD_VELOCITY)
				return e1.getY() > e2.getY() ? this.doAction (UP) : this.doAction (DOWN);
		}
		return false;
	}
	 
	/**
	 * Makes whichever piece is nearer the swipe start the controlled one, and returns false when
	 * both centres are more than two tiles away (120 px with 60 px tiles). Equal distances select
	 * the cube.
	 */
	private boolean getBallOrCube (float x, float y)
	{
		// Compute distance between finger and cube
		double distanceCube = this.getDistance (x, y, this.level.getCubePosition());
	
		// Compute distance between finger and ball
		double distanceBall = this.getDistance (x, y, this.level.getBallPosition());
		
		// Determine which one will be controlled
		double max = tileSize*2;
		if (distanceBall>max && distanceCube>max)
			return false;
			
		this.level.setControllingBall (distanceCube>distanceBall);
		return true;
	}

	/**
	 * Pixel distance from (x, y) to the centre of a grid cell; with 60 px tiles and a 40 px
	 * margin, cell (2, 3) is centred at (150, 250).
	 */
	private double getDistance (float x, float y, Point point)
	{
		double distanceX = x - this.tileSize * (point.getX()+0.5);
		double distanceY = y - this.marginTop - (point.getY()+0.5) * this.tileSize;
		return Math.sqrt (distanceX * distanceX + distanceY * distanceY);
	}

	/**
	 * The remaining gesture callbacks do nothing, and those that return false leave the event
	 * unconsumed.
	 */
	@Override
	public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress (MotionEvent event) {}

	@Override
	public boolean onSingleTapUp (MotionEvent event) { return false; }

	@Override
	public void onLongPress (MotionEvent event) {}

	// Implements OnDoubleTapListener
	@Override
	public boolean onDoubleTap (MotionEvent event) { return false; }

	/**
	 * Double-tap events are not consumed, so onDown still handles each touch on its own.
	 */
	@Override
	public boolean onDoubleTapEvent (MotionEvent event) { return false; }

	@Override
	public boolean onSingleTapConfirmed (MotionEvent event) { return false; }
}
