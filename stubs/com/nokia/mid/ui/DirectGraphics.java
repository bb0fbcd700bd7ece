// Stand-in for the phone's Nokia UI API: the one drawing call that iceCanvas makes.
package com.nokia.mid.ui;

/**
 * Only drawPixels; Nokia's DirectGraphics declares many more methods.
 */
public interface DirectGraphics
{
	void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format);
}
