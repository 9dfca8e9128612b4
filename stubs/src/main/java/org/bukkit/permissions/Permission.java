// Stand-in for the Bukkit server API (see README.md): only the members the plugin and the server call.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named permission; holding it grants each child whose value is true. */
public class Permission {

    private final String name;
    private final Map<String, Boolean> children;

    public Permission(String name) {
        this(name, new LinkedHashMap<String, Boolean>());
    }

    public Permission(String name, Map<String, Boolean> children) {
        this.name = name;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public Map<String, Boolean> getChildren() {
        return children;
    }
}
