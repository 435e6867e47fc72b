// Stand-in for the Bukkit API (not served here): a world, known by its name and spawn.
package org.bukkit;

public class World {
	private final String name;
	private final Location spawn;

	public World(String name) {
		this.name = name;
		spawn = new Location(this, 0, 64, 0);
	}

	public String getName() {
		return name;
	}

	public Location getSpawnLocation() {
		return spawn;
	}
}
