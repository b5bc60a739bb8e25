/*
 * Android UPnP service for discovery, taking all behaviour from Cling's implementation.
 */
package com.welvotec.mediastation.android.medialib.discovery;

import org.teleal.cling.android.AndroidUpnpServiceImpl;

public class MediastationDiscoveryService extends AndroidUpnpServiceImpl {

}
