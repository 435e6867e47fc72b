/*
 * Runs one password check off the server thread and passes validate's result for the lowercased
 * name to process.
 */
package si.Obveno.Minecraft.KUrlLogin;

import org.bukkit.entity.Player;

public class KUrlValidator implements Runnable {
	private KLogin plugin;
	private Player p;
	private String password;
	
	public KUrlValidator(KLogin parent, Player sender, String pwd){
		plugin = parent;
		password = pwd;
		p = sender;
	}
	
	public void run(){
		plugin.process(plugin.validate(p.getName().toLowerCase(),password), p);
	}
}
