// Stand-in for the Bukkit API (not served here): a player asks to join; disallow refuses him.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
	public enum Result {
		KICK_OTHER
	}

	private String message;

	public PlayerLoginEvent(Player who) {
		super(who);
	}

	public void disallow(Result result, String message) {
		setCancelled(true);
		this.message = message;
	}

	public String getKickMessage() {
		return message;
	}
}
