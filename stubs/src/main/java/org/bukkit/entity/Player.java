// Stand-in for the Bukkit API (not served here): a player of the stand-in server, holding his own state.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender, Entity {
	private final Server server;
	private final String name;
	private final PlayerInventory inventory = new PlayerInventory();
	private Location location;
	private InetSocketAddress address;
	private boolean op, playedBefore;
	private int fireTicks, foodLevel = 20;
	private float exhaustion;

	public Player(Server server, String name, Location location) {
		this.server = server;
		this.name = name;
		this.location = location;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void sendMessage(String message) {
		server.print("[to " + name + "] " + message);
	}

	/** The permission's default in the loaded plugin.yml files; one that none declares is for ops. */
	@Override
	public boolean hasPermission(String permission) {
		String value = server.getPermissionDefault(permission);
		return value.equals("true") || value.equals("op") && op || value.equals("not op") && !op;
	}

	public void kickPlayer(String message) {
		if (!server.getOnlinePlayers().contains(this)) {
			return;
		}
		// The kick event's cancellation is ignored here; in Bukkit a cancelled PlayerKickEvent
		// keeps the player on.
		server.getPluginManager().callEvent(new PlayerKickEvent(this));
		server.quit(this, "kicked: " + message);
	}

	public boolean teleport(Location to) {
		// No PlayerTeleportEvent is raised, so teleport always succeeds; in Bukkit a cancelled
		// event makes it return false.
		if (!to.toString().equals(location.toString())) {
			server.print(name + " teleported to " + to);
		}
		location = to;
		return true;
	}

	public Location getLocation() {
		return location;
	}

	public World getWorld() {
		return location.getWorld();
	}

	public boolean isOp() {
		return op;
	}

	public void setOp(boolean value) {
		op = value;
	}

	public InetSocketAddress getAddress() {
		return address;
	}

	public void setAddress(InetSocketAddress address) {
		this.address = address;
	}

	public PlayerInventory getInventory() {
		return inventory;
	}

	/**
	 * Does nothing; Bukkit resends the inventory to the client.
	 */
	public void updateInventory() {
	}

	/** Whether the player joined before in this run of the server. */
	public boolean hasPlayedBefore() {
		return playedBefore;
	}

	public void setPlayedBefore(boolean playedBefore) {
		this.playedBefore = playedBefore;
	}

	public int getFireTicks() {
		return fireTicks;
	}

	public void setFireTicks(int ticks) {
		fireTicks = ticks;
	}

	public float getExhaustion() {
		return exhaustion;
	}

	public void setExhaustion(float value) {
		exhaustion = value;
	}

	public int getFoodLevel() {
		return foodLevel;
	}

	public void setFoodLevel(int value) {
		foodLevel = value;
	}
}
