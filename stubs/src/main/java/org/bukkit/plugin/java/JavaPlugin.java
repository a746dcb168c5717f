// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
	private final FileConfiguration config = new FileConfiguration();
	private Server server;
	private File dataFolder;

	// Called by the server that loads the plug-in, before onEnable
	public void init(Server server, File dataFolder) {
		this.server = server;
		this.dataFolder = dataFolder;
	}

	public void onEnable() {
	}

	public Server getServer() {
		return server;
	}

	/**
	 * Bukkit loads config.yml on the first call; here reloadConfig must run first.
	 */
	public FileConfiguration getConfig() {
		return config;
	}

	// Copies the jar's config.yml into the data folder, unless one is there
	public void saveDefaultConfig() {
		File file = new File(dataFolder, "config.yml");
		if(file.exists()) return;
		dataFolder.mkdirs();
		try(InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
			Files.copy(in, file.toPath());
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void reloadConfig() {
		try(InputStream in = new FileInputStream(new File(dataFolder, "config.yml"))) {
			config.load(in);
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
