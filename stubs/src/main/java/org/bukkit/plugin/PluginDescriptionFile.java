// Stand-in for the Bukkit server API (see README.md): only the members the plugin and the server call.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.yaml.snakeyaml.Yaml;

/** A plugin's plugin.yml: its name, version, main class, commands and permissions. */
public class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream stream) {
        this.yaml = new Yaml().load(stream);
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    /** Each command's name with its settings, such as aliases; the settings may be null. */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = yaml.get("commands");
        return commands == null ? new LinkedHashMap<>() : (Map<String, Map<String, Object>>) commands;
    }

    @SuppressWarnings("unchecked")
    public List<Permission> getPermissions() {
        List<Permission> permissions = new ArrayList<>();
        Object declared = yaml.get("permissions");
        if (declared != null) {
            for (Map.Entry<String, Map<String, Object>> entry : ((Map<String, Map<String, Object>>) declared).entrySet()) {
                Object children = entry.getValue() == null ? null : entry.getValue().get("children");
                permissions.add(children == null ? new Permission(entry.getKey())
                        : new Permission(entry.getKey(), (Map<String, Boolean>) children));
            }
        }
        return permissions;
    }
}
