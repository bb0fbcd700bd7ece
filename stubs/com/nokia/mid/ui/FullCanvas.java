// Stand-in for the phone's Nokia UI API: a canvas that takes the whole display.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * addCommand is not blocked here; Nokia's FullCanvas throws IllegalStateException on it.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{	setFullScreenMode(true);
	}
}
