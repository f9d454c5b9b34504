// Stand-in for the LiveRail SDK's AdView (an outside ad SDK, not rebuilt): a plain View that plays no video.
// It raises the VPAID events a played ad raises, in order, on the main looper: AdLoaded after initAd (AdError
// when it gets no params), AdStarted, AdImpression and AdVideoStart after startAd, AdPaused on pauseAd, and
// once resumed AdPlaying, the quartiles, AdVideoComplete and AdStopped.
package com.liverail.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.liverail.library.events.VPAIDEvent;
import com.liverail.library.events.VPAIDEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * startAd and pauseAd raise their events at once on the caller's thread. The quartiles come one
 * per main-looper turn from a single self-reposting runnable, which stops when pauseAd clears
 * playing.
 */
public class AdView extends View {
	private static final String[] PROGRESS = { "AdVideoFirstQuartile", "AdVideoMidpoint", "AdVideoThirdQuartile",
			"AdVideoComplete", "AdStopped" };
	private final Map<String, List<VPAIDEventListener>> listeners = new HashMap<String, List<VPAIDEventListener>>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debug;
	private boolean started;
	private boolean playing;
	private int progress;

	public AdView(Context context) {
		super(context);
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void addEventListener(String type, VPAIDEventListener listener) {
		List<VPAIDEventListener> list = listeners.get(type);
		if (list == null)
			listeners.put(type, list = new ArrayList<VPAIDEventListener>());
		list.add(listener);
	}

	public void initAd(Map<String, Object> params) {
		final String type = params == null || params.isEmpty() ? "AdError" : "AdLoaded";
		handler.post(new Runnable() {
			public void run() {
				raise(type);
			}
		});
	}

	public void startAd() {
		if (started)
			return;
		started = true;
		raise("AdStarted");
		raise("AdImpression");
		raise("AdVideoStart");
	}

	public void pauseAd() {
		if (!started)
			return;
		playing = false;
		raise("AdPaused");
	}

	public void resumeAd() {
		if (!started || playing || progress >= PROGRESS.length)
			return;
		playing = true;
		raise("AdPlaying");
		handler.removeCallbacks(step);
		handler.post(step);
	}

	private final Runnable step = new Runnable() {
		public void run() {
			if (!playing || progress >= PROGRESS.length)
				return;
			String type = PROGRESS[progress++];
			if (progress == PROGRESS.length)
				playing = false;
			raise(type);
			handler.post(this);
		}
	};

	private void raise(String type) {
		if (debug)
			android.util.Log.d("AdView", "VPAID event " + type);
		List<VPAIDEventListener> list = listeners.get(type);
		if (list == null)
			return;
		VPAIDEvent event = new VPAIDEvent(type);
		for (VPAIDEventListener l : new ArrayList<VPAIDEventListener>(list))
			l.onEvent(event);
	}
}
