// Stand-in for the Minecraft server (not served here): loads plugin jars as a server does, takes console lines
// for players' actions and commands, delivers the events to the plugins, applies what a server applies, and prints.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final File folder;
	private final World world = new World("world");
	private final Map<String, Player> players = new ConcurrentHashMap<>();
	private final List<Player> online = new CopyOnWriteArrayList<>();
	private final Set<String> bannedIps = ConcurrentHashMap.newKeySet();
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final Map<String, Command> commands = new HashMap<>();
	private final Map<String, String> permissions = new HashMap<>();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final Logger logger = logger("");
	private final CommandSender console = new CommandSender() {
		@Override
		public void sendMessage(String message) {
			print(message);
		}

		@Override
		public boolean hasPermission(String permission) {
			// Every permission is granted here; in Bukkit the console counts as an op, so a
			// permission whose default is false is still denied unless it is granted.
			return true;
		}

		@Override
		public String getName() {
			return "CONSOLE";
		}
	};

	/** A server whose plugins keep their data in folder/plugins/NAME. */
	public Server(File folder) {
		this.folder = folder;
		Bukkit.server = this;
	}

	/** Loads a plugin jar (or classes folder): its plugin.yml, an instance of main in the jar's own class loader, onEnable. */
	public void load(File jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader());
		ConfigurationSection yml;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			yml = new ConfigurationSection(new Yaml().load(in));
		}
		String name = yml.getString("name");
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.getString("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, name, new File(folder, "plugins/" + name), loader);
		new ConfigurationSection(yml.get("commands")).getValues(false).forEach((label, value) -> {
			ConfigurationSection entry = new ConfigurationSection(value);
			Command command = new Command(label, entry.getString("usage"), plugin);
			Object aliases = entry.get("aliases");
			for (Object alias : aliases instanceof List ? (List<?>) aliases : aliases == null ? List.of() : List.of(aliases)) {
				commands.put(alias.toString().toLowerCase(), command);
			}
			commands.put(label.toLowerCase(), command);
		});
		new ConfigurationSection(yml.get("permissions")).getValues(false).forEach((permission, value) ->
				permissions.put(permission.toLowerCase(), new ConfigurationSection(value).getString("default")));
		plugins.add(plugin);
		try {
			// Only a RuntimeException is caught here; Bukkit catches any Throwable while enabling
			// a plugin and logs it.
			plugin.onEnable();
		} catch (RuntimeException e) {
			print("Error occurred while enabling " + name + ": " + e);
		}
	}

	/**
	 * Runs one console line: join NAME [IP], quit NAME, op NAME, mob interact, a player's action (NAME /COMMAND ARGS…,
	 * say TEXT…, drop, pickup, interact, use, hurt, hit, move X Y Z, give ID AMOUNT, exhaust AMOUNT, look), or else a
	 * console command.
	 */
	public void dispatch(String line) {
		String[] words = line.trim().split("\\s+");
		try {
			if (words[0].equals("join")) {
				join(player(words[1]), words.length > 2 ? words[2] : "127.0.0.1");
			} else if (words[0].equals("quit")) {
				quit(online(words[1]), "left");
			} else if (words[0].equals("op")) {
				player(words[1]).setOp(true);
			} else if (line.trim().equals("mob interact")) {
				report(new EntityInteractEvent(new Entity() {
				}));
			} else if (words.length > 1 && players.containsKey(words[0].toLowerCase())) {
				act(online(words[0]), words, line.trim().substring(words[0].length()).trim());
			} else if (!words[0].isEmpty()) {
				command(console, words);
			}
		} catch (Exception e) {
			print("Cannot run '" + line + "': " + e);
		}
	}

	/** The player of that name, made at the spawn the first time. */
	private Player player(String name) {
		return players.computeIfAbsent(name.toLowerCase(), key -> new Player(this, name, world.getSpawnLocation()));
	}

	private Player online(String name) {
		Player player = players.get(name.toLowerCase());
		if (!online.contains(player)) {
			throw new IllegalArgumentException(name + " is not online");
		}
		return player;
	}

	private void join(Player player, String ip) throws Exception {
		if (bannedIps.contains(ip)) {
			print(player.getName() + " refused: your IP address is banned from this server");
			return;
		}
		player.setAddress(new InetSocketAddress(InetAddress.getByName(ip), 25565));
		PlayerLoginEvent login = new PlayerLoginEvent(player);
		// The stub decides a refusal by isCancelled; in Bukkit PlayerLoginEvent is not
		// cancellable, and a refusal is set through its result with disallow.
		pluginManager.callEvent(login);
		if (login.isCancelled()) {
			print(player.getName() + " refused: " + login.getKickMessage());
			return;
		}
		// a new login of a name that is online takes the place of the old one
		player.kickPlayer("logged in from another location");
		online.add(player);
		print(player.getName() + " joined from " + ip);
		PlayerJoinEvent join = new PlayerJoinEvent(player);
		pluginManager.callEvent(join);
		if (join.getJoinMessage() != null) {
			online.forEach(p -> p.sendMessage(join.getJoinMessage()));
		}
		player.setPlayedBefore(true);
	}

	/** The player leaves: PlayerQuitEvent, and he is offline; how says why. */
	public void quit(Player player, String how) {
		pluginManager.callEvent(new PlayerQuitEvent(player));
		online.remove(player);
		print(player.getName() + " " + how);
	}

	private void act(Player player, String[] words, String action) {
		switch (words[1]) {
		case "say" -> {
			// Both chat events are raised on the calling thread; in Bukkit AsyncPlayerChatEvent
			// normally fires off the main thread.
			if (!cancelled(new AsyncPlayerChatEvent(player), new PlayerChatEvent(player))) {
				String text = "<" + player.getName() + "> " + action.substring(3).trim();
				online.forEach(p -> p.sendMessage(text));
			}
		}
		case "drop" -> report(new PlayerDropItemEvent(player));
		case "pickup" -> report(new PlayerPickupItemEvent(player));
		// A player's interaction also raises EntityInteractEvent here, which Bukkit raises only
		// for entities that are not players.
		case "interact" -> report(new PlayerInteractEvent(player), new EntityInteractEvent(player));
		case "use" -> report(new PlayerInteractEntityEvent(player));
		case "hurt" -> report(new EntityDamageEvent(player));
		case "hit" -> report(new EntityDamageByEntityEvent(player));
		// A move goes through teleport and raises no PlayerMoveEvent, unlike a walk in Bukkit.
		case "move" -> player.teleport(new Location(player.getWorld(), Double.parseDouble(words[2]),
				Double.parseDouble(words[3]), Double.parseDouble(words[4])));
		case "give" -> {
			ItemStack[] items = player.getInventory().getContents();
			items[Arrays.asList(items).indexOf(null)] = new ItemStack(Integer.parseInt(words[2]), Integer.parseInt(words[3]));
			player.getInventory().setContents(items);
		}
		case "exhaust" -> player.setExhaustion(player.getExhaustion() + Float.parseFloat(words[2]));
		case "look" -> print(player.getName() + " at " + player.getLocation() + ", food " + player.getFoodLevel()
				+ ", exhaustion " + player.getExhaustion() + ", inventory "
				+ Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).toList());
		default -> {
			if (!words[1].startsWith("/")) {
				throw new IllegalArgumentException("no such action");
			}
			if (!cancelled(new PlayerCommandPreprocessEvent(player, action))) {
				command(player, action.substring(1).split("\\s+"));
			}
		}
		}
	}

	/** Delivers the events in turn; prints "cancelled" and answers true when a handler cancelled one. */
	private boolean cancelled(Event... events) {
		boolean cancelled = false;
		for (Event event : events) {
			pluginManager.callEvent(event);
			cancelled |= event.isCancelled();
		}
		if (cancelled) {
			print("cancelled");
		}
		return cancelled;
	}

	private void report(Event... events) {
		if (!cancelled(events)) {
			print("allowed");
		}
	}

	/** The command of that name or alias goes to its plugin's onCommand; false shows its usage. */
	private void command(CommandSender sender, String[] words) {
		Command command = commands.get(words[0].toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command");
		} else if (!command.getPlugin().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
			sender.sendMessage(command.getUsage().replace("<command>", words[0]));
		}
	}

	/** onDisable for each plugin. */
	public void stop() {
		plugins.forEach(JavaPlugin::onDisable);
	}

	/** Prints a line of the server, colour codes stripped for reading. */
	public void print(String line) {
		System.out.println(String.valueOf(line).replaceAll("\u00a7.", ""));
	}

	/** A logger that prints each message as one line behind prefix. */
	public Logger logger(String prefix) {
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				print(prefix + record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		return logger;
	}

	public String getPermissionDefault(String permission) {
		return String.valueOf(permissions.getOrDefault(permission.toLowerCase(), "op"));
	}

	public List<Player> getOnlinePlayers() {
		return online;
	}

	public World getWorld(String name) {
		return world.getName().equals(name) ? world : null;
	}

	public List<World> getWorlds() {
		return List.of(world);
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public void banIP(String address) {
		bannedIps.add(address);
		print("Banned IP " + address);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public Logger getLogger() {
		return logger;
	}
}
