/*
 * Checks chat messages and player commands against a list of blocked words, and answers the
 * plugin's own commands for editing that list, toggling notices and clearing chat. On enable it
 * sets the words file path and the shared collections, starts the repeating broadcasts, creates
 * the config and words files when absent, registers itself as listener and loads the words, then
 * runs the metrics and update checks. The command handlers change the blocked-word list and
 * rewrite the file, while the two event handlers only read the list. Warning counts live in memory
 * in a map keyed by player, and notice opt-ins are kept in the users store from SettingsManager.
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

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Registers itself as its own listener in onEnable, so the EventHandler methods below receive chat
 * and command events.
 */
public class ChatTools extends JavaPlugin implements Listener {
    
    /**
     * Holds words in file order, with added ones at the end, and may hold duplicates since addWord
     * does not check. It is copy-on-write because chat events can arrive off the main thread while
     * commands change the list; iteration then walks a snapshot and never throws
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<String> blockedwords;
    /**
     * Counts offences per player from 1 up to max-warnings. The map is created empty on each
     * enable and is never saved, so counts start over after a restart. It is concurrent for the
     * same reason as the words list.
     */
    private ConcurrentHashMap<Player, Integer> warnings;
    /**
     * Points to the words file in the plugin data folder, one blocked word per line.
     */
    private File words;
    
    @Override
    public void onEnable() {
        
        // Must be set before the existence check and loadWords below, which both read it.
        this.words = new File(this.getDataFolder(), "words.yml");
        
        blockedwords = new CopyOnWriteArrayList<String>();
        warnings = new ConcurrentHashMap<Player, Integer>();
        
        // Runs once per enable, and /ct reload does not call it again. The count and delay stay as
        // read here, while getAn rereads the text on each broadcast.
        scheduleAns();
        
        this.getLogger().info(this.getDescription().getVersion() + " Enabled!");
        
        File config = new File(this.getDataFolder(), "config.yml");
        
        // Writes the bundled default config only when no config file exists yet.
        if(!config.exists())
            saveDefaultConfig();
        
        // A new words file is seeded with four placeholder lines, and an existing one is left as
        // it is. If creation throws, the trace is printed and loadWords below finds no file and
        // leaves the list empty.
        if(!this.words.exists()) {
            try {
                this.words.createNewFile();
                defaultWords();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // Registers this object for both EventHandler methods.
        PluginManager pm = Bukkit.getServer().getPluginManager();
        pm.registerEvents(this, this);
        // Fills the blocked-word list from the file prepared above.
        loadWords();

        // A failure to start metrics is logged as one line, and the rest of enable still runs.
        try {
            Metrics metrics = new Metrics(this);
            metrics.start();
        } catch (IOException e) {
            this.getLogger().info("Failed to submit Metric Stats");
        }
        
        // A config with no version key gets auto-update set to false here. The version written
        // here is replaced by the check below, so the stored version always ends as the current
        // string.
        if(!this.getConfig().contains("version")) {
            this.getConfig().set("version", "2.0.3");
            this.getConfig().set("auto-update", false);
            this.saveConfig();
        }
        
        // Rewrites the stored version whenever it differs, including right after the step above.
        if(!this.getConfig().getString("version").equals("2.1")) {
            this.getConfig().set("version", "2.1");
            this.saveConfig();
        }
        
        // auto-update chooses between a DEFAULT updater, whose results are logged, and a
        // NO_DOWNLOAD one below, which only reports that an update is available.
        if(this.getConfig().getBoolean("auto-update")) {
            
            // Passes the plugin's own jar from getFile, and the result is read right after
            // construction.
            Updater updater = new Updater(this, 89358, this.getFile(), Updater.UpdateType.DEFAULT, false);
            
            if(updater.getResult() == Updater.UpdateResult.UPDATE_AVAILABLE) {
                this.getLogger().info("New version available! " + updater.getLatestName());
                this.getLogger().info("Downloading " + updater.getLatestName());
            }
            else if(updater.getResult() == Updater.UpdateResult.FAIL_DOWNLOAD)
                this.getLogger().info("Failed to download " + updater.getLatestName());
            
            if(updater.getResult() == Updater.UpdateResult.SUCCESS)
                this.getLogger().info("Successfully downloaded " + updater.getLatestName());
            
        } else {
            
            if(!this.getConfig().getBoolean("auto-update")) {
                
                // Only UPDATE_AVAILABLE is reported here, together with a note that auto-update is
                // off.
                Updater updater = new Updater(this, 89358, this.getFile(), Updater.UpdateType.NO_DOWNLOAD, false);
                
                if(updater.getResult() == Updater.UpdateResult.UPDATE_AVAILABLE) {
                    this.getLogger().info("New version available! " + updater.getLatestName());
                    this.getLogger().info("Unable to download " + updater.getLatestName() + " because you set auto-update to false");
                    
                }
            }
            
        }

    }
    
    @Override
    public void onDisable() {
        this.getLogger().info(this.getDescription().getVersion() + " Disabled!");
    }
    
    /**
     * Looks the plugin up by name through the plugin manager and returns whatever is registered as
     * "ChatTools", or null if nothing is.
     */
    public static Plugin getPlugin() {
        return Bukkit.getServer().getPluginManager().getPlugin("ChatTools");
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

        // Command names compare without case. A /chattools call with an unknown first argument
        // matches no branch, passes the cc and ci checks and returns false.
        if(cmd.getName().equalsIgnoreCase("chattools")) {
            
            // Testing the empty case first means the later branches can read args[0] with no
            // length check.
            if(args.length == 0) {
                
                sender.sendMessage(ChatColor.GREEN + "ChatTools v" + this.getDescription().getVersion());
                sender.sendMessage(ChatColor.GREEN + "Type /ct help for a list of commands.");
                return true;
                
            } else if(args[0].equalsIgnoreCase("help")) {
                
                sender.sendMessage("/ct - Shows version info");
                sender.sendMessage("/ct help - Shows a list of commands and their usage");
                sender.sendMessage("/ct reload - Reloads the plugin configuration");
                sender.sendMessage("/ct addword - Adds a word to the blocked words");
                sender.sendMessage("/ct removeword - Removes a word to the blocked words");
                sender.sendMessage("/ct notify - Disables and enables notifications for you");
                sender.sendMessage("/cc - Clears the chat");
                sender.sendMessage("/ci - Clears your chat");
                return true;
                
            } else if(args[0].equalsIgnoreCase("reload")) {
                
                // Reload rereads both the config and the words file. The list is replaced by the
                // file contents, and addWord and removeWord always write the file, so their
                // changes survive.
                if(sender.hasPermission("ct.reload")) {
                    this.reloadConfig();
                    this.loadWords();
                    sender.sendMessage(ChatColor.GREEN + "Config reloaded");
                } else
                    sender.sendMessage(ChatColor.RED + "You don't have permission to do this.");
                return true;
                
            } else if(args[0].equalsIgnoreCase("addword")) {
                
                if(sender.hasPermission("ct.blockedwords.add")) {
                    // Only args[1] is used, so a phrase with spaces adds just its first word. The
                    // word is stored as typed, and matching lowercases it later.
                    if(args.length > 1) {
                        this.addWord(args[1]);
                        sender.sendMessage(ChatColor.GREEN + "Added Word");
                    } else
                        sender.sendMessage("Provide a Word");
                } else
                    sender.sendMessage(ChatColor.RED + "You don't have permission to do this.");
                return true;
                
            } else if(args[0].equalsIgnoreCase("removeword")) {
                
                if(sender.hasPermission("ct.blockedwords.remove")) {
                    if(args.length > 1) {
                        // This test is case-sensitive, so the word must be given exactly as
                        // stored, even though chat matching ignores case.
                        if(this.blockedwords.contains(args[1])) {
                            this.removeWord(args[1]);
                            sender.sendMessage(ChatColor.RED + "Removed Word");
                        } else
                            sender.sendMessage(ChatColor.RED + "Word not found");
                    } else
                        sender.sendMessage("Provide a Word");
                } else
                    sender.sendMessage(ChatColor.RED + "You don't have permission to do this.");
                return true;
                
            } else if(args[0].equalsIgnoreCase("notify")) {
             
                if(sender.hasPermission("ct.blockedwords.notify")) {
                    
                    if(sender instanceof Player) {
                        
                        Player p = (Player) sender;
                        
                        // Creates the notify-exempt section on first use, so the cast below has a
                        // section to read keys from.
                        if(!SettingsManager.getUsers().contains("notify-exempt"))
                            SettingsManager.getUsers().createSection("notify-exempt");
                        
                        // Toggles on whether the player's UUID key is present: a listed player is
                        // removed and an unlisted one is added. Only players listed here receive
                        // blocked-word notices in onChat and onPreCommand, so being listed turns
                        // notices on.
                        if(((ConfigurationSection) SettingsManager.getUsers().get("notify-exempt")).getKeys(false).contains(p.getUniqueId().toString())) {
                            
                            // Setting the path to null removes the player's key, and save writes
                            // the change at once.
                            SettingsManager.getUsers().set("notify-exempt." + p.getUniqueId().toString(), null);
                            SettingsManager.getUsers().save();
                            p.sendMessage(ChatColor.GREEN + "You no longer get notifications when someone uses a blocked word.");
                            
                        } else {
                            
                            // Adds the player's UUID section with an enabled flag of true. The
                            // handlers only check that the key is present.
                            SettingsManager.getUsers().createSection("notify-exempt." + p.getUniqueId().toString());
                            SettingsManager.getUsers().createSection("notify-exempt." + p.getUniqueId().toString() + ".enabled");
                            SettingsManager.getUsers().set("notify-exempt." + p.getUniqueId().toString() + ".enabled", true);
                            SettingsManager.getUsers().save();
                            p.sendMessage(ChatColor.GREEN + "You now get notifications when someone uses a blocked word.");
                            
                        }
                        
                    } else
                        sender.sendMessage(ChatColor.RED + "Only players can use this command.");
                    
                } else
                    sender.sendMessage(ChatColor.RED + "You don't have permission to do this.");
                
                return true;
            }
            
        }
        
        if(cmd.getName().equalsIgnoreCase("cc")) {
            if(sender.hasPermission("ct.clearchat")) {
                // i runs from 0 to 200 inclusive, so 201 empty lines go to every player and push
                // older chat off the screen.
                for(int i = 0; i <= 200; i++) {
                    Bukkit.broadcastMessage("");
                }
                // Players are named by display name, and the console and other senders by getName.
                if (sender instanceof Player){
                    
                Player player = (Player) sender;
                    
                Bukkit.broadcastMessage("[ChatTools]" + ChatColor.GREEN + "Chat cleared by " + player.getDisplayName());
                
                } else {
                Bukkit.broadcastMessage("[ChatTools]" + ChatColor.GREEN + "Chat cleared by " + sender.getName());
                }
                return true;
            } else {
                // There is no return here, so a denied /cc falls through to return false and
                // Bukkit also shows the command's usage.
                sender.sendMessage("You can't do this.");
            }
        }
        if(cmd.getName().equalsIgnoreCase("ci")) {
            // Only players can clear their own view. Other senders get no message and reach return
            // false.
            if(sender instanceof Player) {
            Player player = (Player) sender;
                if(sender.hasPermission("ct.clearownchat")) {
                    // Sends the same 201 empty lines as /cc, to this player alone.
                    for(int i = 0; i <= 200; i++) {
                        player.sendMessage("");
                    }
                    player.sendMessage("[ChatTools]" + ChatColor.GREEN + "You cleared your chat!");
                    return true;
                } else {
                    player.sendMessage("You can't do this.");
                }
            }
        }
        // Reached for unknown subcommands, a denied /cc or /ci, and /ci from a non-player; Bukkit
        // then shows the usage text.
        return false;
        
    }
    
    /**
     * Appends with no duplicate check, then rewrites the whole file from the list, because a
     * FileWriter without append truncates the file. After a successful write the file matches the
     * list. If writing throws, the list keeps the word but the file may lack it until the next
     * successful write.
     */
    public void addWord(String word) {
        
        this.blockedwords.add(word);
        
        try {
            FileWriter writer = new FileWriter(this.words);
            BufferedWriter bw = new BufferedWriter(writer);
            
            for(String text : this.blockedwords) {
                bw.write(text);
                bw.newLine();
            }
                        
            // Closing the buffered writer flushes it and closes the FileWriter under it; without
            // this the lines may never reach disk.
            bw.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Removes only the first equal entry, so a word added twice stays listed once more. The file
     * is rewritten only when something was removed.
     */
    public void removeWord(String word) {
        
        if(this.blockedwords.contains(word)) {
            
            this.blockedwords.remove(word);
            
            try {
                FileWriter writer = new FileWriter(this.words);
                BufferedWriter bw = new BufferedWriter(writer);
                
                for(String text : this.blockedwords) {
                    bw.write(text);
                    bw.newLine();
                }
                            
                bw.close();
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
        
    }
    
    /**
     * Overwrites the words file with four placeholder entries, the last with no trailing newline;
     * readLine still returns that last one as a line.
     */
    public void defaultWords() {
        
        try {
            FileWriter writer = new FileWriter(this.words);
            BufferedWriter bw = new BufferedWriter(writer);
            
            bw.write("word1");
            bw.newLine();
            bw.write("word2");
            bw.newLine();
            bw.write("word3");
            bw.newLine();
            bw.write("etc.");
            
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Clearing first makes a reload replace the list rather than add to it. Each line becomes one
     * entry exactly as written.
     */
    public void loadWords() {
        
        this.blockedwords.clear();
        
        try {
            FileReader reader = new FileReader(this.words);
            BufferedReader br = new BufferedReader(reader);
            String text;
            
            while((text = br.readLine()) != null) {
                this.blockedwords.add(text);
            }
            
            // If reading throws, the list keeps the lines read so far and the trace is printed.
            br.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Can run on an async chat thread, so it only reads the concurrent collections and hands the
     * console command to the main thread.
     */
    @EventHandler
    public void onChat(final AsyncPlayerChatEvent e) {
        
        final Player player = e.getPlayer();
        
        // Bypass players skip every check: no notice, log line, starring, cancel or warning.
        if(player.hasPermission("ct.blockedwords.bypass"))
            return;
        
        // The text is lowercased once here, and each blocked word is lowercased at comparison, so
        // matching ignores case.
        String[] splitMessage = e.getMessage().toLowerCase().split(" ");
        
        for(int index = 0; index < splitMessage.length; index++) {
            
            String message = splitMessage[index];
            
            // The six strips remove ! , ; - : and . from anywhere in the token, so "wo-rd1!"
            // becomes "word1". The question mark is kept, which is why the suffix list below has
            // forms ending in ?.
            if(message.contains("!")) {
                message = message.replaceAll("!", "");
            }
            
            if(message.contains(",")) {
                message = message.replaceAll(",", "");
            }
            
            if(message.contains(";")) {
                message = message.replaceAll(";", "");
            }
            
            if(message.contains("-")) {
                message = message.replaceAll("-", "");
            }
            
            if(message.contains(":")) {
                message = message.replaceAll(":", "");
            }
            
            if(message.contains(".")) {
                // Uses replace, not replaceAll, because in a regex "." matches any character and
                // would empty the whole token.
                message = message.replace(".", "");
            }
            
            for(String badword : this.blockedwords) {
                
                // Matches the token against the word alone, or the word followed by ., ?, er, ing,
                // s or es, or by those endings with a ?. For "word1", "word1s", "word1ing?" and
                // "WORD1er" match, but "word1y" does not. Each matching token and word pair is
                // handled on its own, so two blocked tokens give two notices, two log lines and
                // two warnings.
                if(message.equals(badword.toLowerCase()) || message.equals(badword.toLowerCase() + ".") || message.equals(badword.toLowerCase() + "?") || message.equals(badword.toLowerCase() + "er?") || message.equals(badword.toLowerCase() + "ing?") || message.equals(badword.toLowerCase() + "s?") || message.equals(badword.toLowerCase() + "es?") || message.equals(badword.toLowerCase() + "er") || message.equals(badword.toLowerCase() + "ing") || message.equals(badword.toLowerCase() + "s") || message.equals(badword.toLowerCase() + "es")) {
                    
                    // Notices go to online players who have the notify permission and whose UUID
                    // is under notify-exempt, and they show the full original message.
                    for(Player p : Bukkit.getOnlinePlayers()) {
                        
                        if(p.hasPermission("ct.blockedwords.notify")) {
                            
                            if(SettingsManager.getUsers().contains("notify-exempt")) {
                                
                                if(((ConfigurationSection) SettingsManager.getUsers().get("notify-exempt")).getKeys(false).contains(p.getUniqueId().toString())) {
                                    p.sendMessage(player.getName() + ChatColor.GOLD + " used a blocked word: " + ChatColor.WHITE + e.getMessage() + ChatColor.GOLD + "!");
                                }
                                
                            }
                            
                        }
                        
                    }
                    
                    this.getLogger().info(player.getName() + " used a blocked word: " + e.getMessage() + "!");
                    
                    // With starring on, the message goes out with the token hidden; otherwise the
                    // whole message is cancelled.
                    if(this.getConfig().getBoolean("star-blocked-words")) {
                        
                        String star = "";
                        
                        // The star count is the length of the stripped, lowercased token, but the
                        // whole original token is replaced. So "Word1!," becomes five stars and
                        // loses its punctuation.
                        for(int i = 0; i < message.length(); i++) {
                            star += "*";
                        }
                        
                        // Splits the current, original-case message at the same index and replaces
                        // that token alone. Stars contain no spaces, so later indices stay aligned
                        // after earlier replacements.
                        String[] tokens = e.getMessage().split(" ", -1);
                        tokens[index] = star;
                        e.setMessage(String.join(" ", tokens));
                    } else {
                        e.setCancelled(true);
                    }
                    
                    // Players with nowarnings still get starring or cancel; only the count and the
                    // commands are skipped.
                    if(!player.hasPermission("ct.blockedwords.nowarnings")) {
                        
                        // Stays 1 for a first offence and for the offence that restarts the count.
                        int warns = 1;
                        
                        if(this.warnings.containsKey(player)) {
                            
                            // The count is compared before incrementing. With max-warnings 3,
                            // offences give 1, 2, 3. The fourth sets the count back to 1, and the
                            // fifth gives 2.
                            if(this.warnings.get(player) == this.getConfig().getInt("max-warnings")) {
                                this.warnings.put(player, 1);
                                player.sendMessage(ChatColor.AQUA + "You have used up all of your warnings");
                            } else {
                                warns = this.warnings.get(player) + 1;
                                this.warnings.remove(player);
                                this.warnings.put(player, warns);
                            }
                            
                        } else {
                            this.warnings.put(player, 1);
                        }
                        
                        // The key is built from the count, so a second offence reads warn2-cmd and
                        // the offence that restarts the count reads warn1-cmd again. If the key is
                        // missing, no count message is sent and no command runs.
                        final String cmd = this.getConfig().getString("warn" + warns + "-cmd");
                        
                        if(cmd != null) {
                            // The shown maximum is read with getString, so it appears just as
                            // written in the config.
                            player.sendMessage(ChatColor.AQUA + "You have used " + ChatColor.GRAY + warns + "/" + this.getConfig().getString("max-warnings") + ChatColor.AQUA + " warnings");
                            
                            // runTask queues the command for the main server thread on a later
                            // tick, since this handler can run on an async chat thread.
                            new BukkitRunnable() {

                                @Override
                                public void run() {
                                    // Every %player% in the configured command becomes the
                                    // offender's name, and the command runs as the console.
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replaceAll("%player%", player.getName()));
                                }
                                
                            }.runTask(ChatTools.this);
                        }
                    }
                }
            }
        }
        
    }
    
    /**
     * Applies the same filter as onChat to the command text before the command runs. Cancelling
     * stops the command itself, while starring changes the text and so the arguments the command
     * receives.
     */
    @EventHandler
    public void onPreCommand(PlayerCommandPreprocessEvent e) {
        
        // /ct commands skip filtering, so /ct addword and removeword can name blocked words.
        // setCancelled(false) also overrides a cancel set by an earlier listener. The test is
        // case-sensitive and takes the command word alone.
        if(e.getMessage().split(" ")[0].equals("/ct")){
            e.setCancelled(false);
            return;
        }
        
        // This comes after the /ct exemption, so /ct is never filtered, even for players without
        // bypass.
        final Player player = e.getPlayer();
        
        if(player.hasPermission("ct.blockedwords.bypass"))
            return;
        
        // The command word, with its leading slash, is a token too, and the slash is not stripped,
        // so "/word1" does not match "word1".
        String[] splitMessage = e.getMessage().toLowerCase().split(" ");
        
        for(int index = 0; index < splitMessage.length; index++) {
            
            String message = splitMessage[index];
            
            if(message.contains("!")) {
                message = message.replaceAll("!", "");
            }
            
            if(message.contains(",")) {
                message = message.replaceAll(",", "");
            }
            
            if(message.contains(";")) {
                message = message.replaceAll(";", "");
            }
            
            if(message.contains("-")) {
                message = message.replaceAll("-", "");
            }
            
            if(message.contains(":")) {
                message = message.replaceAll(":", "");
            }
            
            if(message.contains(".")) {
                message = message.replace(".", "");
            }
            
            for(String badword : this.blockedwords) {
                
                // Uses the same match rules and suffixes as onChat.
                if(message.equals(badword.toLowerCase()) || message.equals(badword.toLowerCase() + ".") || message.equals(badword.toLowerCase() + "?") || message.equals(badword.toLowerCase() + "er?") || message.equals(badword.toLowerCase() + "ing?") || message.equals(badword.toLowerCase() + "s?") || message.equals(badword.toLowerCase() + "es?") || message.equals(badword.toLowerCase() + "er") || message.equals(badword.toLowerCase() + "ing") || message.equals(badword.toLowerCase() + "s") || message.equals(badword.toLowerCase() + "es")) {
                    
                    for(Player p : Bukkit.getOnlinePlayers()) {
                        
                        if(p.hasPermission("ct.blockedwords.notify")) {
                            
                            if(SettingsManager.getUsers().contains("notify-exempt")) {
                                
                                if(((ConfigurationSection) SettingsManager.getUsers().get("notify-exempt")).getKeys(false).contains(p.getUniqueId().toString())) {
                                    p.sendMessage(player.getName() + ChatColor.GOLD + " used a blocked word: " + ChatColor.WHITE + e.getMessage() + ChatColor.GOLD + "!");
                                }
                                
                            }
                            
                        }
                        
                    }
                    
                    this.getLogger().info(player.getName() + " used a blocked word: " + e.getMessage() + "!");
                    
                    // With starring on, the starred text becomes the command line, so "/say word1
                    // now" runs as "/say ***** now".
                    if(this.getConfig().getBoolean("star-blocked-words")) {
                        
                        String star = "";
                        
                        for(int i = 0; i < message.length(); i++) {
                            star += "*";
                        }
                        
                        String[] tokens = e.getMessage().split(" ", -1);
                        tokens[index] = star;
                        e.setMessage(String.join(" ", tokens));
                    } else {
                        e.setCancelled(true);
                    }
                    
                    if(!player.hasPermission("ct.blockedwords.nowarnings")) {
                        
                        int warns = 1;
                        
                        // Counts the same way as onChat, and both handlers share one map, so chat
                        // and command offences add to the same count.
                        if(this.warnings.containsKey(player)) {
                            
                            if(this.warnings.get(player) == this.getConfig().getInt("max-warnings")) {
                                this.warnings.put(player, 1);
                                player.sendMessage(ChatColor.AQUA + "You have used up all of your warnings");
                            } else {
                                warns = this.warnings.get(player) + 1;
                                this.warnings.remove(player);
                                this.warnings.put(player, warns);
                            }
                            
                        } else {
                            this.warnings.put(player, 1);
                        }
                        
                        final String cmd = this.getConfig().getString("warn" + warns + "-cmd");
                        
                        if(cmd != null) {
                            player.sendMessage(ChatColor.AQUA + "You have used " + ChatColor.GRAY + warns + "/" + this.getConfig().getString("max-warnings") + ChatColor.AQUA + " warnings");
                            
                            new BukkitRunnable() {

                                @Override
                                public void run() {
                                    // Like onChat, runs the configured command as the console on
                                    // the main thread.
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replaceAll("%player%", player.getName()));
                                }
                                
                            }.runTask(ChatTools.this);
                        }
                    }
                }
            }
        }
        
    }

    /**
     * Joins an-prefix with the text under the key an plus annumber, such as an3, then turns &
     * colour codes into Bukkit colour codes. The config is read on every call, so text changed and
     * reloaded with /ct reload is used on the next broadcast. A missing key adds the text "null",
     * per Java string joining.
     */
    public String getAn(int annumber) {
        String prefix = this.getConfig().getString("an-prefix");
        return ChatColor.translateAlternateColorCodes('&', prefix+this.getConfig().getString("an" + annumber));
    }
 
    /**
     * Schedules up to ten repeating announcement tasks, staggered one delay apart, each repeating
     * once per full cycle. Only announcements 1 to 10 are ever scheduled, and the cycle length
     * counts those alone.
     */
    public void scheduleAns() {
        // Capped at 10 because only ten tasks are written below, and a value of 0 or less
        // schedules nothing.
        int anNumbers = Math.min(this.getConfig().getInt("an-numbers"), 10);
        // Bukkit runs 20 ticks per second, so this is an-delay minutes in ticks; an-delay 2 gives
        // 2400 ticks.
        int delay = 20*60*this.getConfig().getInt("an-delay");
        // With an-numbers 3 and an-delay 2, an1 runs at tick 0, an2 at 2400 and an3 at 4800, and
        // each repeats every 7200 ticks, so an1 comes back at 7200 right after an3.
        if(anNumbers > 0) {
            // The first entry starts at once and repeats every full cycle; each nested block adds
            // the next entry one delay later.
            Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
                
                @Override
                public void run() {
                    Bukkit.broadcastMessage(getAn(1));
                }
            }, 0L, delay*anNumbers);
            // Each deeper block runs only when an-numbers is larger than its index, so exactly
            // that many tasks get scheduled.
            if(anNumbers > 1) {
                Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
                    
                    @Override
                    public void run() {
                        Bukkit.broadcastMessage(getAn(2));
                    }
                }, delay*1, delay*anNumbers);
                if(anNumbers > 2) {
                    Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
                        
                        @Override
                        public void run() {
                            Bukkit.broadcastMessage(getAn(3));
                        }
                    }, delay*2, delay*anNumbers);
                    if(anNumbers > 3) {
                        Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
                            
                            @Override
                            public void run() {
                                Bukkit.broadcastMessage(getAn(4));
                            }
                        }, delay*3, delay*anNumbers);
                        if(anNumbers > 4) {
                            Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
                                
                                @Override
                                public void run() {
                                    Bukkit.broadcastMessage(getAn(5));
                                }
                            }, delay*4, delay*anNumbers);
                            if(anNumbers > 5) {
                                Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        Bukkit.broadcastMessage(getAn(6));
                                    }
                                }, delay*5, delay*anNumbers);
                                if(anNumbers > 6) {
                                    Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                            Bukkit.broadcastMessage(getAn(7));
                                        }
                                    }, delay*6, delay*anNumbers);
                                    if(anNumbers > 7) {
                                        Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
                                            
                                            @Override
                                            public void run() {
                                                Bukkit.broadcastMessage(getAn(8));
                                            }
                                        }, delay*7, delay*anNumbers);
                                        if(anNumbers > 8) {
                                            Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
                                                
                                                @Override
                                                public void run() {
                                                    Bukkit.broadcastMessage(getAn(9));
                                                }
                                            }, delay*8, delay*anNumbers);
                                            if(anNumbers > 9) {
                                                // Schedules the tenth and last task, which starts
                                                // nine delays into the cycle.
                                                Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
                                                    
                                                    @Override
                                                    public void run() {
                                                        Bukkit.broadcastMessage(getAn(10));
                                                    }
                                                }, delay*9, delay*anNumbers);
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
