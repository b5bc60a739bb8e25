/*
 * Discovery service for the app, adding nothing to its library base.
 */
package com.welvotec.mediastation.android.mediastation;

import com.welvotec.mediastation.android.medialib.discovery.MediastationDiscoveryService;

public class DiscoveryService extends MediastationDiscoveryService {

}
