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
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

//simple plugin that uses URL/URI to check if user is allowed to log in
public class KLogin extends JavaPlugin implements Listener {
	//keep track of failed login attempts
	private final Map<String, Integer> FailedAttempts = new HashMap<>();
	//keep track of users that logged in successfully
	private final Map<String, Integer> LoggedInUsers = new HashMap<>();
	//string translations to display to users
	private final Map<String, String> Translations = new HashMap<>();
	//location where we first saw user
	private final Map<String, Location> NotLoggedLocations = new HashMap<>();
	//should we ban an account
	boolean banEnabled;
	//number of tries until an account should be banned
	private int ban;
	//if player should be kick on some number of misses
	boolean kickEnabled;
	//number of tries until we kick an player
	private int kick;
	//whether players have to log in with a password
	boolean checkPass;
	//how often to check players position
	private int checkInterval;

	//on plugin enable
	@Override
	public void onEnable() {
		saveDefaultConfig();
		loadConfiguration();
		getServer().getPluginManager().registerEvents(this, this);
		//players online at enable get no login event, so remember their location here
		for (Player p : getServer().getOnlinePlayers()) {
			NotLoggedLocations.put(p.getName().toLowerCase(), p.getLocation().clone());
		}
		getLogger().info("KUrlLogin plugin enabled");
		getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			//move players that aren't logged in back to where we first saw them
			@Override
			public void run() {
				for (Player p : getServer().getOnlinePlayers()) {
					if (!LoggedInUsers.containsKey(p.getName().toLowerCase())) {
						Location l = NotLoggedLocations.get(p.getName().toLowerCase());
						p.teleport(l);
					}
				}
			}
		}, 1, checkInterval);
	}

	//prevent player from picking up items if not logged in
	@EventHandler
	public void onPlayerPickupEvent(PlayerPickupItemEvent event) {
		if (LoggedInUsers.containsKey(event.getPlayer().getName().toLowerCase())) {
			return;
		} else {
			event.setCancelled(true);
		}
	}

	//prevent player being damaged by environment if not logged in
	@EventHandler
	public void onPlayerDamageEvent(EntityDamageEvent event) {
		if (event.getEntity() instanceof Player) {
			Player p = (Player)event.getEntity();
			if (!LoggedInUsers.containsKey(p.getName().toLowerCase())) {
				event.setCancelled(true);
			}
		}
	}

	//prevent player from being damaged by entities if not logged in
	@EventHandler
	public void onPlayerEntityEvent(EntityDamageByEntityEvent event) {
		if (event.getEntity() instanceof Player) {
			Player p = (Player)event.getEntity();
			if (!LoggedInUsers.containsKey(p.getName().toLowerCase())) {
				event.setCancelled(true);
			}
		}
	}

	//when player logs in, remember his current location
	@EventHandler
	public void onPlayerLogin(PlayerLoginEvent event) {
		NotLoggedLocations.put(event.getPlayer().getName().toLowerCase(), event.getPlayer().getLocation().clone());
	}

	//when player joins, check his name only and kick him if it fails or log him in, or tell him to log in if password is required
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		if (!checkPass) {
			if (!validate(event.getPlayer().getName(), "")) {
				event.getPlayer().kickPlayer(Translations.get("T.User.Failed"));
			} else {
				LoggedInUsers.put(event.getPlayer().getName().toLowerCase(), 1);
			}
		} else {
			event.getPlayer().sendMessage(ChatColor.RED +"[KUrlLogin]" + Translations.get("T.User.Login"));
		}
	}

	//when player leaves remove from logged in users
	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		LoggedInUsers.remove(event.getPlayer().getName().toLowerCase());
	}

	//prevent player being chat if non logged in
	@EventHandler
	public void onPlayerChatEvent(PlayerChatEvent event) {
		if (LoggedInUsers.containsKey(event.getPlayer().getName().toLowerCase())) {
			return;
		} else {
			event.setCancelled(true); //do not send event to anyone
		}
	}

	//prevent player from dropping items if not logged in
	@EventHandler
	public void onPlayerDropItemEvent(PlayerDropItemEvent event) {
		if (LoggedInUsers.containsKey(event.getPlayer().getName().toLowerCase())) {
			return;
		} else {
			event.setCancelled(true);
		}
	}

	//prevent player from interacting with entities if not logged in
	@EventHandler
	public void onPlayerInteractEntityEvent(PlayerInteractEntityEvent event) {
		if (LoggedInUsers.containsKey(event.getPlayer().getName().toLowerCase())) {
			return;
		} else {
			event.setCancelled(true);
		}
	}

	//prevent player from interacting with blocks if not logged in
	@EventHandler
	public void onPlayerInteractEvent(PlayerInteractEvent event) {
		if (LoggedInUsers.containsKey(event.getPlayer().getName().toLowerCase())) {
			return;
		} else {
			event.setCancelled(true);
		}
	}

	//prevent player from running commands other than login if not logged in
	@EventHandler
	public void onPlayerCommandPreprocessEvent(PlayerCommandPreprocessEvent event) {
		if (LoggedInUsers.containsKey(event.getPlayer().getName().toLowerCase())) {
			return;
		} else if (!event.getMessage().toLowerCase().startsWith("/login")) {
			event.setCancelled(true);
		}
	}

	//on player kick, remove from logged in users
	@EventHandler
	public void onPlayerKickEvent(PlayerKickEvent event) {
		LoggedInUsers.remove(event.getPlayer().getName().toLowerCase());
	}

	@Override
	public void onDisable() {
		getLogger().info("KUrlLogin plugin disabled.");
	}

	//on command, handle login for players that aren't logged in yet, everything else should be left alone
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if (cmd.getName().toLowerCase().equalsIgnoreCase("KUrlLogin")) {
			return false;
		}
		if (!(sender instanceof Player)) {
			sender.sendMessage(ChatColor.GOLD + "Command can not be run from console!");
			return true;
		}
		if (LoggedInUsers.containsKey(((Player)sender).getName().toLowerCase())) {
			return true;
		}
		if ((cmd.getName().toLowerCase().equalsIgnoreCase("login")) && (!LoggedInUsers.containsKey(((Player)sender).getName().toLowerCase()))) {
			if (args.length != 1) {
				sender.sendMessage(Translations.get("T.User.Login"));
				return false;
			}
			//where magic happens, validate user's name and password and log him in, or issue him warning
			if (cmd.getName().toLowerCase().equalsIgnoreCase("login")) {
				Player p = (Player)sender;

				if (validate(p.getName().toLowerCase(), args[0])) {
					//reset failed attempts
					FailedAttempts.remove(p.getName().toLowerCase());
					//Allow commands for player
					LoggedInUsers.put(p.getName().toLowerCase(), 1);
					sender.sendMessage(Translations.get("T.User.Success"));
					getLogger().info(msgStr(Translations.get("T.Console.Success"), sender.getName()));
				} else { //user didn't get logged in sucessfuly, we increase it's attempts and issue warning
					boolean doKick = false;
					boolean doBan = false;
					sender.sendMessage(Translations.get("T.User.Failed"));
					if (!FailedAttempts.containsKey(p.getName().toLowerCase())) {
						FailedAttempts.put(p.getName().toLowerCase(), 1);
					} else {
						FailedAttempts.put(p.getName().toLowerCase(), FailedAttempts.get(p.getName().toLowerCase()) + 1);
					}
					sendOpsMessage(msgStr(Translations.get("T.Op.Warn"), p.getName()));
					getServer().getConsoleSender().sendMessage(msgStr(Translations.get("T.Console.Warn"), p.getName()));
					//check if we have to kick user to retry over
					if ((FailedAttempts.get(p.getName().toLowerCase()) == kick) && (kickEnabled)) {
						getServer().getConsoleSender().sendMessage(msgStr(Translations.get("T.Console.Kick"), p.getName()));
						msgStr(Translations.get("T.Op.Kick"), p.getName());
						sendOpsMessage(msgStr(Translations.get("T.Op.Kick"), p.getName()));
						doKick = true;
					}
					//ban user's IP if banning is enabled and sufficient attempts were made
					if ((FailedAttempts.get(p.getName().toLowerCase()) == ban) && (banEnabled)) {
						doBan = true;
						p.sendMessage(Translations.get("T.User.Ban"));
						getServer().getConsoleSender().sendMessage(msgStr(Translations.get("T.Console.Ban"), p.getName()));
						Bukkit.getServer().banIP(p.getAddress().getAddress().getHostAddress());
					}
					if (((doKick) && (!banEnabled)) || (doBan)) {
						FailedAttempts.remove(p.getName().toLowerCase());
					}
					if ((doKick) || (doBan)) {
						p.kickPlayer(Translations.get("T.User.Kick"));
					}
				}
				return true;
			}
		} else {
			sender.sendMessage(Translations.get("T.User.Required"));
		}
		return false;
	}

	//create message with placeholders getting replaced
	public String msgStr(String DoMe, String Name) {
		if (DoMe.contains("{user}")) {
			DoMe = DoMe.replace("{user}", Name);
		}
		if (DoMe.contains("{a}")) {
			DoMe = DoMe.replace("{a}", Integer.toString(FailedAttempts.getOrDefault(Name.toLowerCase(), 0)));
		}
		return DoMe;
	}

	//send message only to logged in ops
	public void sendOpsMessage(String Msg) {
		for (Player p : Bukkit.getServer().getOnlinePlayers()) {
			if ((p.isOp()) && (LoggedInUsers.containsKey(p.getName().toLowerCase()))) {
				p.sendMessage(Msg);
			}
		}
	}

	//main validation of users
	public boolean validate(String player, String pass) {
		InputStream is = null;
		String Addr = Translations.get("URL");
		//fill placeholders in url with given parameters
		if (Addr.contains("{user}")) {
			try {
				Addr = Addr.replace("{user}", URLEncoder.encode(player, "UTF-8"));
			} catch (UnsupportedEncodingException uee) {
				return false;
			}
		}
		if (Addr.contains("{pass}")) {
			try {
				Addr = Addr.replace("{pass}", URLEncoder.encode(pass, "UTF-8"));
			} catch (UnsupportedEncodingException uee) {
				return false;
			}
		}
		//open connection to url, read first line as number, if it's not 0 return true, else false
		try {
			URL url = new URL(Addr);
			//give up on a site that doesn't answer, rather than hang the server
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			is = connection.getInputStream();
			DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
			String s = dis.readLine();
			if (Integer.parseInt(s) != 0) {
				return true;
			}
		}
		catch (MalformedURLException mue) {
			return false;
		}
		catch (IOException ioe) {
			return false;
		} catch (NumberFormatException nfe) {
			return false;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ioe) {}
		}
		return false;
	}

	//get config parameters
	public void loadConfiguration() {
		Translations.put("URL", (String)getConfig().get("Url"));
		Translations.put("T.User.Kick", (String)getConfig().get("Translations.User.Kick"));
		Translations.put("T.User.Success", (String)getConfig().get("Translations.User.Success"));
		Translations.put("T.User.Login", (String)getConfig().get("Translations.User.Login"));
		Translations.put("T.User.Ban", (String)getConfig().get("Translations.User.Ban"));
		Translations.put("T.User.Required", (String)getConfig().get("Translations.User.LoginRequired"));
		Translations.put("T.User.Failed", (String)getConfig().get("Translations.User.Failed"));
		Translations.put("T.Op.Warn", (String)getConfig().get("Translations.Op.Warn"));
		Translations.put("T.Op.Kick", (String)getConfig().get("Translations.Op.Kick"));
		Translations.put("T.Op.Ban", (String)getConfig().get("Translations.Op.Ban"));
		Translations.put("T.Console.Warn", (String)getConfig().get("Translations.Console.Warn"));
		Translations.put("T.Console.Kick", (String)getConfig().get("Translations.Console.Kick"));
		Translations.put("T.Console.Ban", (String)getConfig().get("Translations.Console.Ban"));
		Translations.put("T.Console.Success", getConfig().getString("Translations.Console.Success"));
		banEnabled = getConfig().getBoolean("Ban.Enabled");
		kickEnabled = getConfig().getBoolean("Kick.Enabled");
		ban = getConfig().getInt("Ban.Number");
		kick = getConfig().getInt("Kick.Number");
		checkInterval = ((int)(getConfig().getDouble("CheckInterval") * 20));
		checkPass = getConfig().getBoolean("CheckPassword");
	}
}
