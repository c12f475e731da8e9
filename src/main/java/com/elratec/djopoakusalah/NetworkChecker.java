package com.elratec.djopoakusalah;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/*
 Tells without a Context whether a network may be reached: true when an interface other than
 loopback is up.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the device has no interfaces.
            if (interfaces == null) return false;
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                // An interface being up doesn't prove that any host can be reached.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
        }
        // A SocketException also ends here and counts as no network.
        return false;
    }
}
