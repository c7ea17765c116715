package app.core;

import java.util.regex.Pattern;

/**
 * The server URLs the app may pair with. AppUtils.isUrlWhitelisted matches the whole URL from the
 * QR code or the manual entry against each pattern, case-insensitively.
 *
 * Bank servers are admitted over HTTPS only. The system property "tembanking.server" (for example
 * http://127.0.0.1:8765) also admits that one server, the bank server stand-in on this machine.
 */
public final class UrlWhitelist {

	private UrlWhitelist() {
	}

	public static String[] patterns() {
		String bankServers = "https://[^/?#\\s]+(/\\S*)?";
		String localServer = System.getProperty("tembanking.server", "");
		if (localServer.isEmpty()) {
			return new String[] { bankServers };
		}
		String origin = localServer.endsWith("/") ? localServer.substring(0, localServer.length() - 1) : localServer;
		return new String[] { bankServers, Pattern.quote(origin) + "(/\\S*)?" };
	}
}
