/*
 * Callbacks PelmeVexVideoView makes for its own playback calls; every seek gives a forward or
 * backward start and then a stop.
 */
package com.pelmevex.android.service.player;

/**
 * Told by PelmeVexVideoView when its own start, pause, stop and seeks happen.
 */
public interface PlaybackListener {
	void onPlaybackStarted();

	void onPlaybackPaused();

	void onPlaybackStopped();

	void onSeekForwardStarted();

	void onSeekBackwardStarted();

	void onSeekStopped();
}
