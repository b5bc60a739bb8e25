// Small stand-in for the Cling 1.0 UPnP library (org.teleal.cling), written for this app;
// it covers only what the app's discovery code uses.
package org.teleal.cling.model.meta;

public class ModelDetails {

	private final String modelDescription;

	public ModelDetails(String modelDescription) {
		this.modelDescription = modelDescription;
	}

	public String getModelDescription() {
		return modelDescription;
	}
}
