/*
 * Static driver shared by all tests. pump calls step repeatedly, and step feeds every
 * started-service intent to one PelmeVexService, idling the main looper after each. Once the
 * service has stopped itself, step destroys it. The controller, its application and the start id
 * counter are static, and newProcess resets the first two whenever Robolectric supplies a
 * different application.
 */
package com.pelmevex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.DeviceManagerImpl;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stand-in for Android's part under Robolectric, which records startService intents without
 * starting anything: it hands each one to a PelmeVexService (built on first need, destroyed after
 * stopSelf, bindable by AdViewActivity), runs the main looper and mounts the SD card.
 */
public class HostRunner {

	/**
	 * Null until the first started intent, and again after the service stops itself or a new
	 * application appears.
	 */
	private static ServiceController<PelmeVexService> service;
	/**
	 * The application the current service belongs to; a mismatch with RuntimeEnvironment's
	 * application marks a new test.
	 */
	private static Application application;
	/**
	 * Increments for every delivered intent and is never reset, so start ids stay distinct across
	 * tests.
	 */
	private static int startId;

	public static void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns true as soon as until holds after a step, or false once the wall clock passes
	 * timeoutMs. Even an already true condition costs one step. With 20000 ms and a condition that
	 * never holds, at most about 1000 steps run, 20 ms apart.
	 */
	public static boolean pump(BooleanSupplier until, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			step();
			if (until.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// On interrupt the loop ends with whatever the condition says at that moment.
				return until.getAsBoolean();
			}
		}
	}

	private static void step() {
		Application app = RuntimeEnvironment.getApplication();
		if (app != application) newProcess(app);
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Robolectric lists bindService intents here too; only started ones carry an action
			if (intent.getAction() == null) continue;
			if (service == null) createService(app);
			service.get().onStartCommand(intent, 0, ++startId);
			// Idling after each intent lets work the service posted run before the next intent
			// arrives.
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Checked after the final idle, so a stopSelf made by posted work is caught in the same
		// step.
		if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
			service.destroy();
			service = null;
		}
	}

	private static void createService(Application app) {
		service = Robolectric.buildService(PelmeVexService.class).create();
		Intent bind = new Intent(app, PelmeVexService.class);
		// Registers the service's binder for an intent naming PelmeVexService, so bindService for
		// it, as from AdViewActivity, connects to this instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
	}

	/**
	 * A new test's application is a new process: the former service ends and the singleton
	 * holding its context goes.
	 */
	private static void newProcess(Application app) {
		if (service != null) {
			try {
				service.destroy();
			} catch (Exception e) {
				// the former test's environment is gone
			}
			service = null;
		}
		// Runs on every application change, even when no service existed.
		PelmeVexService.removeAll();
		try {
			// DeviceManagerImpl's private static field "instance" is nulled by reflection; if the
			// field is missing, the step fails with IllegalStateException.
			Field instance = DeviceManagerImpl.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		application = app;
	}

	public static PelmeVexService service() {
		return service == null ? null : service.get();
	}
}
