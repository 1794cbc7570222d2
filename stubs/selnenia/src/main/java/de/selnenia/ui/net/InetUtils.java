/*
 * Stand-in for the maker's UI network utilities (not served by any package registry).
 */
package de.selnenia.ui.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network facts about the local machine.
 */
public final class InetUtils {

	private InetUtils() {
	}

	/**
	 * The domain this machine belongs to: the Windows logon domain if set, else the part of the
	 * fully qualified host name after the first dot; null when there is none.
	 */
	public static String getDomainName() {
		String domain = System.getenv("USERDNSDOMAIN");
		if (domain == null || domain.isBlank()) {
			try {
				String host = InetAddress.getLocalHost().getCanonicalHostName();
				int dot = host.indexOf('.');
				domain = dot > 0 && !Character.isDigit(host.charAt(0)) ? host.substring(dot + 1) : null;
			} catch (UnknownHostException e) {
				domain = null;
			}
		}
		return domain == null || domain.isBlank() ? null : domain;
	}
}
