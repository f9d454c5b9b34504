/*
 * Keeps the state of a video player and forwards commands to a PlayerListener when one is set.
 * With no listener, play, pause and stop only change the local playback state. Frame and
 * control-style changes are always stored locally and also forwarded. Times are held as integers
 * and reported as floats divided by TIME_FACTOR.
 */
package com.pelmevex.android.service.mdos.local;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;

public class Player {

	/**
	 * Divisor for reported times: a stored 2500 is returned as 2.5.
	 */
	private static final int TIME_FACTOR = 1000;
	private final PelmeVexService context;
	private final String url;
	private volatile int x;
	private volatile int y;
	private volatile int width;
	private volatile int height;
	// 0 stopped, 1 playing, 2 paused, 3 interrupted, 4 seeking forward, 5 seeking backward
	private volatile int playbackState;
	/**
	 * Starts at 1; setFullscreen sets 2 and controlStyle stores whatever value it is given.
	 */
	private volatile int controlStyle;
	private volatile int currentPlaybackTime;
	private volatile int duration;
	private volatile PlayerListener listener;

	public Player(PelmeVexService context, String url)
	{
		this.context = context;
		this.url = url;
		this.x = 0;
		this.y = 0;
		this.width = 0;
		this.height = 0;
		this.duration = 0;
		this.currentPlaybackTime = 0;
		this.playbackState = 0;
		this.controlStyle = 1;
	}

	public String getUrl()
	{
		return url;
	}

	public void setlistener(PlayerListener l)
	{
		listener = l;

	}

	public void play()
	{
		Loggy.player("play()");
		// With a listener, playbackState is not changed here; only setPlaybackState updates it in
		// that case.
		if(listener != null) listener.play();
		else playbackState = 1;
	}

	public void pause()
	{
		Loggy.player("pause()");
		if(listener != null) listener.pause();
		else playbackState = 2;
	}

	public void stop()
	{
		Loggy.player("stop()");
		if(listener != null) listener.stop();
		else playbackState = 0;
	}

	public void setFullscreen()
	{
		Loggy.player("setFullscreen()");
		if(listener != null) listener.setFullscreen();
		controlStyle = 2;
	}

	public void controlStyle(int c)
	{
		if(listener != null) listener.setControlStyle(c);
		controlStyle = c;
	}

	public int getControlStyle()
	{
		return controlStyle;
	}

	public void setPlaybackState(int playbackState) {
		this.playbackState = playbackState;
	}

	private String playbackStateToString(int state)
	{
		switch(state)
		{
			case 0:
				return "Stopped";
			case 1:
				return "Playing";
			case 2:
				return "Paused";
			case 3:
				return "Interrupted";
			case 4:
				return "Seeking forward";
			case 5:
				return "Seeking backward";
			default:
				// Any other state prints as its number, so 7 gives "7".
				return "" + state;
		}
	}

	public int playbackState()
	{
		Loggy.player("playbackState(): " + playbackStateToString(playbackState));
		return playbackState;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public float duration()
	{
		// The log uses integer division, so a duration of 2500 logs as 2 while 2.5 is returned.
		Loggy.player("duration():"+duration/TIME_FACTOR);
		return (float)duration/(float)TIME_FACTOR;
	}

	public float currentPlaybackTime()
	{
		if(listener != null) 
		{
			// Caches the listener's value so getCurrentPlaybackTime returns it later; without a
			// listener the last cached value is reported.
			this.currentPlaybackTime = listener.currentPlaybackTime();
			Loggy.player("currentPlaybackTime(" + (float)currentPlaybackTime/(float)TIME_FACTOR + ")");
			return (float)currentPlaybackTime/(float)TIME_FACTOR;
		}
		else
			Loggy.player("currentPlaybackTime((" + (float)currentPlaybackTime/(float)TIME_FACTOR + "))");
		return (float)currentPlaybackTime/(float)TIME_FACTOR;
	}

	public void setEndPlaybackTime()
	{
		// Moves the cached time to the end, in the same integer units as setDuration.
		currentPlaybackTime = duration;
	}

	public int getCurrentPlaybackTime()
	{
		return currentPlaybackTime;
	}

	public void _setFrame(int x,int y,int w,int h)
	{
		Loggy.player("setFrame(" + x + ", " + y + ", " + w + ", " + h + ")");
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;

		if(listener != null) listener.setFrame(x, y, w, h);

	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
}
