// Stand-in for the Bukkit API (not served here): the server that the plugins reach statically.
package org.bukkit;

public final class Bukkit {
	static Server server;

	public static Server getServer() {
		return server;
	}
}
