package com.torvevio.marwaloud;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network checks that need no Context.
 */
public final class NetworkUtil {

	private NetworkUtil() {
	}

	/**
	 * @return true if a network interface other than loopback is up.
	 */
	public static boolean isAvailable() {
		try {
			for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (face.isUp() && !face.isLoopback())
					return true;
		} catch (SocketException e) {
			// No interface could be read, so none counts as up.
		}
		return false;
	}
}
