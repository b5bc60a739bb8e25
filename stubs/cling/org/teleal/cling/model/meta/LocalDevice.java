// Small stand-in for the Cling 1.0 UPnP library (org.teleal.cling), written for this app;
// it covers only what the app's discovery code uses.
package org.teleal.cling.model.meta;

/** A device hosted by this process; this stand-in never hosts any. */
public class LocalDevice extends Device {

	LocalDevice(DeviceIdentity identity, DeviceDetails details) {
		super(identity, details);
	}
}
