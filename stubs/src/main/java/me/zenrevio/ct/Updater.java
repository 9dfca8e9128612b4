// Stand-in for the update client of the plugin's file server (see README.md), which can't be
// reached here: a small working client for any address that serves the same file list.
package me.zenrevio.ct;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.plugin.Plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Checks the project's file list for a newer version when created. The list is a JSON array of
 * objects with "name" (such as "ChatTools v2.2") and "downloadUrl", newest last, read from the
 * address in the system property updater.url, by default the public files API for the project.
 * A newer file is downloaded into the server's update folder (plugins/update/) under the plugin
 * file's own name, unless the type is NO_DOWNLOAD.
 */
public class Updater {

    public enum UpdateType {
        DEFAULT, NO_DOWNLOAD
    }

    public enum UpdateResult {
        SUCCESS, NO_UPDATE, UPDATE_AVAILABLE, FAIL_DOWNLOAD, FAIL_READ
    }

    private UpdateResult result;
    private String latestName;

    public Updater(Plugin plugin, int projectId, File pluginFile, UpdateType type, boolean announce) {
        String address = System.getProperty("updater.url", "https://servermods.forgesvc.net/servermods/files?projectIds=" + projectId);
        JsonObject latest;
        try (Reader reader = new InputStreamReader(new URL(address).openStream(), StandardCharsets.UTF_8)) {
            JsonArray files = JsonParser.parseReader(reader).getAsJsonArray();
            latest = files.get(files.size() - 1).getAsJsonObject();
            latestName = latest.get("name").getAsString();
        } catch (Exception e) {
            result = UpdateResult.FAIL_READ;
            if (announce) {
                plugin.getLogger().warning("Could not read the file list at " + address + ": " + e);
            }
            return;
        }
        String version = latestName.substring(latestName.lastIndexOf(" v") + 2);
        if (version.equals(plugin.getDescription().getVersion())) {
            result = UpdateResult.NO_UPDATE;
        } else if (type == UpdateType.NO_DOWNLOAD) {
            result = UpdateResult.UPDATE_AVAILABLE;
        } else {
            File target = new File(new File(plugin.getDataFolder().getParentFile(), "update"), pluginFile.getName());
            try (InputStream in = new URL(latest.get("downloadUrl").getAsString()).openStream()) {
                target.getParentFile().mkdirs();
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                result = UpdateResult.SUCCESS;
            } catch (Exception e) {
                result = UpdateResult.FAIL_DOWNLOAD;
            }
        }
        if (announce) {
            plugin.getLogger().info("Update check of " + latestName + ": " + result);
        }
    }

    public UpdateResult getResult() {
        return result;
    }

    public String getLatestName() {
        return latestName;
    }
}
