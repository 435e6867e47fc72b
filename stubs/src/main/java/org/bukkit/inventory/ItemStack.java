// Stand-in for the Bukkit API (not served here): an amount of one item type.
package org.bukkit.inventory;

public class ItemStack {
	private final int type, amount;

	public ItemStack(int type, int amount) {
		this.type = type;
		this.amount = amount;
	}

	public int getTypeId() {
		return type;
	}

	public int getAmount() {
		return amount;
	}

	@Override
	public String toString() {
		return type + "x" + amount;
	}
}
