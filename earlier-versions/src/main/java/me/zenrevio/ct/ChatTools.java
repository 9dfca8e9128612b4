/*
 * Filters player chat and commands against a word list stored one per line in words.yml in the
 * data folder. It warns offenders through console commands taken from config, clears chat for
 * everyone or for one player, and broadcasts rotating announcements. onEnable sets up the shared
 * state, creates missing files, registers this class as its own listener and loads the list. The
 * /ct subcommands then edit or reload that list. Both collections are concurrent types because the
 * chat handler reads and updates them off the main thread, while commands change them on it.
 */
package me.zenrevio.ct;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class ChatTools extends JavaPlugin implements Listener
{
	/**
	 * Holds blocked words in file order; the handlers compare them ignoring case. Duplicates are
	 * kept, since addWord does not check for them.
	 */
	private CopyOnWriteArrayList<String> blockedwords;
	/**
	 * Maps each player to a warning count that starts at 1. Nothing here removes entries, so
	 * counts last until onEnable builds a fresh map.
	 */
	private ConcurrentHashMap<Player, Integer> warnings;
	/**
	 * Every line of this file becomes an entry in loadWords, blank lines included.
	 */
	private File words;

	@Override
	public void onEnable()
	{
		// These fields must be set before the file checks and loadWords below, which use them.
		words = new File(getDataFolder(), "words.yml");
		blockedwords = new CopyOnWriteArrayList<String>();
		warnings = new ConcurrentHashMap<Player, Integer>();
		// Announcement tasks are scheduled only here, and /ct reload does not reschedule them.
		// Changes to an-numbers or an-delay therefore need the plugin to be enabled again, while
		// text changes apply because getAn reads the config on each broadcast.
		scheduleAns();
		getLogger().info(getDescription().getVersion() + " Enabled!");

		if (!new File(getDataFolder(), "config.yml").exists())
		{
			this.saveDefaultConfig();
		}

		if (!words.exists())
		{
			try
			{
				words.createNewFile();
				// A new file is seeded with four placeholder lines, which loadWords then reads as
				// blocked words.
				defaultWords();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		PluginManager pm = Bukkit.getServer().getPluginManager();
		pm.registerEvents(this, this);
		loadWords();

		try
		{
			// Only an IOException from creating or starting metrics is caught; it is logged and
			// enabling carries on.
			Metrics metrics = new Metrics(this);
			metrics.start();
		}
		catch (IOException e)
		{
			getLogger().info("Failed to submit Metric Stats");
		}

	}

	@Override
	public void onDisable()
	{
		getLogger().info(getDescription().getVersion() + " Disabled!");
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
	{
		// Each handled branch returns true. An unknown /ct subcommand falls through the later name
		// checks, none of which match, and ends at return false.
		if (cmd.getName().equalsIgnoreCase("chattools"))
		{
			if (args.length == 0)
			{
				sender.sendMessage(ChatColor.GREEN + "ChatTools v" + getDescription().getVersion());
				sender.sendMessage(ChatColor.GREEN + "Type /ct help for a list of commands.");
				return true;
			}
			else if (args[0].equalsIgnoreCase("help"))
			{
				sender.sendMessage("/ct - Shows version info");
				sender.sendMessage("/ct help - Shows a list of commands and their usage");
				sender.sendMessage("/ct reload - Reloads the plugin configuration");
				sender.sendMessage("/ct addword - Adds a word to the blocked words");
				sender.sendMessage("/ct removeword - Removes a word to the blocked words");
				sender.sendMessage("/cc - Clears the chat");
				sender.sendMessage("/ci - Clears your chat");
				return true;
			}
			else if (args[0].equalsIgnoreCase("reload"))
			{
				// The specific node or ct.* grants access; every guarded action below checks the
				// same pair.
				if (!sender.hasPermission("ct.reload") && !sender.hasPermission("ct.*"))
				{
					sender.sendMessage(ChatColor.RED + "You don't have permission to do this.");
				}
				else
				{
					this.reloadConfig();
					loadWords();
					sender.sendMessage(ChatColor.GREEN + "Config reloaded");
				}
				return true;
			}
			else if (args[0].equalsIgnoreCase("addword"))
			{
				if (!sender.hasPermission("ct.blockedwords.add") && !sender.hasPermission("ct.*"))
				{
					sender.sendMessage(ChatColor.RED + "You don't have permission to do this.");
				}
				else if (args.length > 1)
				{
					// Only args[1] is used and extra arguments are ignored. Since messages are
					// matched token by token, an entry is always a single word.
					addWord(args[1]);
					sender.sendMessage(ChatColor.GREEN + "Added Word");
				}
				else
				{
					sender.sendMessage("Provide a Word");
				}
				return true;
			}
			else if (args[0].equalsIgnoreCase("removeword"))
			{
				if (!sender.hasPermission("ct.blockedwords.remove") && !sender.hasPermission("ct.*"))
				{
					sender.sendMessage(ChatColor.RED + "You don't have permission to do this.");
				}
				else if (args.length > 1 && blockedwords.contains(args[1]))
				{
					removeWord(args[1]);
					sender.sendMessage(ChatColor.RED + "Removed Word");
				}
				else if (args.length > 1)
				{
					sender.sendMessage(ChatColor.RED + "Word not found");
				}
				else
				{
					sender.sendMessage("Provide a Word");
				}
				return true;
			}
		}
		if (cmd.getName().equalsIgnoreCase("cc"))
		{
			if (sender.hasPermission("ct.clearchat") || sender.hasPermission("ct.*"))
			{
				// Sends 201 empty broadcasts (i from 0 to 200 inclusive) to push earlier lines out
				// of view.
				for (int i = 0; i <= 200; i++)
				{
					Bukkit.broadcastMessage("");
				}
				// Players are named by display name; the console and other senders are named by
				// getName.
				if (sender instanceof Player)
				{
					Player player = (Player) sender;
					Bukkit.broadcastMessage("[ChatTools]" + ChatColor.GREEN + "Chat cleared by " + player.getDisplayName());
					return true;
				}
				else
				{
					Bukkit.broadcastMessage("[ChatTools]" + ChatColor.GREEN + "Chat cleared by " + sender.getName());
					return true;
				}

			}
			else
			{
				sender.sendMessage("You can't do this.");
			}
		}
		if (cmd.getName().equalsIgnoreCase("ci"))
		{
			// Non-player senders get no reply and reach return false.
			if (sender instanceof Player)
			{
				Player player = (Player) sender;
				if (sender.hasPermission("ct.clearownchat") || sender.hasPermission("ct.*"))
				{
					for (int i = 0; i <= 200; i++)
					{
						player.sendMessage("");
					}
					player.sendMessage("[ChatTools]" + ChatColor.GREEN + "You cleared your chat!");
					return true;
				}
				else
				{
					player.sendMessage("You can't do this.");
				}
			}
		}
		return false;
	}

	public void addWord(String word)
	{
		// The entry is added before the file is written, so the in-memory list changes even if
		// writing fails.
		blockedwords.add(word);
		try
		{
			// FileWriter truncates words.yml, and then the whole list is written back with one
			// entry per line.
			FileWriter writer = new FileWriter(words);
			BufferedWriter bw = new BufferedWriter(writer);
			for (String text : blockedwords)
			{
				bw.write(text);
				bw.newLine();
			}
			bw.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public void removeWord(String word)
	{
		// The match is on the exact string, and remove drops only the first equal entry when there
		// are duplicates.
		if (blockedwords.contains(word))
		{
			blockedwords.remove(word);
			try
			{
				FileWriter writer = new FileWriter(words);
				BufferedWriter bw = new BufferedWriter(writer);
				for (String text : blockedwords)
				{
					bw.write(text);
					bw.newLine();
				}
				bw.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void defaultWords()
	{
		try
		{
			// Overwrites the file. The last placeholder has no trailing newline, but readLine
			// still returns it as its own line.
			FileWriter writer = new FileWriter(words);
			BufferedWriter bw = new BufferedWriter(writer);
			bw.write("word1");
			bw.newLine();
			bw.write("word2");
			bw.newLine();
			bw.write("word3");
			bw.newLine();
			bw.write("etc.");
			bw.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public void loadWords()
	{
		// Clearing first makes this a full replace. If reading fails, the list holds only the
		// lines read before the error, or nothing.
		blockedwords.clear();
		try
		{
			FileReader reader = new FileReader(words);
			BufferedReader br = new BufferedReader(reader);
			String text;
			while ((text = br.readLine()) != null)
			{
				blockedwords.add(text);
			}
			br.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@EventHandler
	public void onChat(AsyncPlayerChatEvent e)
	{
		// Declared final so the deferred runnable below can read it.
		final Player player = e.getPlayer();
		if (player.hasPermission("ct.blockedwords.bypass") || player.hasPermission("ct.*"))
		{
			return;
		}
		// Splitting on single spaces keeps punctuation attached, so "word!" does not match "word".
		// Runs of spaces give empty tokens, which match only an empty list entry.
		String[] splitMessage = e.getMessage().toLowerCase().split(" ");
		for (int index = 0; index < splitMessage.length; index++)
		{
			String message = splitMessage[index];
			// A message with several blocked words, or a word listed twice, runs the notify,
			// starring and warning steps once per match.
			for (String badword : blockedwords)
			{
				if (message.equals(badword.toLowerCase()))
				{
					for (Player p : Bukkit.getOnlinePlayers())
					{
						if (p.hasPermission("ct.blockedwords.notify") || p.hasPermission("ct.*"))
						{
							// The log line sits inside the permission check. It is written once
							// per notified online player, and not at all when no online player has
							// the permission.
							p.sendMessage(player.getName() + ChatColor.GOLD + " used a blocked word: " + ChatColor.WHITE + e.getMessage() + ChatColor.GOLD + "!");
							getLogger().info(player.getName() + " used a blocked word: " + e.getMessage() + "!");
						}
					}
					// With starring on, the message is sent in altered form; with it off, the
					// whole message is cancelled.
					if (getConfig().getBoolean("star-blocked-words"))
					{
						String star = "";
						// Adds one asterisk per character of the matched token, so "heck" becomes
						// "****".
						for (int i = 0; i < message.length(); i++)
						{
							star += "*";
						}
						// The index is valid in the original-case split because lowercasing leaves
						// spaces in place; only the token at that index is starred.
						String[] tokens = e.getMessage().split(" ", -1);
						tokens[index] = star;
						e.setMessage(String.join(" ", tokens));
					}
					else
					{
						e.setCancelled(true);
					}

					if (!player.hasPermission("ct.blockedwords.nowarnings"))
					{
						int warns = 1;
						// At max-warnings the count is set back to 1, so the cycle restarts. With
						// max-warnings 3, hits count 1, 2, 3, then the fourth runs warn1-cmd again
						// and the fifth counts 2.
						if (warnings.containsKey(player) && warnings.get(player) == getConfig().getInt("max-warnings"))
						{
							warnings.put(player, 1);
							player.sendMessage(ChatColor.AQUA + "You have used up all of your warnings");
						}
						else if (warnings.containsKey(player))
						{
							warns = warnings.get(player);
							warns++;
							warnings.remove(player);
							warnings.put(player, warns);
						}
						else
						{
							warns = 1;
							warnings.put(player, 1);
						}
						// Looks up warn1-cmd, warn2-cmd and so on by the new count. A missing key
						// gives null, and then the command does not run and the count message is
						// not shown.
						String cmd = getConfig().getString("warn" + warns + "-cmd");
						if (cmd != null)
						{
							// The command runs as the console, with %player% replaced by the
							// offender's name, on the next server tick: chat can fire off the main
							// thread.
							new BukkitRunnable()
							{
								@Override
								public void run()
								{
									Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replaceAll("%player%", player.getName()));
								}
							}.runTask(ChatTools.this);
							// The maximum shown is the raw config string for max-warnings.
							player.sendMessage(ChatColor.AQUA + "You have used " + ChatColor.GRAY + warns + "/" + getConfig().getString("max-warnings") + ChatColor.AQUA + " warnings");
						}
					}
				}
			}
		}
	}

	@EventHandler
	public void onPreCommand(PlayerCommandPreprocessEvent e)
	{
		// A command whose first word is exactly "/ct", in lowercase, skips filtering, so /ct
		// addword and /ct removeword can name a blocked word. "/CT" and "/chattools" are still
		// filtered. Any cancellation already set on the event is cleared.
		if (e.getMessage().split(" ")[0].equals("/ct"))
		{
			e.setCancelled(false);
			return;
		}
		final Player player = e.getPlayer();
		if (player.hasPermission("ct.blockedwords.bypass") || player.hasPermission("ct.*"))
		{
			return;
		}
		// Unlike chat, the command label is itself a token, so a blocked word used as a command
		// name also matches.
		String[] splitMessage = e.getMessage().toLowerCase().split(" ");
		for (String message : splitMessage)
			for (String badword : blockedwords)
			{
				if (message.equals(badword.toLowerCase()))
				{
					for (Player p : Bukkit.getOnlinePlayers())
					{
						if (p.hasPermission("ct.blockedwords.notify") || p.hasPermission("ct.*"))
						{
							p.sendMessage(player.getName() + ChatColor.GOLD + " used a blocked word: " + ChatColor.WHITE + e.getMessage() + ChatColor.GOLD + "!");
							getLogger().info(player.getName() + " used a blocked word: " + e.getMessage() + "!");
						}
					}
					if (getConfig().getBoolean("star-blocked-words"))
					{
						String star = "";
						for (int i = 0; i < message.length(); i++)
						{
							star += "*";
						}
						// Whole tokens of the original message equal to it in any case are
						// starred.
						e.setMessage(e.getMessage().replaceAll("(?i)(?<![^ ])" + Pattern.quote(message) + "(?![^ ])", star));
					}
					else
					{
						// Cancelling stops the command from running.
						e.setCancelled(true);
					}

					if (!player.hasPermission("ct.blockedwords.nowarnings"))
					{
						int warns = 1;
						// Follows the same warning cycle as the chat handler.
						if (warnings.containsKey(player) && warnings.get(player) == getConfig().getInt("max-warnings"))
						{
							warnings.put(player, 1);
							player.sendMessage(ChatColor.AQUA + "You have used up all of your warnings");
						}
						else if (warnings.containsKey(player))
						{
							warns = warnings.get(player);
							warns++;
							warnings.remove(player);
							warnings.put(player, warns);
						}
						else
						{
							warns = 1;
							warnings.put(player, 1);
						}
						String cmd = getConfig().getString("warn" + warns + "-cmd");
						if (cmd != null)
						{
							// Dispatched at once on the current thread, whereas the chat handler
							// defers to the next tick.
							Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replaceAll("%player%", player.getName()));
							player.sendMessage(ChatColor.AQUA + "You have used " + ChatColor.GRAY + warns + "/" + getConfig().getString("max-warnings") + ChatColor.AQUA + " warnings");
						}
					}
				}
			}
	}

	public String getAn(int annumber)
	{
		String prefix = getConfig().getString("an-prefix");
		// The prefix and message are joined before "&" colour codes are translated. A missing key
		// reads as null and shows as the text "null".
		return ChatColor.translateAlternateColorCodes('&', prefix + getConfig().getString("an" + annumber));
	}

	public void scheduleAns()
	{
		int anNumbers = Math.min(getConfig().getInt("an-numbers"), 10);
		// an-delay is in minutes, converted to ticks at 20 per second times 60, so 2 minutes gives
		// 2400 ticks.
		int delay = getConfig().getInt("an-delay") * 20 * 60;
		// A zero or negative an-numbers schedules nothing.
		if (anNumbers > 0)
		{
			// Each announcement gets its own task whose period is the whole cycle (an-numbers ×
			// delay) and whose first run is offset by (n − 1) × delay. With 3 announcements and
			// 2400 ticks, they fire at 0, 2400 and 4800, and each repeats every 7200, so they take
			// turns. At most 10 are scheduled whatever an-numbers says, and the cycle counts those.
			Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable()
			{
				@Override
				public void run()
				{
					// The text is fetched on every run, so a config reload changes what later
					// broadcasts say.
					Bukkit.broadcastMessage(getAn(1));
				}
			}, 0, anNumbers * delay);
			if (anNumbers > 1)
			{
				Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable()
				{
					@Override
					public void run()
					{
						Bukkit.broadcastMessage(getAn(2));
					}
				}, delay * 1, anNumbers * delay);
				if (anNumbers > 2)
				{
					Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable()
					{
						@Override
						public void run()
						{
							Bukkit.broadcastMessage(getAn(3));
						}
					}, delay * 2, anNumbers * delay);
					if (anNumbers > 3)
					{
						Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable()
						{
							@Override
							public void run()
							{
								Bukkit.broadcastMessage(getAn(4));
							}
						}, delay * 3, anNumbers * delay);
						if (anNumbers > 4)
						{
							Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable()
							{
								@Override
								public void run()
								{
									Bukkit.broadcastMessage(getAn(5));
								}
							}, delay * 4, anNumbers * delay);
							if (anNumbers > 5)
							{
								Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable()
								{
									@Override
									public void run()
									{
										Bukkit.broadcastMessage(getAn(6));
									}
								}, delay * 5, anNumbers * delay);
								if (anNumbers > 6)
								{
									Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable()
									{
										@Override
										public void run()
										{
											Bukkit.broadcastMessage(getAn(7));
										}
									}, delay * 6, anNumbers * delay);
									if (anNumbers > 7)
									{
										Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable()
										{
											@Override
											public void run()
											{
												Bukkit.broadcastMessage(getAn(8));
											}
										}, delay * 7, anNumbers * delay);
										if (anNumbers > 8)
										{
											Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable()
											{
												@Override
												public void run()
												{
													Bukkit.broadcastMessage(getAn(9));
												}
											}, delay * 8, anNumbers * delay);
											if (anNumbers > 9)
											{
												Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable()
												{
													@Override
													public void run()
													{
														Bukkit.broadcastMessage(getAn(10));
													}
												}, delay * 9, anNumbers * delay);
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
