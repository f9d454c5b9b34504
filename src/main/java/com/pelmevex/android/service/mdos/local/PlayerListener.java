/*
 * Receives the playback commands a Player forwards to the view that plays its video, and reports
 * the current position back.
 */
package com.pelmevex.android.service.mdos.local;

/**
 * Receives the calls a Player forwards to the view that plays its video.
 */
public interface PlayerListener {

	public void play();

	public void pause();

	public void stop();

	public void setFullscreen();

	public void setControlStyle(int style);

	// In milliseconds.
	public int currentPlaybackTime();

	public void setFrame(int x, int y, int w, int h);
}
