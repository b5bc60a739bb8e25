// Small stand-in for the Cling 1.0 UPnP library (org.teleal.cling), written for this app;
// it covers only what the app's discovery code uses.
package org.teleal.cling.model.types;

/** Unique device name, "uuid:" plus an identifier; equal when the identifiers are equal. */
public final class UDN {

	private final String identifierString;

	private UDN(String identifierString) {
		this.identifierString = identifierString;
	}

	/** Parses "uuid:xyz" (prefix optional, any case) into a UDN. */
	public static UDN valueOf(String udnString) {
		String s = udnString.trim();
		return new UDN(s.regionMatches(true, 0, "uuid:", 0, 5) ? s.substring(5) : s);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UDN && identifierString.equals(((UDN) o).identifierString);
	}

	@Override
	public int hashCode() {
		return identifierString.hashCode();
	}

	@Override
	public String toString() {
		return "uuid:" + identifierString;
	}
}
