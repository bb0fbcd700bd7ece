// Stand-in for the phone's Nokia UI API. Draws one-bit pixels, a set bit black and a clear bit
// white, where the mask (if any) has its bit set. Format 1 packs 8 pixels to a byte along a row,
// offset and scanlength in pixels; format -1 makes each byte a column of 8 pixels.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	/**
	 * manipulation is ignored here; Nokia's drawPixels flips and rotates by it.
	 */
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{	return new DirectGraphics()
		{	public void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength,
								   int x, int y, int width, int height, int manipulation, int format)
			{	int[] rgb = new int[width*height];
				for (int row=0;row<height;row++)
				{	for (int col=0;col<width;col++)
					{	int index,bit;
						// Any format other than 1 is read as vertical here, whereas Nokia rejects
						// unsupported formats.
						if (format==1)
						{	index=offset+row*scanlength+col;
							bit=0x80>>(index&7);
							index>>=3;
						}
						else
						{	index=offset+row/8*scanlength+col;
							bit=1<<(row&7);
						}
						if (transparencyMask==null||(transparencyMask[index]&bit)!=0)
							rgb[row*width+col]=(pixels[index]&bit)!=0?0xff000000:0xffffffff;
					}
				}
				g.drawImage(Image.createRGBImage(rgb,width,height,true),x,y,Graphics.TOP|Graphics.LEFT);
			}
		};
	}
}
