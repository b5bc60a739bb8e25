/*
 * Binds to a Cling UPnP service and, once connected, empties its registry, registers a listener,
 * resumes the registry and sends a search. Each registry event is filtered through
 * MediastationDevice.parse and forwarded to the OnMediastationDiscovererListener. A later start
 * reuses the bound service instead of binding again. stop only pauses the registry.
 */
package com.welvotec.mediastation.android.medialib.discovery;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

public class MediastationDiscoverer {

	private Context context;

	private AndroidUpnpService upnpService;

	private OnMediastationDiscovererListener listener;

	/**
	 * A started discovery counts as an addition and a failed discovery as a removal; local devices
	 * are treated like remote ones.
	 */
	public class BrowseRegistryListener extends DefaultRegistryListener {

		@Override
		public void remoteDeviceDiscoveryStarted(Registry registry,
				RemoteDevice device) {
			deviceAdded(device);
		}

		@Override
		public void remoteDeviceDiscoveryFailed(Registry registry,
				RemoteDevice device, Exception ex) {
			deviceRemoved(device);
		}

		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
			deviceAdded(device);
		}

		@Override
		public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
			deviceRemoved(device);
		}

		@Override
		public void localDeviceAdded(Registry registry, LocalDevice device) {
			deviceAdded(device);
		}

		@Override
		public void localDeviceRemoved(Registry registry, LocalDevice device) {
			deviceRemoved(device);
		}

		public void deviceAdded(final Device device) {
			// Devices that are not mediastation servers are dropped here without notifying the
			// listener.
			MediastationDevice md = MediastationDevice.parse(device);
			if (md != null) {
				listener.onDeviceAdded(md);
			}
		}

		public void deviceRemoved(final Device device) {
			MediastationDevice md = MediastationDevice.parse(device);
			if (md != null) {
				listener.onDeviceRemoved(md);
			}
		}
	}

	private BrowseRegistryListener registryListener = new BrowseRegistryListener();
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {

			upnpService = (AndroidUpnpService) service;

			// Clear the registry
			upnpService.getRegistry().removeAllLocalDevices();
			upnpService.getRegistry().removeAllRemoteDevices();

			// Get ready for future device advertisements
			upnpService.getRegistry().addListener(registryListener);

			// Resuming undoes the pause applied by an earlier stop.
			upnpService.getRegistry().resume();

			// Search asynchronously for all devices, they will respond soon
			upnpService.getControlPoint().search();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Cleared so that the next start binds to the service again.
			upnpService = null;
		}
	};

	public MediastationDiscoverer(Context context,
			OnMediastationDiscovererListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void start(Class<?> serviceClass) {
		// Still bound from an earlier start: binding again with the same connection would not
		// connect again, so the connect steps run here.
		if (upnpService != null) {
			serviceConnection.onServiceConnected(null, (IBinder) upnpService);
			return;
		}
		Intent intent = new Intent(context, serviceClass);
		// Binds through the application context, so the binding does not belong to the calling
		// activity.
		context.getApplicationContext().bindService(intent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	public void stop(Class<?> serviceClass) {
		if (upnpService != null) {
			// Nothing happens before the service has connected; the listener stays registered
			// while paused.
			upnpService.getRegistry().pause();
		}
	}
}
