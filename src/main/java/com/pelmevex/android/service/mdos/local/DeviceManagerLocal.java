package com.pelmevex.android.service.mdos.local;

/**
 * Local (device-side) half of the device manager; DeviceManager adds the network-side managers.
 */
public interface DeviceManagerLocal {

}
