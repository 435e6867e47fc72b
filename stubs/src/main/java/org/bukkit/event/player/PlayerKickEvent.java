// Stand-in for the Bukkit API (not served here).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerKickEvent extends PlayerEvent {
	public PlayerKickEvent(Player who) {
		super(who);
	}
}
