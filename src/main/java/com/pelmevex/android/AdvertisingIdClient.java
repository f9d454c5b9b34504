/*
 * Binds to the Play services advertising id service and waits on a one-slot queue for the binder
 * that onServiceConnected delivers. It then makes two raw binder transactions, code 1 for the id
 * string and code 2 for the limit-ad-tracking flag, and returns both in an immutable AdInfo. Once
 * binding succeeded, the service is unbound in finally, whether the reads succeed or throw.
 */
package com.pelmevex.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id straight from the Google Play services app's advertising id service,
 * for hosts that don't ship the Play services library. Throws when the app is missing or does not
 * answer within TIMEOUT_SECONDS. Must not be called on the main thread.
 */
public final class AdvertisingIdClient {

	private static final String GMS_PACKAGE = "com.google.android.gms";
	private static final String START_ACTION = "com.google.android.gms.ads.identifier.service.START";
	private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
	private static final long TIMEOUT_SECONDS = 10;

	public static final class AdInfo {
		private final String advertisingId;
		private final boolean limitAdTrackingEnabled;

		AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
			this.advertisingId = advertisingId;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return advertisingId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}

	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		// getPackageInfo throws PackageManager.NameNotFoundException when the package is absent,
		// ending the call before any binding.
		context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);

		// Capacity 1: the first binder is kept, and any later offer is dropped because offer does
		// not block.
		final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Connection callbacks arrive on the main thread, so the poll below could never be
				// answered if this method ran there.
				if (service != null) binders.offer(service);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent(START_ACTION);
		intent.setPackage(GMS_PACKAGE);
		// A false return throws before the try block, so unbindService is not reached in that
		// case.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			throw new IllegalStateException("advertising id service unavailable");
		}
		try {
			// Waits at most TIMEOUT_SECONDS, 10 s; null means no connection arrived in time.
			IBinder binder = binders.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
			if (binder == null) {
				throw new IllegalStateException("advertising id service did not connect");
			}
			return new AdInfo(readId(binder), readLimitAdTracking(binder));
		} finally {
			context.unbindService(connection);
		}
	}

	private static String readId(IBinder binder) throws Exception {
		// Each read uses fresh Parcels, recycled in finally even when transact or readException
		// throws.
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			binder.transact(1, data, reply, 0);
			// readException rethrows an exception the remote side wrote into the reply, before any
			// result is read.
			reply.readException();
			return reply.readString();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	private static boolean readLimitAdTracking(IBinder binder) throws Exception {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			// An int of 1 is written after the interface token, as part of this request.
			data.writeInt(1);
			binder.transact(2, data, reply, 0);
			reply.readException();
			// Any non-zero int reads as true.
			return reply.readInt() != 0;
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
}
