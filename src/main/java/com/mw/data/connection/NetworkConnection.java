/*
 * Walks every network interface and returns the string forms of its non-loopback addresses,
 * keeping only IPv4 or only IPv6 as the caller asks. If enumeration throws, the error is logged
 * and the method returns whatever it has collected so far, possibly an empty list.
 */
package com.mw.data.connection;

import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkConnection {

    /**
     * Defines the constant for Tag
     */
    private static final String TAG = "NetworkUtils";

    public List<String> getIPAddress(boolean useIPv4) {
        List<String> ipAddressList = new ArrayList<String>();

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addresses = Collections.list(intf.getInetAddresses());
                for (InetAddress address : addresses) {
                    if (!address.isLoopbackAddress()) {
                        String sAddress = address.getHostAddress();
                        boolean isIPv4 = sAddress.indexOf(':') < 0;
                        // IPv4 addresses are collected when useIPv4 is true; IPv6 addresses are
                        // collected when it is false.
                        if (useIPv4) {
                            if (isIPv4) {
                                ipAddressList.add(sAddress);
                            }
                        } else if (!isIPv4) {
                            ipAddressList.add(sAddress);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed, so callers get a partial or empty list rather
            // than an exception.
            Log.e(TAG, "Exception:", ex);
        }

        return ipAddressList;
    }
}
