// Stand-in for a Minecraft server, which no registry here serves: it loads one plug-in, runs its
// tasks 20 ticks a second, and turns console lines and players' chat into its events.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Server {
	// Read by plug-ins through reflection; each reload raises it
	public int reloadCount;
	private final File folder;
	private final PrintStream out;
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final Player console = new Sender(null, true);
	private final List<BukkitRunnable> tasks = new ArrayList<>();
	private PluginManager pluginManager = new PluginManager();
	private File pluginFile;
	private long ticks;
	private boolean running = true;

	// Players are given as NAME, or NAME:op for an operator
	public Server(File folder, PrintStream out, String... players) {
		this.folder = folder;
		this.out = out;
		for(String player : players) {
			String name = player.split(":")[0];
			this.players.put(name, new Sender(name, player.endsWith(":op")));
		}
	}

	// java -jar bukkit-stubs.jar PLUGIN [PLAYER ...], then console lines until stop
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), System.out, Arrays.copyOfRange(args, 1, args.length));
		server.load(new File(args[0]));
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			Scanner in = new Scanner(System.in);
			while(in.hasNextLine()) lines.add(in.nextLine());
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		while(server.running) {
			for(String line; server.running && (line = lines.poll()) != null; ) server.type(line);
			server.tick();
			Thread.sleep(50);
		}
	}

	// Loads the plug-in from a jar or a classes folder, in a loader that looks there first, and enables it
	public void load(File file) throws Exception {
		pluginFile = file;
		URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized(getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					try {
						return loaded != null ? loaded : findClass(name);
					} catch(ClassNotFoundException e) {
						return super.loadClass(name, resolve);
					}
				}
			}
		};
		Map<?, ?> description;
		try(InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(folder, "plugins/" + description.get("name")));
		plugin.onEnable();
	}

	// A console line, or NAME: text for a player's chat
	public void type(String line) {
		String[] chat = line.split(": ", 2);
		Player player = chat.length == 2 ? players.get(chat[0]) : null;
		if(player == null) {
			dispatch(new ServerCommandEvent(console, line), console, line);
		} else if(chat[1].startsWith("/")) {
			dispatch(new PlayerCommandPreprocessEvent(player, chat[1]), player, chat[1].substring(1));
		} else {
			broadcastMessage("<" + chat[0] + "> " + chat[1]);
		}
	}

	// A command that no listener cancels gets the server's own handling
	private void dispatch(Event event, CommandSender sender, String command) {
		pluginManager.callEvent(event);
		if(event.isCancelled()) return;
		if(command.equals("stop")) running = false;
		else sender.sendMessage("Unknown command: " + command);
	}

	// Runs the tasks that are due
	public void tick() {
		ticks++;
		for(BukkitRunnable task : new ArrayList<>(tasks)) {
			if(task.tick(ticks)) tasks.remove(task);
		}
	}

	// Adds a task; answers the current tick
	public long schedule(BukkitRunnable task) {
		tasks.add(task);
		return ticks;
	}

	// Cancels the plug-in's tasks, drops its listeners with their manager, then loads and enables it anew
	public void reload() {
		// Bukkit disables every plug-in before it loads them again. This stub calls no onDisable
		// and only cancels the tasks.
		reloadCount++;
		tasks.forEach(BukkitRunnable::cancel);
		pluginManager = new PluginManager();
		try {
			load(pluginFile);
		} catch(Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public Collection<Player> getOnlinePlayers() {
		return players.values();
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public void broadcastMessage(String message) {
		players.values().forEach(player -> player.sendMessage(message));
		console.sendMessage(message);
	}

	// The console, or a player: what it is sent is shown with its name, without colour codes
	private class Sender implements Player {
		private final String name;
		private final boolean op;

		Sender(String name, boolean op) {
			this.name = name;
			this.op = op;
		}

		@Override
		public void sendMessage(String message) {
			out.println((name == null ? "" : "[" + name + "] ") + message.replaceAll("\u00a7.", ""));
		}

		@Override
		public boolean hasPermission(String permission) {
			// Here any permission is granted to operators only. In Bukkit the result depends on
			// the permission's default and on its attachments.
			return op;
		}
	}
}
