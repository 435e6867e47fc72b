// Stand-in for the Bukkit API (not served here): the base of a plugin, with its server, logger and config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
	private Server server;
	private String name;
	private File dataFolder;
	private URLClassLoader loader;
	private Logger logger;
	private ConfigurationSection config;

	/** Called by the server that loads the plugin from the jar of loader, before onEnable. */
	public void init(Server server, String name, File dataFolder, URLClassLoader loader) {
		this.server = server;
		this.name = name;
		this.dataFolder = dataFolder;
		this.loader = loader;
		logger = server.logger("[" + name + "] ");
	}

	public Server getServer() {
		return server;
	}

	public String getName() {
		return name;
	}

	public Logger getLogger() {
		return logger;
	}

	private Path configFile() {
		return dataFolder.toPath().resolve("config.yml");
	}

	/** Copies config.yml from the plugin's jar into its data folder when that file is absent. */
	public void saveDefaultConfig() {
		if (Files.exists(configFile())) {
			return;
		}
		try (InputStream in = loader.findResource("config.yml").openStream()) {
			Files.createDirectories(dataFolder.toPath());
			Files.copy(in, configFile());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public ConfigurationSection getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	/** Reads the data folder's config.yml; none gives an empty configuration. */
	public void reloadConfig() {
		try {
			config = new ConfigurationSection(new Yaml().load(Files.readString(configFile())));
		} catch (IOException e) {
			config = new ConfigurationSection(null);
		}
	}

	public void saveConfig() {
		try {
			Files.createDirectories(dataFolder.toPath());
			Files.writeString(configFile(), new Yaml().dump(getConfig().getValues(false)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
