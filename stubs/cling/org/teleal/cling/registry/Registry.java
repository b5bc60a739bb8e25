// Small stand-in for the Cling 1.0 UPnP library (org.teleal.cling), written for this app;
// it covers only what the app's discovery code uses.
package org.teleal.cling.registry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.UDN;

/**
 * Remote devices known by UDN, plus listeners told about changes (on the caller's thread, outside
 * the lock). Paused or shut down, it ignores found devices: they are neither kept nor reported.
 */
public class Registry {

	private final List<DefaultRegistryListener> listeners = new CopyOnWriteArrayList<DefaultRegistryListener>();
	private final Map<UDN, RemoteDevice> remoteDevices = new LinkedHashMap<UDN, RemoteDevice>();
	private boolean paused;
	private boolean shutDown;

	public void addListener(DefaultRegistryListener listener) {
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
	}

	private synchronized boolean isIgnoring() {
		return paused || shutDown;
	}

	/** Keeps a device not known by its UDN and tells listeners discovery started, then added. */
	public void addDevice(RemoteDevice device) {
		synchronized (this) {
			UDN udn = device.getIdentity().getUdn();
			if (paused || shutDown || remoteDevices.containsKey(udn)) return;
			remoteDevices.put(udn, device);
		}
		for (DefaultRegistryListener l : listeners) l.remoteDeviceDiscoveryStarted(this, device);
		for (DefaultRegistryListener l : listeners) l.remoteDeviceAdded(this, device);
	}

	/** Reports a device whose description could not be read; it is not kept. */
	public void discoveryFailed(RemoteDevice device, Exception ex) {
		if (isIgnoring()) return;
		for (DefaultRegistryListener l : listeners) l.remoteDeviceDiscoveryFailed(this, device, ex);
	}

	/** Forgets every remote device, telling listeners remoteDeviceRemoved for each. */
	public void removeAllRemoteDevices() {
		List<RemoteDevice> removed;
		synchronized (this) {
			removed = new ArrayList<RemoteDevice>(remoteDevices.values());
			remoteDevices.clear();
		}
		for (RemoteDevice d : removed)
			for (DefaultRegistryListener l : listeners) l.remoteDeviceRemoved(this, d);
	}

	/** No local devices are ever hosted by this stand-in, so there is nothing to remove. */
	public void removeAllLocalDevices() {
	}

	/** Drops listeners and devices silently; later finds are ignored. */
	public void shutdown() {
		synchronized (this) {
			shutDown = true;
			remoteDevices.clear();
		}
		listeners.clear();
	}
}
