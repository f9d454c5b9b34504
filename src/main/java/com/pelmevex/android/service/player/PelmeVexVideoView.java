/*
 * Reports its own start, pause, stop and seek calls to an optional PlaybackListener. Each report
 * is made after the VideoView call returns, except the seek direction, which is reported before
 * seeking.
 */
package com.pelmevex.android.service.player;

import android.content.Context;
import android.widget.VideoView;

/**
 * A VideoView that tells its PlaybackListener when it is started, paused, stopped or seeked.
 */
public class PelmeVexVideoView extends VideoView {

	private PlaybackListener listener;

	public PelmeVexVideoView(Context context) {
		super(context);
	}

	public void setPlaybackListener(PlaybackListener l) {
		listener = l;
	}

	@Override
	public void start() {
		super.start();
		if (listener != null)
			listener.onPlaybackStarted();
	}

	@Override
	public void pause() {
		super.pause();
		if (listener != null)
			listener.onPlaybackPaused();
	}

	@Override
	public void stopPlayback() {
		super.stopPlayback();
		if (listener != null)
			listener.onPlaybackStopped();
	}

	@Override
	public void seekTo(int msec) {
		if (listener != null) {
			// Direction is judged against the position before the seek; a seek to the current
			// position counts as forward.
			if (msec >= getCurrentPosition())
				listener.onSeekForwardStarted();
			else
				listener.onSeekBackwardStarted();
		}
		super.seekTo(msec);
		// MediaPlayer seeks run asynchronously, so onSeekStopped marks that the seek request
		// returned, not that playback reached the new position.
		if (listener != null)
			listener.onSeekStopped();
	}
}
