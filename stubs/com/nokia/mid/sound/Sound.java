// Stand-in for the phone's Nokia UI API: a tone, handed to MIDP's Manager.playTone.
package com.nokia.mid.sound;

import javax.microedition.media.Manager;

public class Sound
{
	private final int note,
					  duration;

	public Sound(int freq, long duration)
	{	note = (int)Math.round(69+12*Math.log(freq/440.0)/Math.log(2));
		this.duration = (int)duration;
	}

	/**
	 * Plays once at volume 100 whatever loop is; Nokia's Sound repeats loop times.
	 */
	public void play(int loop)
	{	try {
			Manager.playTone(note,duration,100);
		}
		catch (Exception e) { }
	}
}
