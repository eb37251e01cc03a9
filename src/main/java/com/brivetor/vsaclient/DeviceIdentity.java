/*
 * Reads two device identifiers on demand: the platform's ANDROID_ID setting and the MAC address of
 * a network interface.
 */
package com.brivetor.vsaclient;

import android.content.Context;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class DeviceIdentity {
    private final Context context;

    public DeviceIdentity(Context context) {
        this.context = context;
    }

    public String getDeviceId() {
        // Looked up through the context's content resolver on every call, with nothing cached.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // The MAC of the first network interface that has one, as "AA:BB:CC:DD:EE:FF"; "" when there is none.
    public String getMacAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = networkInterface.getHardwareAddress();
                // Skips loopback interfaces and any address that is missing or not 6 bytes long.
                if (mac == null || mac.length != 6 || networkInterface.isLoopback()) {
                    continue;
                }
                StringBuilder address = new StringBuilder();
                for (byte b : mac) {
                    if (address.length() > 0) {
                        address.append(':');
                    }
                    // %02X prints a byte as unsigned with two digits, so -85 gives "AB" and 5
                    // gives "05".
                    address.append(String.format("%02X", b));
                }
                return address.toString();
            }
        } catch (SocketException e) {
            // no interface can be read
        }
        return "";
    }
}
