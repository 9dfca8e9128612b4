/*
 * Bukkit plugin that registers four permission nodes, answers the chattools, cc and ci commands,
 * and broadcasts announcements from its config on a rotating schedule. In onEnable, scheduleAns
 * runs first and reads an-numbers and an-delay before the default config.yml is written. Each
 * scheduled task calls getAn, which builds the message from an-prefix plus the matching an key.
 * Every permission check accepts either the specific node or ct.*.
 */
package me.zenrevio;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class ChatTools extends JavaPlugin{

	/**
	 * These objects are added to the plugin manager in onEnable, but onCommand checks the same
	 * node names as plain strings.
	 */
	public Permission all = new Permission("ct.*");
	public Permission clearchat = new Permission("ct.clearchat");
	public Permission clearownchat = new Permission("ct.clearownchat");
	public Permission reload = new Permission("ct.reload");
	
	public void onEnable(){
		scheduleAns();
		getLogger().info(getDescription().getVersion()+" Enabled!");
		File config = new File(getDataFolder(),"config.yml");
		// The default config is copied only when config.yml is missing, so an edited file is kept.
		if(!config.exists()){
			saveDefaultConfig();
		}
		PluginManager pm = Bukkit.getServer().getPluginManager();
		pm.addPermission(all);
		pm.addPermission(clearchat);
		pm.addPermission(clearownchat);
		pm.addPermission(reload);
	}
	
	public void onDisable(){
		getLogger().info(getDescription().getVersion()+" Disabled!");
	}
	
	/**
	 * Handled cases return true; an unknown chattools subcommand, an unknown command or ci from a
	 * non-player falls through to return false.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		if(cmd.getName().equalsIgnoreCase("chattools")){
			if(args.length == 0){
				sender.sendMessage(ChatColor.GREEN + "ChatTools v" + getDescription().getVersion());
				sender.sendMessage(ChatColor.GREEN + "Type /ct help for a list of commands.");
				return true;
			}
			if(args.length > 0 && args[0].equalsIgnoreCase("help")){
				sender.sendMessage("/ct - Displays plugin version");
				sender.sendMessage("/cc - Clears the chat");
				sender.sendMessage("/ci - Clears your chat");
				sender.sendMessage("/ct help - Displays plugin help");
				sender.sendMessage("/ct reload - Reloads the plugin config");
				return true;
			}
			if(args.length > 0 && args[0].equalsIgnoreCase("reload")){
				if(sender.hasPermission("ct.reload") || sender.hasPermission("ct.*")){
					reloadConfig();
					sender.sendMessage(ChatColor.GREEN + "Config reloaded");
				}else{
					sender.sendMessage(ChatColor.RED + "You don't have permission to do this.");
				}
				return true;
			}
		}
		
		if(cmd.getName().equalsIgnoreCase("cc")){
			if(sender.hasPermission("ct.clearchat") || sender.hasPermission("ct.*")){
				// The counter runs from 0 to 200 inclusive, so 201 empty lines go to everyone
				// online to push older messages out of view.
				for(int i = 0; i <= 200; i++){
					Bukkit.broadcastMessage("");
				}
				// Players are named by display name, while the console and other senders use
				// getName.
				if(sender instanceof Player){
					Player player = (Player)sender;
					Bukkit.broadcastMessage("[ChatTools]" + ChatColor.GREEN + "Chat cleared by " + player.getDisplayName());
				}else{
					Bukkit.broadcastMessage("[ChatTools]" + ChatColor.GREEN + "Chat cleared by " + sender.getName());
				}
				return true;
			}else{
				sender.sendMessage("You can't do this.");
				return true;
			}
		}
		
		if(cmd.getName().equalsIgnoreCase("ci")){
			// Only players can clear their own chat; other senders get no reply and reach the
			// final return false.
			if(sender instanceof Player){
				Player player = (Player)sender;
				if(sender.hasPermission("ct.clearownchat") || sender.hasPermission("ct.*")){
					for(int i = 0; i <= 200; i++){
						player.sendMessage("");
					}
					player.sendMessage("[ChatTools]" + ChatColor.GREEN + "You cleared your chat!");
					return true;
				}else{
					player.sendMessage("You can't do this.");
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The prefix is joined to the numbered entry before the & codes are translated, so color codes
	 * in the prefix carry into the text.
	 */
	public String getAn(int annumber){
		String prefix = getConfig().getString("an-prefix");
		return ChatColor.translateAlternateColorCodes('&', prefix + getConfig().getString("an" + annumber));
	}
	
	public void scheduleAns(){
		// Counts above 10 are capped because only ten tasks exist below; zero or less schedules
		// nothing. The delay is in minutes, converted to ticks at 20 per second.
		int anNumbers = Math.min(getConfig().getInt("an-numbers"), 10);
		int delay = getConfig().getInt("an-delay") * 20 * 60;
		if(anNumbers > 0){
			// Each announcement repeats every delay × count ticks. With an-delay 5 and an-numbers
			// 3, delay is 6000 ticks and each period is 18000, so an1, an2 and an3 appear at 0,
			// 6000 and 12000 and then rotate every five minutes.
			Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
				public void run(){
					Bukkit.broadcastMessage(getAn(1));
				}
			}, 0L, delay * anNumbers);
			// Each deeper level adds the next announcement, starting it one more delay later than
			// the one before so the messages never overlap.
			if(anNumbers > 1){
				Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
					public void run(){
						Bukkit.broadcastMessage(getAn(2));
					}
				}, delay * 1, delay * anNumbers);
				if(anNumbers > 2){
					Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
						public void run(){
							Bukkit.broadcastMessage(getAn(3));
						}
					}, delay * 2, delay * anNumbers);
					if(anNumbers > 3){
						Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
							public void run(){
								Bukkit.broadcastMessage(getAn(4));
							}
						}, delay * 3, delay * anNumbers);
						if(anNumbers > 4){
							Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
								public void run(){
									Bukkit.broadcastMessage(getAn(5));
								}
							}, delay * 4, delay * anNumbers);
							if(anNumbers > 5){
								Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
									public void run(){
										Bukkit.broadcastMessage(getAn(6));
									}
								}, delay * 5, delay * anNumbers);
								if(anNumbers > 6){
									Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
										public void run(){
											Bukkit.broadcastMessage(getAn(7));
										}
									}, delay * 6, delay * anNumbers);
									if(anNumbers > 7){
										Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
											public void run(){
												Bukkit.broadcastMessage(getAn(8));
											}
										}, delay * 7, delay * anNumbers);
										if(anNumbers > 8){
											Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
												public void run(){
													Bukkit.broadcastMessage(getAn(9));
												}
											}, delay * 8, delay * anNumbers);
											if(anNumbers > 9){
												Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
													public void run(){
														Bukkit.broadcastMessage(getAn(10));
													}
												}, delay * 9, delay * anNumbers);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
