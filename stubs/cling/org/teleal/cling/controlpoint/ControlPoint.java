// Small stand-in for the Cling 1.0 UPnP library (org.teleal.cling), written for this app;
// it covers only what the app's discovery code uses.
package org.teleal.cling.controlpoint;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.DeviceIdentity;
import org.teleal.cling.model.meta.ManufacturerDetails;
import org.teleal.cling.model.meta.ModelDetails;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.registry.Registry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Sends SSDP searches to the addresses in the system property upnp.search.address (comma-separated
 * host:port, default 239.255.255.250:1900) and adds each described device to the registry.
 */
public class ControlPoint {

	private static final String SEARCH_ADDRESS_PROPERTY = "upnp.search.address";
	private static final String DEFAULT_SEARCH_ADDRESS = "239.255.255.250:1900";
	static final int RESPONSE_WINDOW_MS = 3000;
	static final int HTTP_TIMEOUT_MS = 2000;

	private final Registry registry;
	private final Set<DatagramSocket> sockets = Collections.synchronizedSet(new HashSet<DatagramSocket>());
	private volatile boolean shutDown;

	public ControlPoint(Registry registry) {
		this.registry = registry;
	}

	/** Searches for all devices on a new background thread and returns at once. */
	public void search() {
		if (shutDown) return;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				runSearch();
			}
		}, "upnp-search");
		thread.setDaemon(true);
		thread.start();
	}

	/** Ends running searches (their sockets are closed); later searches do nothing. */
	public void shutdown() {
		shutDown = true;
		synchronized (sockets) {
			for (DatagramSocket s : sockets) s.close();
			sockets.clear();
		}
	}

	/** One M-SEARCH per address from one socket, then every answer read for about 3 seconds. */
	void runSearch() {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			sockets.add(socket);
			if (shutDown) return;
			for (String address : System.getProperty(SEARCH_ADDRESS_PROPERTY, DEFAULT_SEARCH_ADDRESS).split(",")) {
				address = address.trim();
				int colon = address.lastIndexOf(':');
				if (colon <= 0) continue;
				try {
					InetAddress host = InetAddress.getByName(address.substring(0, colon));
					int port = Integer.parseInt(address.substring(colon + 1).trim());
					byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address + "\r\nMAN: \"ssdp:discover\"\r\n"
							+ "MX: 1\r\nST: ssdp:all\r\n\r\n").getBytes("US-ASCII");
					socket.send(new DatagramPacket(msg, msg.length, host, port));
				} catch (IOException e) {
					// Unreachable or unknown address: the others are still searched.
				} catch (NumberFormatException e) {
				}
			}
			Set<String> seenLocations = new HashSet<String>();
			byte[] buf = new byte[8192];
			long deadline = System.currentTimeMillis() + RESPONSE_WINDOW_MS;
			for (long left; (left = deadline - System.currentTimeMillis()) > 0 && !shutDown;) {
				socket.setSoTimeout((int) left);
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					break;
				}
				String[] lines = new String(buf, 0, packet.getLength(), "ISO-8859-1").split("\r?\n");
				if (!lines[0].startsWith("HTTP/") || !lines[0].contains(" 200")) continue;
				String location = header(lines, "LOCATION");
				if (location != null && seenLocations.add(location)) describe(location, header(lines, "USN"));
			}
		} catch (IOException e) {
			// No network, or the socket was closed by shutdown: the search just ends.
		} finally {
			if (socket != null) {
				sockets.remove(socket);
				socket.close();
			}
		}
	}

	private static String header(String[] lines, String name) {
		for (String line : lines) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
		}
		return null;
	}

	/**
	 * Reads the description at location and adds the device. If it can't be read, the failure is
	 * reported only when the answer's USN names a device (uuid:...); otherwise it is skipped.
	 */
	void describe(String location, String usn) {
		RemoteDevice device;
		URL url = null;
		try {
			url = new URL(location);
			device = readDescription(url);
		} catch (Exception e) {
			if (url != null && usn != null && usn.regionMatches(true, 0, "uuid:", 0, 5)) {
				int end = usn.indexOf("::");
				UDN udn = UDN.valueOf(end < 0 ? usn : usn.substring(0, end));
				registry.discoveryFailed(new RemoteDevice(new DeviceIdentity(udn), null), e);
			}
			return;
		}
		registry.addDevice(device);
	}

	/** Fetches and parses the root device of a UPnP device description. */
	static RemoteDevice readDescription(URL url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(HTTP_TIMEOUT_MS);
		conn.setReadTimeout(HTTP_TIMEOUT_MS);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler()); // fail by exception, print nothing
			InputStream in = conn.getInputStream();
			Element device = child(builder.parse(in).getDocumentElement(), "device");
			String udn = text(device, "UDN");
			if (udn == null || udn.length() == 0) throw new IOException("no device UDN in " + url);
			String presentation = text(device, "presentationURL");
			URI presentationURI = presentation == null || presentation.length() == 0 ? null
					: new URL(url, presentation).toURI();
			DeviceDetails details = new DeviceDetails(text(device, "friendlyName"),
					new ManufacturerDetails(text(device, "manufacturer")),
					new ModelDetails(text(device, "modelDescription")), presentationURI);
			return new RemoteDevice(new DeviceIdentity(UDN.valueOf(udn)), details);
		} finally {
			conn.disconnect();
		}
	}

	private static Element child(Element parent, String name) {
		if (parent == null) return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(local)) return (Element) n;
		}
		return null;
	}

	private static String text(Element parent, String name) throws IOException {
		if (parent == null) throw new IOException("no device element");
		Element e = child(parent, name);
		return e == null ? null : e.getTextContent().trim();
	}
}
