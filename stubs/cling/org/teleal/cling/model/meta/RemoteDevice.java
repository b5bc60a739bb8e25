// Small stand-in for the Cling 1.0 UPnP library (org.teleal.cling), written for this app;
// it covers only what the app's discovery code uses.
package org.teleal.cling.model.meta;

import java.net.URL;

/** A device found on the network; descriptorURL is the LOCATION of its description. */
public class RemoteDevice extends Device {

	private final URL descriptorURL;

	public RemoteDevice(DeviceIdentity identity, DeviceDetails details, URL descriptorURL) {
		super(identity, details);
		this.descriptorURL = descriptorURL;
	}

	public URL getDescriptorURL() {
		return descriptorURL;
	}
}
