// Small stand-in for the Cling 1.0 UPnP library (org.teleal.cling), written for this app;
// it covers only what the app's discovery code uses.
package org.teleal.cling.model.meta;

/** A device found on the network. */
public class RemoteDevice extends Device {

	public RemoteDevice(DeviceIdentity identity, DeviceDetails details) {
		super(identity, details);
	}
}
