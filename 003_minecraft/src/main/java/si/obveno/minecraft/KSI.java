/*
 * Makes hunger drain faster in proportion to the weight players carry, with item weights set per
 * world in the config. loadConfiguration fills the weight table, settings and message texts, which
 * the repeating task and the weight command both read. The task compares each player's exhaustion
 * with the value stored in prevExhaustions, scales the rise by the weight factor and turns every
 * whole 4 into a lost food point. Login and quit events add and remove players in that map, so the
 * task can look them up by lower-cased name.
 */
package si.obveno.minecraft;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class KSI extends JavaPlugin implements Listener{

	private int checkInterval;
	private double maxWeight;
	private double overWeight;
	private double fullFactor;

	//Lowercase world name//item id
	private Map<String, Map<Integer, Double>> data = new HashMap<String, Map<Integer,Double>>();

	//Holds previous levels of exhaustions to count differences in regeneration
	//Name, lvl
	private Map<String, Float> prevExhaustions = new HashMap<String, Float>();
	
	//Translation key, text
	private Map<String, String> translations = new HashMap<String, String>();

	public void onEnable(){
		//Event register
		getServer().getPluginManager().registerEvents(this, this);

		// Writes the bundled config if none exists, so loadConfiguration below finds its sections.
		saveDefaultConfig();

		loadConfiguration();

		getLogger().info("KSurvivalInventory plugin enabled");

		// Seeds players already online, since they raise no login event when the plugin is enabled
		// while they are playing.
		for(Player p : getServer().getOnlinePlayers()){
			prevExhaustions.put(p.getName().toLowerCase(), p.getExhaustion());
		}
		
		//Interval check for weight
		getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
			// The period is read once when scheduling, so a later reload does not change how often
			// this runs.
			public void run(){				
				for(Player p : getServer().getOnlinePlayers()){
					if(p.hasPermission("KSurvivalInventory.affects_weight")){
						if(data.containsKey(p.getLocation().getWorld().getName().toLowerCase())){
							float playerEx = prevExhaustions.get(p.getName().toLowerCase());
							// Only a rise or fall since the last stored value is scaled; unchanged
							// players cost nothing.
							if(playerEx != p.getExhaustion()){
								if(p.getFoodLevel() > 0){
									
									// Factor is 1 + weight/maxWeight*fullFactor; with weight 50,
									// MaxWeight 100 and UsageFactor 50 it is 1.25, so a change of
									// 0.8 becomes 1.0.
									float nextEx = (float) ((1 + (getPlayerWeight(p) / maxWeight) * fullFactor) *  Math.abs(playerEx-p.getExhaustion()));
									// As the game does, each whole 4 of exhaustion is taken as one
									// food point and the rest is kept; 5.5 takes 1 and keeps 1.5.
									p.setExhaustion((playerEx+nextEx)%4);
									p.setFoodLevel(p.getFoodLevel()-(int) ((playerEx+nextEx)/4));
									// Storing the adjusted value means the next run measures only
									// exhaustion gained after this one.
									prevExhaustions.put(p.getName().toLowerCase(), p.getExhaustion());
								}
							}
						}
					}
				}
			}
		}, 10, checkInterval);
	}

	/**
	 * Returns total carried weight for the player's current world; with no table for that world,
	 * every lookup throws and the result is 0.
	 */
	private float getPlayerWeight(Player p)
	{
		float totalWeight = 0;

		Map<Integer, Double> weights = data.get(p.getLocation().getWorld().getName().toLowerCase());

		//Sum the weight of all inventory items; empty slots and unweighted items are skipped
		for(ItemStack item : p.getInventory().getContents())
		{
			try{
				double itemWeight = weights.get(item.getTypeId());
				totalWeight += itemWeight * item.getAmount();
			}catch (Exception e) {
				
			}
		}
		return totalWeight;
	}

	public void onDisable(){
		getLogger().info("KSurvivalInventory plugin disabled.");
	}

	@EventHandler 
	public void onPlayerLogin(PlayerLoginEvent event) {		
		// Names are lower-cased to match the keys the task reads.
		prevExhaustions.put(event.getPlayer().getName().toLowerCase(), event.getPlayer().getExhaustion());
	}

	@EventHandler 
	public void onPlayerQuit(PlayerQuitEvent event) {		
		prevExhaustions.remove(event.getPlayer().getName().toLowerCase());
	}
	
	/**
	 * Handles reload and the version line for KSI or KSurvivalInventory, and weight for players
	 * only.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args)
	{
		if(cmd.getName().toLowerCase().equalsIgnoreCase("KSurvivalInventory") || cmd.getName().toLowerCase().equalsIgnoreCase("KSI") ){
			if(args.length == 1){
				if(args[0].toLowerCase().trim().equals("reload")){
					if(sender instanceof Player){
						// Players lacking the permission get no reply; the console is never
						// checked.
						if(!sender.hasPermission("KUrlLogin.admin.reload"))
							return true;
					}

					getServer().getConsoleSender().sendMessage("KSurvivalInventory Reloaded");
					sendOpsMessage("KSurvivalInventory Reloaded");

					reloadConfig();
					loadConfiguration();
				}
			}else{
				// Any argument count other than one shows the version; one argument other than
				// reload does nothing.
				sender.sendMessage(ChatColor.RED + "KSurvivalInventory 1.2");
			}
			return true;
		}
		
		//Commands from players
		if(!(sender instanceof Player) )
		{
			sender.sendMessage(ChatColor.GOLD + "Command can not be run from console!");
			return true;
		}
		
		if(cmd.getName().toLowerCase().equalsIgnoreCase("weight")){
			if(!sender.hasPermission("KSurvivalInventory.user.weight"))
				return false;
		
			String msg = translations.get("T.User.Weight");

			float weight = getPlayerWeight((Player) sender);

			DecimalFormat df = new DecimalFormat("#.##");  
			
			// With weight 12.5 and unit "kg", {weight} becomes "12.5kg"; the pattern keeps at most
			// two decimals.
			if(msg.contains("{weight}"))
				msg = msg.replace("{weight}", df.format(weight)+ translations.get("T.Unit"));
			
			if(msg.contains("{factor}"))
				msg = msg.replace("{factor}", df.format(1 + (weight / maxWeight) * fullFactor));
			
			sender.sendMessage(ChatColor.RED + "[KSI]" + ChatColor.WHITE + msg );

			return true;
		}
		
		return false;
	}

	public void sendOpsMessage(String msg){
		for (Player player : Bukkit.getServer().getOnlinePlayers()) {
			if(player.hasPermission("KUrlLogin.admin.message"))
				player.sendMessage(msg);
		}
	}

	public void saveConfiguration(){
		saveConfig();
	}

	public void loadConfiguration(){		
		overWeight = getConfig().getDouble("OverWeight");

		maxWeight = getConfig().getDouble("MaxWeight");

		// Config gives seconds; the scheduler counts ticks, 20 per second, so 3 becomes 60.
		checkInterval = getConfig().getInt("CheckInterval") * 20;

		// Config gives a percent, so 50 becomes 0.5.
		fullFactor = getConfig().getDouble("UsageFactor")/100;

		// Loading item weights per world; worlds no longer in the config are dropped
		data.clear();
		Map<String, Object> worlds = getConfig().getConfigurationSection("worlds").getValues(false);
		for(String world : worlds.keySet())
		{
			// Deep values give every item entry of the world as a key/value pair.
			Map<String, Object> weightValues = getConfig().getConfigurationSection("worlds." + world).getValues(true);
			Map<Integer, Double> weights = new HashMap<Integer, Double>();
			for(String key : weightValues.keySet()){
				// Keys must parse as item ids and values as numbers, or loading throws.
				weights.put(Integer.parseInt(key), ((Number) weightValues.get(key)).doubleValue());
			}
			// Lower-cased so lookups by a player's world name match regardless of case.
			data.put(world.toLowerCase(), weights);
		}
				
		// Message texts are copied under internal keys read by the weight command.
		translations.put("T.Unit", getConfig().getString("Translations.Unit"));
		translations.put("T.User.Weight", getConfig().getString("Translations.User.Weight"));
		translations.put("T.Op.Weight", getConfig().getString("Translations.Op"));
	}
}
