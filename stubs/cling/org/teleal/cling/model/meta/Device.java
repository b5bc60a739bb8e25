// Small stand-in for the Cling 1.0 UPnP library (org.teleal.cling), written for this app;
// it covers only what the app's discovery code uses.
package org.teleal.cling.model.meta;

/** A device known by its UDN; details are null while its description has not been read. */
public abstract class Device {

	private final DeviceIdentity identity;
	private final DeviceDetails details;

	protected Device(DeviceIdentity identity, DeviceDetails details) {
		if (identity == null || identity.getUdn() == null) throw new IllegalArgumentException("device has no UDN");
		this.identity = identity;
		this.details = details;
	}

	public DeviceIdentity getIdentity() {
		return identity;
	}

	public DeviceDetails getDetails() {
		return details;
	}

	/** True once the device description has been read. */
	public boolean isFullyHydrated() {
		return details != null;
	}

	/** Manufacturer and model description when known, else the UDN. */
	public String getDisplayString() {
		StringBuilder sb = new StringBuilder();
		if (details != null && details.getManufacturerDetails() != null && details.getManufacturerDetails().getManufacturer() != null)
			sb.append(details.getManufacturerDetails().getManufacturer());
		if (details != null && details.getModelDetails() != null && details.getModelDetails().getModelDescription() != null)
			sb.append(sb.length() > 0 ? " " : "").append(details.getModelDetails().getModelDescription());
		return sb.length() > 0 ? sb.toString() : identity.getUdn().toString();
	}

	/** By UDN, so that MediastationDevice, equal by UDN, hashes alike for the same device. */
	@Override
	public int hashCode() {
		return identity.getUdn().hashCode();
	}
}
