/*
 * Replaces the server's reload command with an optional countdown before the reload. Enabling
 * loads the config values, registers the plugin as a listener, and a tick later tells everyone the
 * reload finished if the server reports an earlier reload. Both command handlers detect "reload"
 * or "rl", with or without a "bukkit:" prefix, cancel the event, and pass the arguments to
 * handleCommand. handleCommand then reloads at once, reloads the config, cancels the pending
 * countdown, or starts one. Static fields hold the config values and the one pending countdown
 * task that later calls read and replace.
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

	//Data
	private static double reloadTimerSec = 0.0;
	/**
	 * Default countdown length and announcement spacing in seconds; reloadConfigData keeps the
	 * interval above zero.
	 */
	private static double countdownIntSec = 0.0;
	
	//Task for reloading
	private static BukkitTask reloadTask = null;
	
	@Override
	public void onEnable(){
		//Handle config
		saveDefaultConfig();
		getConfig().options().copyDefaults(true);
		reloadConfigData();
		
		//Register as event listener
		getServer().getPluginManager().registerEvents(this, this);
		
		//Check if reloaded since we need to announce that the server is done reloading
		new BukkitRunnable(){
			public void run(){
				// This runs one tick after enabling; on a first start the count is zero or
				// unreadable, so nothing is announced.
				if(!hasBeenReloadedPrior())return;
				String justReloadedMessage = getMessage("ServerDoneReloading");
				for(Player p : getServer().getOnlinePlayers()) sendMessage(p, justReloadedMessage);
				sendMessage(getServer().getConsoleSender(), justReloadedMessage);
			}
		}.runTaskLater(this, 0L);
	}

	private boolean hasBeenReloadedPrior(){
		try {
			// Any reflection failure, such as the field being absent on this server class, counts
			// as not reloaded.
			Field reloadCountField = getServer().getClass().getField("reloadCount");
			reloadCountField.setAccessible(true);
			int reloadCount = reloadCountField.getInt(getServer());
			if(reloadCount > 0) return true;
			
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	@EventHandler
	public void onCommand(ServerCommandEvent event){
		// Splits on single spaces: "rl 30 5" gives command "rl" and args ["30","5"].
		String[] cmdAndArgs = event.getCommand().split(" ");
		String[] args = new String[]{};
		if(cmdAndArgs.length > 1)args = Arrays.copyOfRange(cmdAndArgs, 1, cmdAndArgs.length);
		
		// The prefix is removed case-insensitively, so "BUKKIT:RL" also matches.
		final String cmd = cmdAndArgs[0].replaceAll("(?i)bukkit:", "");
		if(!(cmd.equalsIgnoreCase("Reload") || cmd.equalsIgnoreCase("RL")))return;
		event.setCancelled(true);
		
		handleCommand(event.getSender(), args);
	}
	
	@EventHandler
	public void onCommand(PlayerCommandPreprocessEvent event){
		String[] cmdAndArgs = event.getMessage().split(" ");
		String[] args = new String[]{};
		if(cmdAndArgs.length > 1)args = Arrays.copyOfRange(cmdAndArgs, 1, cmdAndArgs.length);
		
		// Player messages start with a slash, which is removed before matching.
		final String cmd = cmdAndArgs[0].replace("/", "").replaceAll("(?i)bukkit:", "");
		if(!(cmd.equalsIgnoreCase("Reload") || cmd.equalsIgnoreCase("RL")))return;
		// Without the permission the event is left alone, so the server handles the command
		// itself.
		if(!event.getPlayer().hasPermission("Bukkit.Command.Reload"))return; //Leave it to the server
		event.setCancelled(true);
		
		handleCommand(event.getPlayer(), args);
	}

	/**
	 * With no args the configured timer applies; "reload" and "cancel" are subcommands; otherwise
	 * args[0] is seconds and args[1] is an optional interval.
	 */
	private void handleCommand(CommandSender sender, String[] args){
		if(args.length == 0){
			if(reloadTimerSec <= 0){ //Reload now
				sendMessage(sender, getMessage("SenderReloadingServerNow"));
				getServer().reload();
			}
			else{ //Greater than 0, so count down first
				startReloadTask(reloadTimerSec, countdownIntSec);
			}
		}
		else if(args.length >= 1){
			if(args[0].equalsIgnoreCase("reload")){
				reloadConfigData();
				sendMessage(sender, getMessage("ReloadedConfig"));
				return;
			}
			else if(args[0].equalsIgnoreCase("cancel")){
				if(reloadTask == null){
					sendMessage(sender, getMessage("NoTaskExists"));
				}
				else{
					reloadTask.cancel();
					reloadTask = null;
					sendMessage(sender, getMessage("CancelledTask"));
				}
				return;
			}
			// Unparsable seconds keep the configured default after the warning.
			double secInit = reloadTimerSec;
			try{
				secInit = Double.parseDouble(args[0]);
			}
			catch(NumberFormatException ex){
				sendMessage(sender, getMessage("NotANumberInput").replace("{NAN}", args[0]));
			}
			if(secInit <= 0){
				sendMessage(sender, getMessage("SenderReloadingServerNow"));
				getServer().reload();
				return;
			}
			double countdownInterval = countdownIntSec;
			if(args.length > 1)try{
				countdownInterval = Double.parseDouble(args[1]);
			}
			catch(NumberFormatException ex){
				sendMessage(sender, getMessage("NotANumberInput").replace("{NAN}", args[1]));
			}
			// A zero or negative interval is forced to 1 second so the timer period stays
			// positive.
			if(countdownInterval <= 0)countdownInterval = 1;
			sendMessage(sender, getMessage("ReloadTaskStarted"));
			startReloadTask(secInit, countdownInterval);
		}
	}
	
	private void startReloadTask(double secondsInit, double intervalCountdownSec){
		// Only one countdown is kept, so a new one replaces any pending task.
		if(reloadTask != null){
			String previousCancelled = getMessage("PreviousTaskCancelled");
			if(previousCancelled != null && !previousCancelled.isEmpty())getServer().broadcastMessage(previousCancelled);
			reloadTask.cancel();
		}
		reloadTask = new BukkitRunnable(){
			double secondsRemaining = secondsInit;
			String intMessage = getMessage("IntervalMessage");
			public void run(){
				if(secondsRemaining <= 0){
					cancel();
					String finishCountdown = getMessage("FinishCountdownMessage");
					if(finishCountdown != null && !finishCountdown.isEmpty())getServer().broadcastMessage(finishCountdown);
					getServer().reload();
					return;
				}
				if(intMessage == null || intMessage.isEmpty()){
					//No message to announce, but the countdown still has to progress
					secondsRemaining -= intervalCountdownSec;
					return;
				}
				// With 10 seconds and interval 5, this announces "10.0", then "5.0" 100 ticks
				// later, and reloads on the next run.
				String intMess = intMessage.replace("{SECONDS}", secondsRemaining+"");
				// At one second or less, "seconds" becomes "second".
				if(secondsRemaining <= 1)intMess = intMess.replaceAll("(?i)(second)s", "$1");
				secondsRemaining -= intervalCountdownSec;
				getServer().broadcastMessage(intMess);
			}
		}.runTaskTimer(this, 0L, (long)(intervalCountdownSec * 20L));
	}
	
	private void sendMessage(CommandSender sender, String message){
		// Blank or missing message entries in the config silence that message.
		if(message == null || message.isEmpty())return;
		sender.sendMessage(message);
	}
	
	private void reloadConfigData(){
		reloadConfig();
		reloadTimerSec = getConfig().getDouble("ReloadTimeCountdownSeconds", 0.0);
		countdownIntSec = getConfig().getDouble("CountdownIntervalSeconds", 1.0);
		if(countdownIntSec <= 0)countdownIntSec = 1;
	}
	
	private String getMessage(String path){
		// Missing paths give an empty string, which sendMessage skips; '&' colour codes are
		// translated.
		return cc(getConfig().getString("Messages."+path, ""));
	}
	
	private String cc(String input){
		return ChatColor.translateAlternateColorCodes('&', input);
	}
}
