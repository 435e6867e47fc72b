/*
 * Gates every player behind a login checked against an external web address. Until a player's
 * lowercased name is in LoggedInUsers, the event handlers cancel chat, commands other than /login,
 * item pickup and drop, interaction and damage, and a repeating task teleports the player back to
 * a saved location. The /login command marks the name in LogWaitList and hands the password to a
 * KUrlValidator thread, which calls validate and then process. Process either marks the player
 * logged in and restores the saved inventory and armor, or counts the failure toward the kick and
 * IP ban thresholds. loadConfiguration copies settings and texts into fields and the Translations
 * map; onEnable and the reload command call it.
 */
package si.obveno.minecraft;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.external.biz.base64Coder.Base64Coder;

public class KLogin extends JavaPlugin implements Listener {
	/**
	 * Failed login count per lowercased name; it is cleared on success, on reaching the ban
	 * threshold, or on reaching the kick threshold when banning is off.
	 */
	private final Map<String, Integer>	FailedAttempts		= new HashMap<String, Integer>();
	/**
	 * Names of players who passed login, each mapped to 1; a concurrent map, as process writes it
	 * from KUrlValidator threads while event handlers read it.
	 */
	private final Map<String, Integer>	LoggedInUsers		= new ConcurrentHashMap<String, Integer>();
	/**
	 * Names with a password check in flight, so repeated /login calls start only one validator
	 * thread until process removes the entry.
	 */
	private final Map<String, Integer>	LogWaitList			= new HashMap<String, Integer>();
	/**
	 * Holds the two address templates (keys URL and EXS) as well as every message text, under the
	 * keys loadConfiguration writes.
	 */
	private final Map<String, String>	Translations		= new HashMap<String, String>();
	/**
	 * Position each player who is not logged in is held at by the repeating teleport task.
	 */
	private final Map<String, Location>	NotLoggedLocations	= new HashMap<String, Location>();
	/**
	 * Armor and inventory captured when a player becomes not logged in; they are put back on
	 * successful login, or on quitting while still not logged in.
	 */
	private final Map<String, ItemStack[]>	ItemsArmor = new HashMap<String, ItemStack[]>();
	private final Map<String, ItemStack[]>	ItemsInv = new HashMap<String, ItemStack[]>();
	private boolean						banEnabled, kickEnabled, checkPass, doBase64, preventDualLogin, 
										preLoginCheck, validateNickName;
	private int							ban, kick;
	private int							checkInterval;	// in ticks
	@Override
	public void onEnable() {
		// Writes the bundled config only if none exists, then reads it, so Translations is filled
		// before the loop below sends its login message.
		saveDefaultConfig();
		loadConfiguration();

		getServer().getPluginManager().registerEvents(this, this);

		// Players already online when the plugin enables are all treated as not logged in, so
		// their position and gear are captured now.
		for (final Player p : getServer().getOnlinePlayers()) {
			NotLoggedLocations.put(p.getName().toLowerCase(), p.getLocation().clone());
			ItemsArmor.put(p.getName().toLowerCase(), p.getInventory().getArmorContents());
			ItemsInv.put(p.getName().toLowerCase(), p.getInventory().getContents());
			p.sendMessage(ChatColor.RED + "[KUrlLogin]" + Translations.get("T.User.Login"));
		}

		getLogger().info("KUrlLogin plugin enabled");
		// First run after 20 ticks, then every checkInterval ticks; the interval is read once
		// here, so a later reload does not change it.
		getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			@Override
			public void run() {
				for (final Player p : getServer().getOnlinePlayers()) {
					if (!LoggedInUsers.containsKey(p.getName().toLowerCase())) {
						Location a = NotLoggedLocations.get(p.getName().toLowerCase());

						// Without a saved position, the spawn of the first loaded world is used
						// and stored, so later runs reuse it.
						if (a == null) {
							a = getServer().getWorld(getServer().getWorlds().get(0).getName()).getSpawnLocation();
							NotLoggedLocations.put(p.getName().toLowerCase(), a);
						}

						p.teleport(a);
					}
				}
			}
		}, 20L, checkInterval);
	}

	@EventHandler
	public void onPlayerPickupEvent(PlayerPickupItemEvent event) {
		if (LoggedInUsers.containsKey(event.getPlayer().getName().toLowerCase())) {
			return;
		}
		event.setCancelled(true);

	}

	@EventHandler
	public void onEntityInteractEvent(EntityInteractEvent event) {
		if (event.getEntity() instanceof Player) {
			if (LoggedInUsers.containsKey(((Player) event.getEntity()).getName().toLowerCase())) {
				return;
			}
			event.setCancelled(true);
		}

	}

	@EventHandler
	public void OnPlayerPreProcess(PlayerCommandPreprocessEvent event) {
		if (!(event.getPlayer() instanceof Player)) {
			return;
		}
		// Logged in users pass, others may only use /login
		if (LoggedInUsers.containsKey(event.getPlayer().getName().toLowerCase())) {
			return;
		}
		// The message includes the leading slash, so characters 1 to 5 are compared with login;
		// for example '/Login secret' passes. A message shorter than six characters makes
		// substring throw, and the catch blocks that command too.
		try {
			if (!(event.getMessage().substring(1, 6).toLowerCase().equalsIgnoreCase("login"))) {
				event.setCancelled(true);
			}
		} catch (final Exception ex) {
			event.setCancelled(true);
		}

	}

	@EventHandler
	public void onPlayerDamageEvent(EntityDamageEvent event) {
		if (event.getEntity() instanceof Player) {
			final Player pa = (Player) event.getEntity();
			if (!LoggedInUsers.containsKey(pa.getName().toLowerCase())) {
				event.setCancelled(true);
			}
		}
	}

	@EventHandler
	public void onPlayerEntityEvent(EntityDamageByEntityEvent event) {
		if (event.getEntity() instanceof Player) {
			final Player pa = (Player) event.getEntity();
			if (!LoggedInUsers.containsKey(pa.getName().toLowerCase())) {
				event.setCancelled(true);
			}
		}
	}

	@EventHandler
	public void onPlayerLogin(PlayerLoginEvent event) {
		// Names must be 1 to 16 characters drawn from letters, digits and underscore; the first
		// offending character disallows the login.
		if (validateNickName) {
			if ((event.getPlayer().getName().length() > 16) || (event.getPlayer().getName().length() < 1)) {
				event.disallow(PlayerLoginEvent.Result.KICK_OTHER, Translations.get("T.User.Nick"));
				return;
			}
			final String valid = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_";
			for (int i = 0; i < event.getPlayer().getName().toLowerCase().length(); i++) {
				if (valid.indexOf(event.getPlayer().getName().charAt(i), 0) < 0) {
					event.disallow(PlayerLoginEvent.Result.KICK_OTHER, Translations.get("T.User.Nick"));
					return;
				}
			}
		}
		// A second connection under a name that is already logged in is refused, and operators and
		// the console are told.
		if (preventDualLogin) {
			if (LoggedInUsers.containsKey(event.getPlayer().getName().toLowerCase())) {
				event.disallow(PlayerLoginEvent.Result.KICK_OTHER, Translations.get("T.User.Already"));
				sendOpsMessage(Translations.get("T.Op.Dual"));
				getLogger().info(msgStr(Translations.get("T.Console.Dual"), event.getPlayer().getName()));

			}
		}
		// Optionally asks the Exists address whether the account is known before the player
		// enters.
		if (preLoginCheck) {

			if (!exists(event.getPlayer().getName())) {
				event.disallow(PlayerLoginEvent.Result.KICK_OTHER, Translations.get("T.User.Unknown"));
			}

		}
		// Runs even when the login was disallowed above; when passwords are checked, onPlayerJoin
		// replaces the position stored here.
		NotLoggedLocations.put(event.getPlayer().getName().toLowerCase(), event.getPlayer().getLocation().clone());
	}

	/**
	 * Fills {user} in the Exists template through msgStr with the name, Base64-encoded first when
	 * base64 is on and then URL-encoded. It fetches the address and reads the first line as an
	 * integer; any nonzero number means the account exists. A bad address, a network error or
	 * timeout, and a missing or non-numeric line all count as unknown.
	 */
	public boolean exists(String name) {
		String addr;
		if (doBase64) {
			addr = msgStr(Translations.get("EXS"), encodeParam(Base64Coder.encodeString(name)));
		} else {
			addr = msgStr(Translations.get("EXS"), encodeParam(name));
		}
		
		InputStream is = null;
		try {

			final URL url = new URL(addr);
			is = open(url);
			final DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
			final String line = dis.readLine();
			if (Integer.parseInt(line) != 0) {
				return true;
			}
			return false;

		} catch (final MalformedURLException e) {
			return false;
		} catch (final IOException e) {
			return false;
		} catch (final NumberFormatException e) {
			return false;
		} finally {
			// The stream is closed on every path, including the early returns.
			try {
				if (is != null) {
					is.close();
				}
			} catch (final IOException e) {
				// unlucky
			}
		}
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		// Clears any leftover pending-check mark for this name.
		if (LogWaitList.containsKey(event.getPlayer().getName().toLowerCase())) {
			LogWaitList.remove(event.getPlayer().getName().toLowerCase());
		}

		// With password checking off, the player is validated by name alone with an empty
		// password, and kicked if the address rejects it.
		if (!checkPass) {
			if (!validate(event.getPlayer().getName(), "")) {
				event.getPlayer().kickPlayer(Translations.get("T.User.Failed"));
			} else {
				LoggedInUsers.put(event.getPlayer().getName().toLowerCase(), 1);
			}
		} else {

			event.getPlayer().sendMessage(ChatColor.RED + "[KUrlLogin]" + Translations.get("T.User.Login"));

			// First-time players are held at their world's spawn; returning players are held where
			// they entered.
			if (!event.getPlayer().hasPlayedBefore()) {
				NotLoggedLocations.put(event.getPlayer().getName().toLowerCase(), getServer().getWorld(event.getPlayer().getWorld().getName()).getSpawnLocation());
			} else {
				NotLoggedLocations.put(event.getPlayer().getName().toLowerCase(), event.getPlayer().getLocation().clone());
			}

			// Captures the gear that process restores after a successful login.
			ItemsInv.put(event.getPlayer().getName().toLowerCase(), event.getPlayer().getInventory().getContents());
			ItemsArmor.put(event.getPlayer().getName().toLowerCase(), event.getPlayer().getInventory().getArmorContents());
		}
	}

	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		// A player leaving without logging in gets the captured gear written back before leaving;
		// any exception from that is ignored.
		if (!LoggedInUsers.containsKey(event.getPlayer().getName().toLowerCase())) {
			try {
				event.getPlayer().getInventory().setArmorContents(ItemsArmor.get(event.getPlayer().getName().toLowerCase()));
				event.getPlayer().getInventory().setContents(ItemsInv.get(event.getPlayer().getName().toLowerCase()));
			} catch (final Exception e) {
			}

		} else {
			LoggedInUsers.remove(event.getPlayer().getName().toLowerCase());
		}
		if (LogWaitList.containsKey(event.getPlayer().getName().toLowerCase())) {
			LogWaitList.remove(event.getPlayer().getName().toLowerCase());
		}
		// Captured gear is discarded for every leaving player.
		ItemsArmor.remove(event.getPlayer().getName().toLowerCase());
		ItemsInv.remove(event.getPlayer().getName().toLowerCase());
	}

	@EventHandler
	public void onPlayerChatEvent(AsyncPlayerChatEvent event) {
		if (LoggedInUsers.containsKey(event.getPlayer().getName().toLowerCase())) {
			return;
		}
		event.setCancelled(true);
	}

	@EventHandler
	public void onPlayerDropItemEvent(PlayerDropItemEvent event) {
		if (LoggedInUsers.containsKey(event.getPlayer().getName().toLowerCase())) {
			return;
		}
		event.setCancelled(true);
	}

	@EventHandler
	public void onPlayerInteractEntityEvent(PlayerInteractEntityEvent event) {
		if (LoggedInUsers.containsKey(event.getPlayer().getName().toLowerCase())) {
			return;
		}
		event.setCancelled(true);
	}

	@EventHandler
	public void onPlayerInteractEvent(PlayerInteractEvent event) {
		if (LoggedInUsers.containsKey(event.getPlayer().getName().toLowerCase())) {
			return;
		}
		event.setCancelled(true);
	}

	@EventHandler
	public void onPlayerKickEvent(PlayerKickEvent event) {

	}

	@Override
	public void onDisable() {
		getLogger().info("KUrlLogin plugin disabled.");
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		// The admin command accepts only the single argument reload, from the console or from a
		// logged-in player with the reload permission; anything else returns false.
		if (cmd.getName().toLowerCase().equalsIgnoreCase("KUrlLogin") || cmd.getName().toLowerCase().equalsIgnoreCase("kul")) {
			if ((args.length == 1) && args[0].toLowerCase().trim().equals("reload")) {
				// We are going to pass thru on reloads from ingame or dedi console
				if (((sender instanceof Player) & sender.hasPermission("KUrlLogin.admin.reload") & LoggedInUsers.containsKey(sender.getName().toLowerCase())) | (!(sender instanceof Player))) {
					getServer().getConsoleSender().sendMessage("KUrlLogin Reloaded");
					sendOpsMessage("KUrlLogin Reloaded");
					// reloadConfig rereads the file from disk before loadConfiguration copies it
					// into fields.
					reloadConfig();
					loadConfiguration();
					return true;
				}
				return false;
			}
			return false;
		} else {
			// Every other command handled here needs a player, because the code below casts the
			// sender to Player.
			if (!(sender instanceof Player)) {
				sender.sendMessage(ChatColor.GOLD + "Command can not be run from console!");
				return true;
			}
		}

		// Only /login from a player not yet logged in enters this branch; the command cannot be
		// logout inside it, so the inner test reduces to exactly one argument.
		if (cmd.getName().toLowerCase().equalsIgnoreCase("login") & !LoggedInUsers.containsKey(((Player) sender).getName().toLowerCase())) {
			if ((args.length == 1) | cmd.getName().toLowerCase().equalsIgnoreCase("logout")) {
				if (cmd.getName().toLowerCase().equalsIgnoreCase("login") & sender.hasPermission("KUrlLogin.user.login")) {
					if (LoggedInUsers.containsKey(sender.getName().toLowerCase())) {
						return true;
					}

					// Only the first /login while a check is pending starts a validator thread;
					// later ones just get the progress message. The web request runs on that
					// thread, so the server thread does not wait for it.
					if (!LogWaitList.containsKey(sender.getName().toLowerCase())) {
						LogWaitList.put(sender.getName().toLowerCase(), 1);
						final Thread t = new Thread(new KUrlValidator(this, (Player) sender, args[0]));
						t.start();
					}
					sender.sendMessage(Translations.get("T.User.Progress"));
					return true;
				}
			} else {
				// A /login with no arguments or with several gets the login prompt again.
				sender.sendMessage(Translations.get("T.User.Login"));
				return true;
			}
		} else if (!LoggedInUsers.containsKey(sender.getName().toLowerCase())) {
			sender.sendMessage(Translations.get("T.User.Required"));
		}
		// Logout removes the login mark and captures the current position and gear, which puts the
		// player back under the same restrictions and teleport hold as before login.
		if (cmd.getName().toLowerCase().equalsIgnoreCase("logout") & sender.hasPermission("KUrlLogin.user.logout")) {
			if (LoggedInUsers.containsKey(sender.getName().toLowerCase())) {
				LoggedInUsers.remove(sender.getName().toLowerCase());
				NotLoggedLocations.put(sender.getName().toLowerCase(), ((Player) sender).getLocation().clone());
				ItemsInv.put(sender.getName().toLowerCase(), ((Player) sender).getInventory().getContents());
				ItemsArmor.put(sender.getName().toLowerCase(), ((Player) sender).getInventory().getArmorContents());
				return true;
			}
		}
		// Returning true keeps Bukkit from showing the command's usage text to a player who is not
		// logged in; returning false shows it.
		if (!LoggedInUsers.containsKey(sender.getName().toLowerCase())) {
			return true;

		}

		return false;
	}

	/**
	 * Replaces {user} with name and {a} with the failed count stored under the lowercased name, or
	 * 0 if there is none; for example '{user} failed {a}' for Bob after two failures gives 'Bob
	 * failed 2'.
	 */
	public String msgStr(String doMe, String name) {
		if (doMe.contains("{user}")) {
			doMe = doMe.replace("{user}", name);
		}
		if (doMe.contains("{a}")) {
			doMe = doMe.replace("{a}", Integer.toString(FailedAttempts.getOrDefault(name.toLowerCase(), 0)));
		}
		return doMe;
	}

	/**
	 * Goes only to online players who hold the admin message permission.
	 */
	public void sendOpsMessage(String msg) {
		for (final Player a : Bukkit.getServer().getOnlinePlayers()) {
			if (a.hasPermission("KUrlLogin.admin.message")) {
				// If we have not logged in, you dont get op message
				if (LoggedInUsers.containsKey(a.getName().toLowerCase())) {
					a.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Base64-encodes the name and password when base64 is on, then URL-encodes both so characters
	 * such as & or spaces cannot break the query. It puts them into the {user} and {pass} places
	 * of the Url template and treats a nonzero integer on the first response line as success. Any
	 * failure to build the address, connect, read or parse falls through to false.
	 */
	public boolean validate(String player, String pass) {
		
		if (doBase64) {
			player = Base64Coder.encodeString(player);
			pass = Base64Coder.encodeString(pass);
		}
		player = encodeParam(player);
		pass = encodeParam(pass);
		
		String addr = Translations.get("URL");

		if (addr.contains("{user}")) {
			addr = addr.replace("{user}", player);
		}
		if (addr.contains("{pass}")) {
			addr = addr.replace("{pass}", pass);
		}
		InputStream is = null;
		try {

			final URL url = new URL(addr);
			is = open(url);
			final DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
			final String line = dis.readLine();
			if (Integer.parseInt(line) != 0) {
				return true;
			}
			return false;

		} catch (final MalformedURLException e) {
		} catch (final IOException e) {
		} catch (final NumberFormatException e) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (final IOException e) {
				// unlucky
			}
		}

		return false;
	}

	/** Opens the address; a site that does not answer within 5 seconds fails the check instead of hanging the server. */
	private static InputStream open(URL url) throws IOException {
		final URLConnection connection = url.openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		return connection.getInputStream();
	}

	/**
	 * The Java platform always supports UTF-8, so the exception path is not expected to run.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public void loadConfiguration() {
		// Cleared first so a reload drops old texts; a key missing from the config is stored as
		// null.
		Translations.clear();
		// System
		Translations.put("URL", (String) getConfig().get("Url"));
		Translations.put("EXS", (String) getConfig().get("Exists"));
		Translations.put("T.User.Nick", (String) getConfig().get("Translations.User.Nick"));
		Translations.put("T.User.Unknown", (String) getConfig().get("Translations.User.Unknown"));
		Translations.put("T.User.Kick", (String) getConfig().get("Translations.User.Kick"));
		Translations.put("T.User.Success", (String) getConfig().get("Translations.User.Success"));
		Translations.put("T.User.Login", (String) getConfig().get("Translations.User.Login"));
		Translations.put("T.User.Ban", (String) getConfig().get("Translations.User.Ban"));
		Translations.put("T.User.Required", (String) getConfig().get("Translations.User.LoginRequired"));
		Translations.put("T.User.Failed", (String) getConfig().get("Translations.User.Failed"));
		Translations.put("T.User.Progress", (String) getConfig().get("Translations.User.Progress"));
		Translations.put("T.User.Already", (String) getConfig().get("Translations.User.Already"));
		Translations.put("T.Op.Warn", (String) getConfig().get("Translations.Op.Warn"));
		Translations.put("T.Op.Kick", (String) getConfig().get("Translations.Op.Kick"));
		Translations.put("T.Op.Ban", (String) getConfig().get("Translations.Op.Ban"));
		Translations.put("T.Op.Dual", (String) getConfig().get("Translations.Op.Dual"));
		Translations.put("T.Console.Warn", (String) getConfig().get("Translations.Console.Warn"));
		Translations.put("T.Console.Kick", (String) getConfig().get("Translations.Console.Kick"));
		Translations.put("T.Console.Ban", (String) getConfig().get("Translations.Console.Ban"));
		Translations.put("T.Console.Success", getConfig().getString("Translations.Console.Success"));
		Translations.put("T.Console.Dual", getConfig().getString("Translations.Console.Dual"));
		// Settings
		banEnabled = getConfig().getBoolean("Ban.Enabled");
		kickEnabled = getConfig().getBoolean("Kick.Enabled");
		preLoginCheck = getConfig().getBoolean("PreLoginCheck");
		validateNickName = getConfig().getBoolean("ValidateNick");
		ban = getConfig().getInt("Ban.Number");
		kick = getConfig().getInt("Kick.Number");
		// Seconds are converted to ticks at 20 per second and truncated; for example 1.5 becomes
		// 30 and 0.04 becomes 0.
		checkInterval = (int) (getConfig().getDouble("CheckInterval") * 20);
		checkPass = getConfig().getBoolean("CheckPassword");
		doBase64 = getConfig().getBoolean("base64");
		preventDualLogin = getConfig().getBoolean("PreventDualLogIn");
	}

	/**
	 * Called from a KUrlValidator thread with the result of the check. It first clears the pending
	 * mark and any login mark, so a failed check always leaves the player logged out.
	 */
	public void process(boolean validated, Player p) {
		LogWaitList.remove(p.getName().toLowerCase());

		LoggedInUsers.remove(p.getName().toLowerCase());
		if (validated) {
			try {
				FailedAttempts.remove(p.getName().toLowerCase());
				LoggedInUsers.put(p.getName().toLowerCase(), 1);
				p.sendMessage(Translations.get("T.User.Success"));
				// Restores the gear captured while the player was held; exceptions in this block
				// are swallowed, so a failed restore still leaves the player marked logged in.
				p.getInventory().setArmorContents(ItemsArmor.get(p.getName().toLowerCase()));
				p.getInventory().setContents(ItemsInv.get(p.getName().toLowerCase()));
				p.updateInventory();
				getServer().getLogger().info(msgStr(Translations.get("T.Console.Success"), p.getName()));
			} catch (Exception e) {}
		} else {
			boolean doKick = false;
			boolean doBan = false;

			p.sendMessage(Translations.get("T.User.Failed"));

			// The count starts at 1 on the first failure; for example, with kick 3 and ban 5 the
			// third failure kicks and the fifth bans.
			if (!FailedAttempts.containsKey(p.getName().toLowerCase())) {
				FailedAttempts.put(p.getName().toLowerCase(), 1);

			} else {
				FailedAttempts.put(p.getName().toLowerCase(), FailedAttempts.get(p.getName().toLowerCase()) + 1);
			}
			sendOpsMessage(msgStr(Translations.get("T.Op.Warn"), p.getName()));
			getServer().getConsoleSender().sendMessage(msgStr(Translations.get("T.Console.Warn"), p.getName()));

			// Thresholds are compared with ==, so only the failure that reaches the number exactly
			// triggers the action.
			if ((FailedAttempts.get(p.getName().toLowerCase()) == kick) && kickEnabled) {
				getServer().getConsoleSender().sendMessage(msgStr(Translations.get("T.Console.Kick"), p.getName()));
				msgStr(Translations.get("T.Op.Kick"), p.getName());
				sendOpsMessage(msgStr(Translations.get("T.Op.Kick"), p.getName()));

				doKick = true;

			}
			if ((FailedAttempts.get(p.getName().toLowerCase()) == ban) && banEnabled) {
				doBan = true;

				p.sendMessage(Translations.get("T.User.Ban"));
				getServer().getConsoleSender().sendMessage(msgStr(Translations.get("T.Console.Ban"), p.getName()));
				// The ban is applied to the player's IP address, not to the name.
				Bukkit.getServer().banIP(p.getAddress().getAddress().getHostAddress());
			}

			// The count is cleared after a ban, or after a kick when banning is off. With banning
			// on, the count survives a kick, so failures after rejoining keep climbing toward the
			// ban number; with kick 3 and ban 5, the player is kicked at 3, rejoins and is banned
			// at 5.
			if (((doKick & !banEnabled) | doBan)) {
				FailedAttempts.remove(p.getName().toLowerCase());
			}
			if ((doKick | doBan)) {
				p.kickPlayer(Translations.get("T.User.Kick"));
			}
		}
	}

}
