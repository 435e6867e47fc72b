// Stand-in for the Bukkit API (not served here): what events happen to; a player is one.
package org.bukkit.entity;

public interface Entity {
}
