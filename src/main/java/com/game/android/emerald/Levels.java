/*
 * Builds a grid indexed [x][y], 16 columns by 12 rows, from one string of the levels array, one
 * numeric character per cell, filled row by row.
 */
package com.game.android.emerald;

import android.content.res.Resources;

public class Levels
{
	// Returns byte[][] representing the puzzle
	public static byte[][] GetLevel (Resources resources, int levelNb)
	{
		byte[][] bytes = new byte[16][12];
		int x = 0;
		int y = 0;
		char[] array = resources.getStringArray (R.array.levels)[levelNb].toCharArray(); 
		for (char c: array)
		{
			bytes[x][y] = (byte)Character.getNumericValue (c);
			if (++x == 16)
			{
				x = 0;
				++y;
			}
		}
		return bytes;
	}
}
