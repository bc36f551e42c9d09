/*
 * Walks the device's network interfaces and reports whether any non-loopback one is up; this
 * checks links, not whether any server can be reached.
 */
package com.mivorio.dev459376.app653025;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtil {
	private NetworkUtil() {
	}

	/**
	 * @return <code>true</code> if a network interface other than loopback is up.
	 */
	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if(ni.isUp() && !ni.isLoopback()) return true;
			}
		} catch(SocketException exc) {
			exc.printStackTrace();
		}
		return false;
	}
}
