/*
 * Scans every network interface and returns the first non-loopback address of the requested
 * family, or an empty string when none is found.
 */
package com.bmob.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public final class NetUtils {
	/** 本机第一个非回环地址，没有时为"" */
	public static String getIpAddress(boolean useIPv4) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// Comparing instanceof with useIPv4 means false selects any non-IPv4 address,
					// such as IPv6.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address == useIPv4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {}
		// Also reached when interface enumeration throws, because the exception is swallowed.
		return "";
	}
}
