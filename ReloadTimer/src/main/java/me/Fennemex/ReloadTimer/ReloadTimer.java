/*
 * Intercepts the server's reload command and turns it into a countdown that broadcasts the
 * remaining time and then reloads. Console commands and permitted players' commands named "reload"
 * or "rl", with or without a "bukkit:" prefix, are cancelled and routed to handleCommand. With no
 * argument it uses the configured timer. "reload" rereads the config, "cancel" stops the pending
 * countdown, and a number sets the delay plus an optional interval. Static fields hold the config
 * values and the single pending task. After enabling, a next-tick check announces the finished
 * reload.
 */
package me.Fennemex.ReloadTimer;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class ReloadTimer extends JavaPlugin implements Listener{
	
	/**
	 * Countdown length for a bare reload command; zero or less makes the reload immediate.
	 */
	private static double reloadTimerSec = 0;
	/**
	 * Seconds between countdown broadcasts, kept above zero by reloadConfigData.
	 */
	private static double countdownIntSec = 0;
	/**
	 * The only pending countdown; startReloadTask replaces it and the cancel argument clears it.
	 */
	private static BukkitTask reloadTask = null;
	
	@Override
	public void onEnable() {
		saveDefaultConfig();
		getConfig().options().copyDefaults(true);
		reloadConfigData();
		getServer().getPluginManager().registerEvents(this, this);
		
		//Message resulting from a successful reload
		//Has a runnable since it needs to be AFTER plugins and kernel reload
		new BukkitRunnable() {
			public void run() {
				// Runs one tick after enabling, so the message is sent only once the reload has
				// completed.
				if(hasBeenReloadedPrior()) {
					String justReloadedMessage = getMessage("ServerDoneReloading");
					for(Player p : getServer().getOnlinePlayers()) {
						sendMessage(p, justReloadedMessage);
					}
					sendMessage(getServer().getConsoleSender(), justReloadedMessage);
				}
			}
		}.runTaskLater(this, 0);
	}
	
	private boolean hasBeenReloadedPrior() {
		try {
			// getField finds only public fields, so a non-public reloadCount throws and is treated
			// as no prior reload.
			Field reloadCountField = getServer().getClass().getField("reloadCount");
			reloadCountField.setAccessible(true);
			int reloadCount = reloadCountField.getInt(getServer());
			//The first reload should be completed at this stage
			//Therefore, the count > 0 means that a reload has occurred prior
			if(reloadCount>0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			//Server implementation without an accessible reloadCount field
			return false;
		}
	}
	
	//AFAIK, console command isn't a playercommandpreprocessevent
	@EventHandler
	public void onCommand(ServerCommandEvent event) {
		// Splits on single spaces, so "rl 30 5" yields the arguments "30" and "5".
		String[] cmdAndArgs = event.getCommand().split(" ");
		String[] args = {};
		if(cmdAndArgs.length>1) args = Arrays.copyOfRange(cmdAndArgs, 1, cmdAndArgs.length);
		// Strips the prefix case-insensitively so "Bukkit:RL" still matches.
		String cmd = cmdAndArgs[0].replaceAll("(?i)bukkit:", "");
		if(!cmd.equalsIgnoreCase("Reload") && !cmd.equalsIgnoreCase("RL")) return;
		event.setCancelled(true);
		handleCommand(event.getSender(), args);
	}
	@EventHandler
	public void onCommand(PlayerCommandPreprocessEvent event) {
		String[] cmdAndArgs = event.getMessage().split(" ");
		String[] args = {};
		if(cmdAndArgs.length>1) args = Arrays.copyOfRange(cmdAndArgs, 1, cmdAndArgs.length);
		String cmd = cmdAndArgs[0].replace("/", "").replaceAll("(?i)bukkit:", "");
		if(!cmd.equalsIgnoreCase("Reload") && !cmd.equalsIgnoreCase("RL")) return;
		// Without the permission the event stays uncancelled and the server handles the command as
		// usual.
		if(!event.getPlayer().hasPermission("Bukkit.Command.Reload")) return;
		event.setCancelled(true);
		handleCommand(event.getPlayer(), args);
	}
	
	private void handleCommand(CommandSender sender, String[] args) {
		if(args.length==0) {
			if(reloadTimerSec<=0) {
				sendMessage(sender, getMessage("SenderReloadingServer"));
				getServer().reload();
			} else {
				startReloadTask(reloadTimerSec, countdownIntSec);
			}
			return;
		} else if(args.length>=1) {
			if(args[0].equalsIgnoreCase("reload")) {
				reloadConfigData();
				sendMessage(sender, getMessage("ReloadedConfig"));
				return;
			} else if(args[0].equalsIgnoreCase("cancel")) {
				if(reloadTask==null) {
					sendMessage(sender, getMessage("NoTaskExists"));
				} else {
					reloadTask.cancel();
					reloadTask = null;
					sendMessage(sender, getMessage("CancelledTask"));
				}
				return;
			}
			// Starts from the configured timer, so a non-numeric first argument sends an error and
			// then falls back to that value.
			double secInit = reloadTimerSec;
			try {
				secInit = Double.parseDouble(args[0]);
			} catch(NumberFormatException ex) {
				sendMessage(sender, getMessage("NotANumberInput").replace("{NAN}", args[0]));
			}
			if(secInit<=0) {
				sendMessage(sender, getMessage("SenderReloadingServer"));
				getServer().reload();
				return;
			}
			double countdownInterval = countdownIntSec;
			if(args.length>1) {
				try {
					countdownInterval = Double.parseDouble(args[1]);
				} catch(NumberFormatException ex) {
					sendMessage(sender, getMessage("NotANumberInput").replace("{NAN}", args[1]));
				}
			}
			// A zero, negative or unparsable interval becomes one second.
			if(countdownInterval<=0) countdownInterval=1;
			sendMessage(sender, getMessage("ReloadTaskStarted"));
			startReloadTask(secInit, countdownInterval);
		}
	}
	
	private void startReloadTask(double secondsInit, double intervalCountdownSec) {
		//Cancel the old task
		if(reloadTask!=null) {
			String previousCancelled = getMessage("PreviousTaskCancelled");
			if(previousCancelled!=null&&!previousCancelled.isEmpty()) getServer().broadcastMessage(previousCancelled);
			reloadTask.cancel();
		}
		//Starting the new task
		reloadTask = new BukkitRunnable() {
			//Config values
			String intMessage;
			double secondsRemaining;
			{
				secondsRemaining = secondsInit;
				intMessage = getMessage("IntervalMessage");
			}
			
			@Override
			public void run() {
				// With 10 seconds and an interval of 3, runs at ticks 0, 60, 120 and 180 show
				// 10.0, 7.0, 4.0 and 1.0. At tick 240 the remaining time is -2, so the server
				// reloads.
				if(secondsRemaining<=0) {
					cancel();
					String finishCountdown = getMessage("FinishCountdownMessage");
					if(finishCountdown!=null&&!finishCountdown.isEmpty()) getServer().broadcastMessage(finishCountdown);
					getServer().reload();
				} else {
					if(intMessage!=null&&!intMessage.isEmpty()) {
						String intMess = intMessage.replace("{SECONDS}", ""+secondsRemaining);
						// At one second or less, "seconds" becomes "second", keeping the case of
						// the matched word.
						if(secondsRemaining<=1) intMess = intMess.replaceAll("(?i)(second)s", "$1");
						getServer().broadcastMessage(intMess);
					}
					secondsRemaining-=intervalCountdownSec;
				}
			}
		}.runTaskTimer(this, 0, (long)(intervalCountdownSec*20));
	}
	
	private void sendMessage(CommandSender sender, String message) {
		// An empty configured message suppresses output, and getMessage returns an empty string
		// for missing keys.
		if(message!=null && !message.isEmpty()) {
			sender.sendMessage(message);
		}
	}
	
	private void reloadConfigData() {
		reloadConfig();
		reloadTimerSec = getConfig().getDouble("ReloadTimeCountdownSeconds", 0.0);
		countdownIntSec = getConfig().getDouble("CountdownIntervalSeconds", 1.0);
		if(countdownIntSec<=0) countdownIntSec=1;
	}
	
	private String getMessage(String path) {
		// Messages are read from the "Messages." section, and '&' color codes are translated.
		return cc(getConfig().getString("Messages."+path, ""));
	}
	
	private String cc(String input) {
		return ChatColor.translateAlternateColorCodes('&', input);
	}

}
