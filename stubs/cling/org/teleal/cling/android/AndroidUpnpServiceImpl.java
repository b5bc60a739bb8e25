// Small stand-in for the Cling 1.0 UPnP library (org.teleal.cling), written for this app;
// it covers only what the app's discovery code uses.
package org.teleal.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

/**
 * Bound service holding one Registry and one ControlPoint; its binder is an AndroidUpnpService.
 * The app needs the INTERNET permission for searches to work.
 */
public class AndroidUpnpServiceImpl extends Service {

	private final Registry registry = new Registry();
	private final ControlPoint controlPoint = new ControlPoint(registry);
	private final Binder binder = new LocalBinder();

	private class LocalBinder extends Binder implements AndroidUpnpService {

		public Registry getRegistry() {
			return registry;
		}

		public ControlPoint getControlPoint() {
			return controlPoint;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		controlPoint.shutdown();
		registry.shutdown();
		super.onDestroy();
	}
}
