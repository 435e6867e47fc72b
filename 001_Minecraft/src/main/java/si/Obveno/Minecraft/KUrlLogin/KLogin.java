/*
 * Keeps players behind a web login. Until a player's stored status is logged in, chat, commands
 * other than login, item pickup and drop, entity interaction and damage are cancelled, and a
 * repeating task keeps teleporting them back to a held location. Per-player state lives in the
 * users map, keyed by the lowercased name; entries are created on enable, on join or by the task,
 * and the handlers look players up there. The login command starts a KUrlValidator thread, which
 * calls validate to fetch a configured address and then process to log the player in or count the
 * failure toward a kick or ban. Message texts and both addresses come from the config through
 * loadConfiguration.
 */
package si.Obveno.Minecraft.KUrlLogin;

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
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.external.biz.base64Coder.Base64Coder;

/**
 * Acts as both the plugin and its own event listener, so the handlers read the same maps and flags
 * that loadConfiguration fills.
 */
public class KLogin extends JavaPlugin implements Listener{
	/** Translation keys and Translations */
	private final Map<String, String> Translations = new HashMap<String, String>();
	/** Used to track users and store information about them*/
	private final Map<String, KPlayerStorage> users = new ConcurrentHashMap<String, KPlayerStorage>(); 
	/**
	 * Flags and limits copied from the config by loadConfiguration; a reload rewrites them.
	 */
	private boolean banEnabled;
	private int maxBanAttempts;
	private boolean kickEnabled;
	private int maxKickAttempts;
	private boolean checkPass;
	private boolean doBase64;
	private boolean preventDualLogin;
	private boolean preLoginCheck;
	private boolean validateNickName;
	/**
	 * Period of the hold task in ticks. It is read only when onEnable schedules the task, so a
	 * reload does not change the running period.
	 */
	private int checkInterval;

	//#region BUKKI METHODS
	public void onEnable(){
		// Writes the bundled config only when no config file exists yet, so loadConfiguration has
		// a file to read.
		saveDefaultConfig();

		// Must run before the loop below, which sends the login prompt text, and before
		// scheduling, which reads checkInterval.
		loadConfiguration();

		getServer().getPluginManager().registerEvents(this, this);
		// Players already online, for example after a plugin reload, get entries and a prompt
		// here, since they fire no join event.
		for(Player p : (getServer().getOnlinePlayers())){
			if(!users.containsKey(getName(p)))
				users.put(getName(p), new KPlayerStorage(p, getServer()));
			p.sendMessage(ChatColor.RED + Translations.get("T.User.Login"));
		}

		getLogger().info("KUrlLogin plugin enabled");
		// The first run comes after 20 ticks (one second), then one run every checkInterval ticks,
		// on the main server thread.
		getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
			public void run(){
				//teleport not logged in players and add them is not in data storage
				for(Player p : (getServer().getOnlinePlayers())){
					if(!users.containsKey(getName(p)))
						users.put(getName(p), new KPlayerStorage(p, getServer()));
					// Pulls any player who is not logged in back to the stored location, so
					// movement has no lasting effect until login.
					if(!users.get(getName(p)).isLoggedIn())
						p.teleport(users.get(getName(p)).LoggedInLocation);
				}
			}	
		}, 20L, checkInterval);
		
	}

	public void onDisable(){
		getLogger().info("KUrlLogin plugin disabled.");
	}
	//#endregion

	//#region EVENT HANDLERS
	@EventHandler
	public void onPlayerPickupEvent(PlayerPickupItemEvent event){
		// Entries are created on join, enable or by the hold task; logged-in players keep normal
		// behaviour.
		if(users.get(getName(event.getPlayer())).isLoggedIn())
			return;
		event.setCancelled(true);	
	}
	@EventHandler
	public void onEntityInteractEvent(EntityInteractEvent event){
		if(event.getEntity() instanceof Player){
			if(users.get(getName((Player)event.getEntity())).isLoggedIn())
				return;
			event.setCancelled(true);
		}
	}
	@EventHandler
	public void OnPlayerPreProcess(PlayerCommandPreprocessEvent event){
		if (!(event.getPlayer() instanceof Player)) 
			return;
		if(users.get(getName(event.getPlayer())).isLoggedIn())
			return;
		try{
			// Takes the five characters after the slash. "/login secret" gives "login" and passes,
			// and "/logout" gives "logou" and is cancelled. A message shorter than six characters,
			// such as "/log", throws, and the catch turns that into a cancel.
			if(!event.getMessage().substring(1, 6).toLowerCase().equalsIgnoreCase("login"))
				event.setCancelled(true);
		}
		catch(Exception ex){
			event.setCancelled(true);
		}
	}
	@EventHandler
	public void onPlayerDamageEvent(EntityDamageEvent event){
		// Cancels every kind of damage to a player who is not logged in, not only attacks.
		if(event.getEntity() instanceof Player){
			if(!users.get(getName((Player)event.getEntity())).isLoggedIn())
				event.setCancelled(true);
		}
	}
	@EventHandler
	public void onPlayerEntityEvent(EntityDamageByEntityEvent event){
		if((event.getEntity() instanceof Player)){
			Player pa = (Player) event.getEntity();
			// Lowercases the name inline, giving the same key that getName produces.
			if(!users.get(pa.getName().toLowerCase()).isLoggedIn())
				event.setCancelled(true);
		}
	}
	@EventHandler
	public void onPlayerLogin(PlayerLoginEvent event){
		// A nickname must have 1 to 16 characters, each an ASCII letter, digit or underscore.
		// "Ab_2" passes, and a name with an accented letter fails at that character.
		if(validateNickName){
			String pName = event.getPlayer().getName();
			//check on name validity
			if(pName.length() > 16 || pName.length() < 1){
				event.disallow(PlayerLoginEvent.Result.KICK_OTHER, Translations.get("T.User.Nick"));
				return;
			}
			final String valid = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_";
			for(int i = 0; i<pName.length(); i++){
				if(valid.indexOf(pName.charAt(i), 0) < 0){
					event.disallow(PlayerLoginEvent.Result.KICK_OTHER, Translations.get("T.User.Nick"));
					return;
				}
			}
		}
		// Refuses a second connection only when the stored entry for that name is already logged
		// in; a name still waiting to log in can connect again. Operators and the console are told
		// about the refusal.
		if(preventDualLogin){
			if(users.containsKey(getName(event.getPlayer())) && users.get(getName(event.getPlayer())).isLoggedIn()){
				//it is already logged in
				event.disallow(PlayerLoginEvent.Result.KICK_OTHER, Translations.get("T.User.Already"));
				sendOpsMessage(Translations.get("T.Op.Dual"));
				getLogger().info(msgStr(Translations.get("T.Console.Dual"), event.getPlayer().getName() ));
			}
		}
		// Asks the Exists address whether the account is known; any network or parse failure
		// counts as unknown and refuses the connection.
		if(preLoginCheck){
			if(!exists(event.getPlayer().getName()))
				event.disallow(PlayerLoginEvent.Result.KICK_OTHER, Translations.get("T.User.Unknown"));
		}
	}
	/**
	 * Fills the {user} placeholder of the Exists template with the URL-encoded name,
	 * Base64-encoding it first when base64 is set. The first reply line is read as an integer: 0
	 * means unknown and any other number means known. A bad address, an I/O error, a timeout, an
	 * empty reply or a non-number all return false.
	 */
	public boolean exists(String name){
		String addr;
		if(doBase64)
			addr = msgStr(Translations.get("EXS"), urlEncode(Base64Coder.encodeString(name)));
		else
			addr = msgStr(Translations.get("EXS"), urlEncode(name));
		InputStream is = null;
		try{
			URL url = new URL(addr);
            is = open(url);
            DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
            String line= dis.readLine();
            if(Integer.parseInt(line) == 0)
            	return false;
            else
            	return true;
		}
		catch(MalformedURLException e){
			return false;
		}
		catch(IOException e){
			return false;
		} catch(NumberFormatException e){
			return false;
		} finally {
			// Closes the stream whether or not parsing succeeded; close errors are ignored because
			// the answer is already decided.
			try{
				if(is != null)
					is.close();
			}
			catch(IOException e){
			}
		}
	}
	@EventHandler 
	public void onPlayerJoin(PlayerJoinEvent event){
		// A returning name keeps its entry, but init snapshots the current inventory, location and
		// fire ticks again and sets FailedAttempts back to zero.
		if(users.containsKey(getName(event.getPlayer())))
			users.get(getName(event.getPlayer())).reset(event.getPlayer(), getServer());
		else
			users.put(getName(event.getPlayer()), new KPlayerStorage(event.getPlayer(), getServer()));
		// With CheckPassword off, only the name is checked, at join, with an empty password.
		// Success logs the player in at once and failure kicks them.
		if(!checkPass){
			if(!validate(event.getPlayer().getName(), "")){
				event.getPlayer().kickPlayer(Translations.get("T.User.Failed"));
			} else {
				users.get(getName(event.getPlayer())).login();
			}
		}
		// Replaces the broadcast join message with the login prompt text.
		event.setJoinMessage(ChatColor.RED + Translations.get("T.User.Login"));	
	}
	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event){
		// quit sets the status to not logged in and saves the current location as the next hold
		// point. Without it, and with PreventDualLogIn set, the entry would stay logged in and a
		// rejoin would be refused as a dual login.
		users.get(getName(event.getPlayer())).quit();
	}
	@EventHandler
	public void onPlayerChatEvent(AsyncPlayerChatEvent event){
		if(users.get(getName(event.getPlayer())).isLoggedIn())
			return;
		event.setCancelled(true);
	}
	@EventHandler
	public void onPlayerDropItemEvent(PlayerDropItemEvent event){
		if(users.get(getName(event.getPlayer())).isLoggedIn())
			return;
		event.setCancelled(true);
	}
	@EventHandler
	public void onPlayerInteractEntityEvent(PlayerInteractEntityEvent event){
		if(users.get(getName(event.getPlayer())).isLoggedIn())
			return;
		event.setCancelled(true);
	}
	@EventHandler
	public void onPlayerInteractEvent(EntityInteractEvent  event){
		if (!(event.getEntity() instanceof Player)) return;
		if(users.get(getName((Player)event.getEntity())).isLoggedIn())
			return;
		event.setCancelled(true);
	}
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args){
		// Handles the reload subcommand of /KUrlLogin or /kul first, because the console may run
		// it.
		if (cmd.getName().toLowerCase().equalsIgnoreCase("KUrlLogin") || cmd.getName().toLowerCase().equalsIgnoreCase("kul")){
			// If the player typed /kul then do the following...
			if(args.length == 1){
				if(args[0].toLowerCase().trim().equals("reload")){
					// && binds tighter than ||, so this reads: a logged-in player who has the
					// reload permission, or any sender that is not a player, such as the console.
					if((sender instanceof Player) && sender.hasPermission("KUrlLogin.admin.reload") && users.get(sender.getName().toLowerCase()).isLoggedIn() || !(sender instanceof Player)){
						getServer().getConsoleSender().sendMessage("KUrlLogin Reloaded");
						sendOpsMessage("KUrlLogin Reloaded");
						// reloadConfig rereads the file from disk before loadConfiguration copies
						// values out of it.
						reloadConfig();
						loadConfiguration();
						return true;
					}
					return false;
				}
			}
		}
		// Every branch below needs a stored player entry, so senders that are not players stop
		// here.
		if (!(sender instanceof Player)) {
			sender.sendMessage(ChatColor.GOLD + "Command can not be run from console!");
			return true;
		}
		// Any command other than login from a player who is not logged in only gets the
		// login-required message, then falls through to return false.
		if (!cmd.getName().toLowerCase().equalsIgnoreCase("login") && (!users.get(sender.getName().toLowerCase()).isLoggedIn())) {
			sender.sendMessage(Translations.get("T.User.Required"));
		} else if(cmd.getName().toLowerCase().equalsIgnoreCase("login") && sender.hasPermission("KUrlLogin.user.login")){
			if(users.get(sender.getName().toLowerCase()).isLoggedIn())
				return true;
			if(args.length < 1)
				return false;
			// The status guard keeps a second /login from starting another check while one is
			// running; the player still sees the progress message.
			if(users.get(sender.getName().toLowerCase()).Status != KPlayerStorage.EStatus.VALIDATION_IN_PROGRRESS)
				{
					users.get(getName((Player)sender)).Status = KPlayerStorage.EStatus.VALIDATION_IN_PROGRRESS;
					// The web request runs on its own thread so the server does not wait for it;
					// process sets the status back when the check ends.
					Thread t = new Thread(new KUrlValidator(this, (Player)sender, args[0]));
					t.start();
				}
			sender.sendMessage(Translations.get("T.User.Progress"));
			return true;
		} else if((cmd.getName().toLowerCase().equalsIgnoreCase("logout")) && (sender.hasPermission("KUrlLogin.user.logout"))){
			// Logout reuses quit, which sets the status back to not logged in, so the hold task
			// and the blocking handlers apply again.
			if(users.get(sender.getName().toLowerCase()).isLoggedIn()){
				users.get(sender.getName().toLowerCase()).quit();
				return true;
			}
		}
		return false; 
	}
	//#endregion
	
	//#region CUSTOM METHODS
	public String msgStr(String doMe, String name){
		if(doMe.contains("{user}"))
			doMe=doMe.replace("{user}",name);
		if(doMe.contains("{a}"))
			doMe=doMe.replace("{a}",Integer.toString(users.get(name.toLowerCase()).FailedAttempts));
		return doMe;

	}
	public void sendOpsMessage(String msg) {
		for(Player a : Bukkit.getServer().getOnlinePlayers()){
			// Only logged-in players holding KUrlLogin.admin.message receive the text. It is
			// colorized here as well, which also covers raw strings such as "KUrlLogin Reloaded".
			if((a.hasPermission("KUrlLogin.admin.message")) && users.get(getName(a)).isLoggedIn())
				a.sendMessage( colorizeAndFormat(msg));
		}
	}
	/**
	 * Builds the check address from the Url template, filling {user} and {pass} with URL-encoded
	 * values, each Base64-encoded first when base64 is set; a password "x y" becomes x+y. The
	 * first reply line is read as an integer: 0 rejects and any other number accepts. A malformed
	 * address, an I/O error, a timeout, an empty reply or a non-number all reject.
	 */
	public boolean validate(String player, String pass){
		if(doBase64){
			player = Base64Coder.encodeString(player);
			pass = Base64Coder.encodeString(pass);
		}
		// The template is looked up on every call, so after a reload later checks use the new
		// address.
		String addr = Translations.get("URL");
		if(addr.contains("{user}"))
			addr=addr.replace("{user}",urlEncode(player));
		if(addr.contains("{pass}"))
			addr=addr.replace("{pass}",urlEncode(pass));
		InputStream is = null;
		try{
			URL url = new URL(addr);
            is = open(url);
            DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
            String line= dis.readLine();
            getServer().getConsoleSender().sendMessage("Hello" + line);
            if(Integer.parseInt(line) == 0)
            	return false;
            else
            	return true;
		}
		catch(MalformedURLException e){
			return false;
		}
		catch(IOException e){
			return false;
		} catch(NumberFormatException e){
			return false;
		} finally {
			try{
				is.close();
			}
			catch(Exception e){
			}
		}
	}
	/** Opens the address; a site that does not answer within 5 seconds fails the check instead of hanging the server. */
	private static InputStream open(URL url) throws IOException{
		URLConnection connection = url.openConnection();
		// Both limits are in milliseconds; when one runs out, the callers receive it as an
		// IOException.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		return connection.getInputStream();
	}
	/** URL-encodes a value that is placed into the validation address. */
	private static String urlEncode(String value){
		try{
			// The Java platform is required to support UTF-8, so the fallback that returns the raw
			// value is not reached in practice.
			return URLEncoder.encode(value, "UTF-8");
		}
		catch(UnsupportedEncodingException e){
			return value;
		}
	}
	public void loadConfiguration(){
		//Populate the dictionary
		Translations.clear();
		Translations.put("URL", (String)getConfig().get("Url"));
		Translations.put("EXS", (String)getConfig().get("Exists"));
		Translations.put("T.User.Nick", (String)getConfig().get("Translations.User.Nick"));
		Translations.put("T.User.Unknown", (String)getConfig().get("Translations.User.Unknown"));
		Translations.put("T.User.Kick", (String)getConfig().get("Translations.User.Kick"));
		Translations.put("T.User.Success", (String)getConfig().get("Translations.User.Success"));
		Translations.put("T.User.Login", (String)getConfig().get("Translations.User.Login"));
		Translations.put("T.User.Ban", (String)getConfig().get("Translations.User.Ban"));
		Translations.put("T.User.Required", (String)getConfig().get("Translations.User.LoginRequired"));
		Translations.put("T.User.Failed",  (String)getConfig().get("Translations.User.Failed"));
		Translations.put("T.User.Progress",  (String)getConfig().get("Translations.User.Progress"));
		Translations.put("T.User.Already",  (String)getConfig().get("Translations.User.Already"));
		Translations.put("T.Op.Warn",  (String)getConfig().get("Translations.Op.Warn"));
		Translations.put("T.Op.Kick",  (String)getConfig().get("Translations.Op.Kick"));
		Translations.put("T.Op.Ban",  (String)getConfig().get("Translations.Op.Ban"));
		Translations.put("T.Op.Dual",  (String)getConfig().get("Translations.Op.Dual"));
		Translations.put("T.Console.Warn",  (String)getConfig().get("Translations.Console.Warn"));
		Translations.put("T.Console.Kick", (String)getConfig().get("Translations.Console.Kick"));
		Translations.put("T.Console.Ban", (String)getConfig().get("Translations.Console.Ban"));
		Translations.put("T.Console.Success", getConfig().getString("Translations.Console.Success"));
		Translations.put("T.Console.Dual", getConfig().getString("Translations.Console.Dual"));

		//format translations that begin with "T" and convert color codes
		for(String s : Translations.keySet())
		{
			// Only keys beginning with T hold message texts; URL and EXS are addresses and stay
			// unchanged. Replacing the value of an existing key does not change the map's
			// structure, so the keySet iteration is not disrupted.
			if (s.startsWith("T"))
				Translations.put(s,colorizeAndFormat(Translations.get(s)) ) ;
		}
		banEnabled = getConfig().getBoolean("Ban.Enabled");
		kickEnabled = getConfig().getBoolean("Kick.Enabled");
		preLoginCheck = getConfig().getBoolean("PreLoginCheck");
		validateNickName = getConfig().getBoolean("ValidateNick");
		maxBanAttempts = getConfig().getInt("Ban.Number");
		maxKickAttempts = getConfig().getInt("Kick.Number");
		// Converts seconds to ticks at 20 per second and drops any fraction: 1.2 gives 24 ticks
		// and 0.5 gives 10.
		checkInterval = (int)(getConfig().getDouble("CheckInterval") * 20);
		checkPass = getConfig().getBoolean("CheckPassword");
		doBase64 = getConfig().getBoolean("base64");
		preventDualLogin = getConfig().getBoolean("PreventDualLogIn");
	}
	public void process(boolean validated, Player p){
		// The status leaves VALIDATION_IN_PROGRRESS first, so a further /login can start a new
		// check whatever the outcome.
		users.get(getName(p)).Status = KPlayerStorage.EStatus.NOT_LOGGED;
		if(validated){
			p.sendMessage(Translations.get("T.User.Success"));
			// login restores the inventory and fire ticks saved at join, and updateInventory then
			// resends the contents to the client.
			users.get(getName(p)).login();
			p.updateInventory();
			getServer().getLogger().info(msgStr(Translations.get("T.Console.Success"), p.getName()));
		} else {
			boolean doKick = false;
			boolean doBan = false;
			p.sendMessage(Translations.get("T.User.Failed"));
			// The counter goes up once per failure; a kick or ban triggers only when the count
			// equals the configured number exactly.
			users.get(getName(p)).FailedAttempts++;
			sendOpsMessage(msgStr( Translations.get("T.Op.Warn"),p.getName()));
			getServer().getConsoleSender().sendMessage(msgStr(Translations.get("T.Console.Warn"),p.getName()));
			if((users.get(getName(p)).FailedAttempts == maxKickAttempts) && kickEnabled){
				getServer().getConsoleSender().sendMessage(msgStr( Translations.get("T.Console.Kick"),p.getName()));
				msgStr(Translations.get("T.Op.Kick"),p.getName());
				sendOpsMessage(msgStr( Translations.get("T.Op.Kick"),p.getName()));
				doKick = true;
			}
			if((users.get(getName(p)).FailedAttempts ==  maxBanAttempts) && banEnabled){
				doBan = true;
				p.sendMessage(Translations.get("T.User.Ban"));
				getServer().getConsoleSender().sendMessage(msgStr(Translations.get("T.Console.Ban"),p.getName()));
				// Bans the IP address the player is connected from, not the name.
				Bukkit.getServer().banIP( p.getAddress().getAddress().getHostAddress());
			} 
			// With bans enabled, a kick leaves the counter running toward the ban number; with
			// bans disabled, the kick zeroes it. For example, with Kick.Number 3 and bans off, the
			// third failure kicks the player and sets the count to 0.
			if(((doKick && !banEnabled)) || (doBan) ){
				users.get(getName(p)).FailedAttempts = 0;
			}
			if((doKick || doBan)){
				// Runs after the ban, so a banned player is disconnected in the same step.
				p.kickPlayer((Translations.get("T.User.Kick")));
			}
		}
	}
	/** @return A suitably named and formatted string of an username. */
	public static String getName(final Player player) {
		// Lowercasing makes "Ab" and "ab" share one entry in users.
		return player.getName().toLowerCase();
	}
	/**
	 * Colorize colorcoded strings
	 * @param str (String) incoming string to format
	 * @return (String) formatted string
	 **/
	public static String colorizeAndFormat(String str){
		// Accepts the section sign, & and # as color prefixes, so "&cHi" and "#cHi" both become
		// red "Hi".
		str = ChatColor.translateAlternateColorCodes(ChatColor.COLOR_CHAR, str);
		str = ChatColor.translateAlternateColorCodes('&', str);
		str = ChatColor.translateAlternateColorCodes('#', str);
		return str;
	}
	//#endregion
}
