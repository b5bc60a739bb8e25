/*
 * Wraps a Cling UPnP Device that identifies itself as a mediastation server and reads name, host
 * and port from its details. Instances come only from parse, which returns null for every other
 * device. Two instances are equal when their device UDNs match.
 */
package com.welvotec.mediastation.android.medialib.discovery;

import java.net.URI;
import java.util.Comparator;

import org.teleal.cling.model.meta.Device;

public class MediastationDevice {

	/**
	 * Orders devices by toString, meaning by friendly name and including the " *" suffix for
	 * devices not fully loaded.
	 */
	static final Comparator<MediastationDevice> DISPLAY_COMPARATOR =
		new Comparator<MediastationDevice>() {
		public int compare(MediastationDevice a, MediastationDevice b) {
			return a.toString().compareTo(b.toString());
		}
	};
	
	Device device;

	/**
	 * Both the manufacturer and the model description must match, ignoring case. Any exception
	 * while reading the details, such as missing details, also yields null, so callers need only a
	 * null check.
	 */
	static MediastationDevice parse(Device device) {

		MediastationDevice mediastationDevice = null;
		try {
			mediastationDevice = (device.getDetails()
					.getManufacturerDetails().getManufacturer()
					.equalsIgnoreCase("mediastation")
					&& device.getDetails().getModelDetails()
							.getModelDescription()
							.equalsIgnoreCase("mediastation upnp server")) ? new MediastationDevice(
					device)
					: null;
		} catch (Exception e) {
		}
		return mediastationDevice;
	}
	
	private MediastationDevice(Device device) {
		this.device = device;
	}
	
	public String getFriendlyName()
	{
        return device.getDetails().getFriendlyName();
	}
	
	public URI getPresentationURI()
	{
		return device.getDetails().getPresentationURI();
	}
	
	public String getHost()
	{
		// Host and port both come from the presentation URI, not from the device's network
		// address.
		return getPresentationURI().getHost();
	}
	
	public int getPort()
	{
		return getPresentationURI().getPort(); 
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediastationDevice that = (MediastationDevice) o;
        // Identity is the device UDN, so wrappers created separately for the same device compare
        // equal.
        return this.device.getIdentity().getUdn().equals(that.device.getIdentity().getUdn());
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    @Override
    public String toString() {
        String name =
            device.getDetails() != null && device.getDetails().getFriendlyName() != null
                ? device.getDetails().getFriendlyName()
                : device.getDisplayString();
        // Display a little star while the device is not fully loaded
        return device.isFullyHydrated() ? name : name + " *";
    }
}
