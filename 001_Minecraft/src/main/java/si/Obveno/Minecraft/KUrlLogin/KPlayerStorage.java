/*
 * Holds one player's login state and the snapshot taken when tracking starts: status, failed
 * attempt count, armor, inventory, fire ticks and the location the hold task pins the player to.
 * init takes the snapshot, login restores it and marks the player logged in, and quit records a
 * new hold location.
 */
package si.Obveno.Minecraft.KUrlLogin;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class KPlayerStorage {
	public enum EStatus {
		NOT_LOGGED,
		VALIDATION_IN_PROGRRESS,
		LOGGED
	}

	private Player p;
	/**
	 * Fire ticks saved by init and put back by login.
	 */
	private int Burning;

	public EStatus Status;		//Login status
	public int FailedAttempts; 	//amount of failed attempts.

	public Location LoggedInLocation;
	public ItemStack[] Armor;
	public ItemStack[] Inventory;

	public KPlayerStorage(Player user, Server serv){
		init(user, serv);		
	}

	public void reset(Player user, Server serv){
		init(user, serv);
	}

	public boolean isLoggedIn(){
		if(Status == EStatus.LOGGED)
			return true;
		return false;
	}

	public void login(){
		FailedAttempts = 0;
		Status =  EStatus.LOGGED;
		p.setFireTicks(Burning);
		restoreInventory();
	}

	public EStatus getStatus(){
		return Status;
	}
	
	public void quit(){
		if(!isLoggedIn())
			restoreInventory();
		Status = EStatus.NOT_LOGGED;
		Armor = null;
		Inventory = null;
		LoggedInLocation = p.getLocation().clone();
	}

	private void init(Player user, Server serv){
		p = user;
		FailedAttempts = 0;
		Burning = 0;
		Status = EStatus.NOT_LOGGED;
		Armor = p.getInventory().getArmorContents().clone();
		Inventory = p.getInventory().getContents().clone();
		Burning = p.getFireTicks();
		// A first-time player is held at the world spawn; anyone else is held where they stand.
		if(!p.hasPlayedBefore())
			LoggedInLocation = serv.getWorld(p.getWorld().getName()).getSpawnLocation();
		else
			LoggedInLocation = p.getLocation().clone();
	}
	private void restoreInventory(){
		if(Armor != null)
			p.getInventory().setArmorContents(Armor);
		if(Inventory != null)
			p.getInventory().setContents(Inventory);
	}


}
