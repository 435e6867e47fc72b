// Stand-in for the Bukkit API (not served here).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityInteractEvent extends EntityEvent {
	public EntityInteractEvent(Entity what) {
		super(what);
	}
}
