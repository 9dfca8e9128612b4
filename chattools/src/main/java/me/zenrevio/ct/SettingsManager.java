/*
 * Wraps one YamlConfiguration read from a file in the plugin's data folder behind a single shared
 * instance that is built on the first getUsers call. contains, get, set and createSection act only
 * on the in-memory copy, and only save writes it back.
 */
package me.zenrevio.ct;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Per-player settings, kept in users.yml in the plugin's data folder. One instance serves the
 * plugin's whole life; values change in memory and reach the file on save().
 */
public class SettingsManager {
    
    /**
     * Null until the first getUsers call, which builds and keeps the instance for every later
     * call.
     */
    private static SettingsManager users;
    
    private File file;
    private YamlConfiguration config;
    
    private SettingsManager(String fileName) {
        
        this.file = new File(ChatTools.getPlugin().getDataFolder(), fileName);
        
        // The empty file is created so that loading and later saves have a file to use; if
        // creation fails, the error is only printed and loading still goes ahead.
        if(!this.file.exists()) {
            try {
                this.file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        this.config = YamlConfiguration.loadConfiguration(this.file);
    }
    
    public static SettingsManager getUsers() {
        if(users == null)
            users = new SettingsManager("users.yml");
        return users;
    }
    
    public boolean contains(String path) {
        return this.config.contains(path);
    }
    
    public Object get(String path) {
        return this.config.get(path);
    }
    
    public void set(String path, Object value) {
        this.config.set(path, value);
    }
    
    public ConfigurationSection createSection(String path) {
        return this.config.createSection(path);
    }
    
    public void save() {
        try {
            // Writes the whole in-memory configuration over the file; on failure the error is
            // printed and the in-memory values are kept.
            this.config.save(this.file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
