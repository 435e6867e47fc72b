/*
 * Runs one password check off the server thread: it validates the lowercased player name and
 * password over the web, then passes the result to process.
 */
package si.obveno.minecraft;

import org.bukkit.entity.Player;

public class KUrlValidator implements Runnable {

	private KLogin			plugin;
	private Player			p;
	private String			password;

	public KUrlValidator(KLogin parent, Player sender, String pwd) {
		plugin = parent;
		password = pwd;
		p = sender;
	}

	@Override
	public void run() {
		boolean check = plugin.validate(p.getName().toLowerCase(), password);

		plugin.process(check, p);

	}
}
