// Small stand-in for the Cling 1.0 UPnP library (org.teleal.cling), written for this app;
// it covers only what the app's discovery code uses.
package org.teleal.cling.android;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

/** What the binder of AndroidUpnpServiceImpl offers to a bound client. */
public interface AndroidUpnpService {

	Registry getRegistry();

	ControlPoint getControlPoint();
}
