// Small stand-in for the Cling 1.0 UPnP library (org.teleal.cling), written for this app;
// it covers only what the app's discovery code uses.
package org.teleal.cling.model.meta;

import java.net.URI;

public class DeviceDetails {

	private final String friendlyName;
	private final ManufacturerDetails manufacturerDetails;
	private final ModelDetails modelDetails;
	private final URI presentationURI;

	public DeviceDetails(String friendlyName, ManufacturerDetails manufacturerDetails,
			ModelDetails modelDetails, URI presentationURI) {
		this.friendlyName = friendlyName;
		this.manufacturerDetails = manufacturerDetails;
		this.modelDetails = modelDetails;
		this.presentationURI = presentationURI;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public ManufacturerDetails getManufacturerDetails() {
		return manufacturerDetails;
	}

	public ModelDetails getModelDetails() {
		return modelDetails;
	}

	public URI getPresentationURI() {
		return presentationURI;
	}
}
