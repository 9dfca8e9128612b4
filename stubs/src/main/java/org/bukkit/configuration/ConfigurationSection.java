// Stand-in for the Bukkit server API (see README.md): only the members the plugin calls.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Values under dotted paths ("a.b.c"), each part of the path a nested section. A path this
 * section lacks is looked up in its defaults, where it has any.
 */
public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    protected ConfigurationSection defaults;

    public Object get(String path) {
        int dot = path.indexOf('.');
        Object value = values.get(dot < 0 ? path : path.substring(0, dot));
        if (dot >= 0) {
            value = value instanceof ConfigurationSection ? ((ConfigurationSection) value).get(path.substring(dot + 1)) : null;
        }
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    /** Any value as text, so a number or a boolean is read as well as a string. */
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /** Sets the value at the path, creating the sections on the way; null removes the path. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value);
            }
            return;
        }
        Object child = values.get(path.substring(0, dot));
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) {
                return;
            }
            child = createSection(path.substring(0, dot));
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    /** Puts a new empty section at the path, in place of whatever stood there. */
    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection();
        set(path, section);
        return section;
    }

    /** This section's own keys; every caller asks for these alone (deep false). */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }
}
