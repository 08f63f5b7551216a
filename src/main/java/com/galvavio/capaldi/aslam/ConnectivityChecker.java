/*
 * Checks for a network by scanning the device's interfaces rather than querying any connectivity
 * service, so a non-loopback interface that is up counts as connected even without internet
 * access.
 */
package com.galvavio.capaldi.aslam;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network: an interface other than loopback that is up.
 */
public final class ConnectivityChecker
{
	private ConnectivityChecker()
	{
	}

	public static boolean isConnected()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null when there are none; the loop then ends and
			// false is returned.
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		}
		// A failed interface lookup counts as no network.
		return false;
	}
}
