/*
 * Starts a fresh StandInServer for each test in a temporary root, loads the plugin from
 * target/classes, and feeds it console lines such as "join", "chat" and plain commands. All server
 * output goes into one byte buffer. printed returns only what was added since the last look, so
 * each assertion sees the effect of its own lines. The files the plugin writes live under
 * plugins/ChatTools in the root. restart keeps that root, so those files carry over from one
 * server to the next.
 */
package me.zenrevio.ct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Drives the plugin as a server runs it: loaded from its built classes by plugin.yml, then typed at. */
class ChatToolsTest {

    /**
     * A new directory for each test, so config.yml, words.yml and users.yml are absent at the
     * first start and the plugin writes its defaults.
     */
    @TempDir
    File root;

    private StandInServer server;
    private ByteArrayOutputStream output;
    /**
     * Character offset into the buffer up to which output has already been returned by printed.
     */
    private int seen;

    @BeforeEach
    void start() throws Exception {
        // Set before the plugin loads so that its update check reads updates.json under the root;
        // only the update test writes that file.
        System.setProperty("updater.url", new File(root, "updates.json").toURI().toString());
        output = new ByteArrayOutputStream();
        seen = 0;
        // Autoflush makes each printed line reach the buffer at once, so printed sees it without
        // waiting.
        server = new StandInServer(root, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.loadPlugin(new File("target/classes"));
    }

    /**
     * The root stays the same, so edited config, words and user files survive; start replaces the
     * buffer and resets seen, so later output comes only from the new server.
     */
    private void restart() throws Exception {
        server.stop();
        start();
    }

    /** Types each console line with a tick after it; returns all printed since the last look. */
    private String type(String... lines) {
        for (String line : lines) {
            server.line(line);
            // The tick after each line lets tasks queued by that line run before the next line,
            // such as console commands run on the next tick.
            server.tick();
        }
        return printed();
    }

    private String printed() {
        String all = output.toString(StandardCharsets.UTF_8);
        // Valid because the buffer only grows between starts. For example, with seen 10 and 25
        // characters in all, the last 15 are returned.
        String fresh = all.substring(seen);
        seen = all.length();
        return fresh;
    }

    private File file(String name) {
        // The plugin's data folder sits under plugins/ChatTools in the server root.
        return new File(root, "plugins/ChatTools/" + name);
    }

    private String read(String name) throws IOException {
        return Files.readString(file(name).toPath());
    }

    private void starOff() throws IOException {
        // The key is added at the end of the current config, and ct reload makes the plugin reread
        // it; the tests rely on this to turn off starring so that blocked lines are cancelled
        // instead.
        Files.writeString(file("config.yml").toPath(), "star-blocked-words: false\n", StandardOpenOption.APPEND);
        type("ct reload");
    }

    private static int count(String text, String part) {
        // Counts non-overlapping occurrences from how much shorter the text gets once they are
        // removed: "ab ab" without "ab" is " ", so (5 - 1) / 2 = 2.
        return (text.length() - text.replace(part, "").length()) / part.length();
    }

    @Test
    void enableWritesConfigAndWordsAndRegistersTheListener() throws Exception {
        // The enable message was printed during loadPlugin in start, so the first printed call
        // still holds it.
        assertTrue(printed().contains("[ChatTools] 2.1 Enabled!"));
        String config = read("config.yml");
        assertTrue(config.contains("version: '2.1'") && config.contains("auto-update: false"), config);
        assertEquals(List.of("word1", "word2", "word3", "etc."), Files.readAllLines(file("words.yml").toPath()));
        // The five stars prove that the chat listener was registered on enable.
        assertTrue(type("join bob", "chat bob word1").contains("<bob> *****"));
    }

    @Test
    void versionAndHelp() {
        assertTrue(type("ct").contains(ChatColor.GREEN + "ChatTools v2.1"));
        assertTrue(type("ct help").contains("/ct notify - Disables and enables notifications for you"));
    }

    @Test
    void reloadTakesEditedConfigAndWordsAndNeedsPermission() throws Exception {
        Files.writeString(file("words.yml").toPath(), "pickle\n");
        type("join bob");
        // Messages sent to a player show in the output as "[name] text".
        assertTrue(type("chat bob /ct reload").contains("[bob] " + ChatColor.RED + "You don't have permission to do this."));
        // The edited file is not read until a reload, so pickle still passes and word1 is still
        // starred.
        assertTrue(type("chat bob pickle word1").contains("<bob> pickle *****"));
        starOff();
        String after = type("chat bob pickle", "chat bob word1");
        // After the reload, pickle is blocked and, with starring off, the whole line is cancelled.
        assertFalse(after.contains("<bob> pickle"), after);
        // word1 passes because the reloaded list holds only pickle.
        assertTrue(after.contains("<bob> word1"), after);
    }

    @Test
    void addwordAndRemovewordChangeTheWordsFileAndTheFilter() throws Exception {
        type("join bob");
        assertTrue(type("ct addword Pickle").contains("Added Word"));
        assertTrue(read("words.yml").contains("Pickle"));
        // Lowercase pickle matches the stored Pickle, and it gets six stars, one per letter.
        assertTrue(type("chat bob pickle").contains("<bob> ******"));
        assertTrue(type("ct removeword Pickle").contains("Removed Word"));
        assertFalse(read("words.yml").contains("Pickle"));
        assertTrue(type("chat bob pickle").contains("<bob> pickle"));
        assertTrue(type("ct addword").contains("Provide a Word"));
    }

    @Test
    void notifyTogglesNotificationsThatSurviveARestart() throws Exception {
        // Words after the name in a join line are permissions given to that player.
        String staff = "join alice ct.blockedwords.notify";
        String notice = "[alice] bob" + ChatColor.GOLD + " used a blocked word: ";
        type(staff, "join bob");
        assertTrue(type("chat alice /ct notify").contains("[alice] " + ChatColor.GREEN + "You now get notifications"));
        // The notification choice is stored in users.yml, which is what lets it survive the
        // restart below.
        assertTrue(read("users.yml").contains("enabled: true"));
        assertTrue(type("chat bob word1").contains(notice));
        restart();
        type(staff, "join bob");
        // After the restart the choice is read back from the file, and commands such as /msg are
        // filtered as well.
        assertTrue(type("chat bob /msg carol word1").contains(notice));
        assertTrue(type("chat alice /ct notify").contains("You no longer get notifications"));
        // Turning notifications off removes the key rather than storing false.
        assertFalse(read("users.yml").contains("enabled"));
        assertFalse(type("chat bob word1").contains(notice));
        assertTrue(type("join carol", "chat carol /ct notify").contains("[carol] " + ChatColor.RED + "You don't have permission"));
        // From the console, notify is refused because there is no player to store the choice for.
        assertTrue(type("ct notify").contains("Only players can use this command."));
    }

    @Test
    void clearChatClearsEveryonesChatAndNeedsPermission() {
        String cleared = type("join alice ct.clearchat", "join bob", "chat alice /cc");
        // 201 blank broadcasts, each of which bob sees as an empty "[bob] " line.
        assertEquals(201, count(cleared, "[bob] \n"));
        assertTrue(cleared.contains("[bob] [ChatTools]" + ChatColor.GREEN + "Chat cleared by alice"));
        assertTrue(type("chat bob /cc").contains("[bob] You can't do this."));
    }

    @Test
    void clearOwnChatClearsOnlyTheCallerAndNeedsPermission() {
        String cleared = type("join alice ct.clearownchat", "join bob", "chat alice /ci");
        assertEquals(201, count(cleared, "[alice] \n"));
        // /ci sends its blank lines only to the caller, so bob gets none.
        assertEquals(0, count(cleared, "[bob] \n"));
        assertTrue(cleared.contains("[alice] [ChatTools]" + ChatColor.GREEN + "You cleared your chat!"));
        assertTrue(type("chat bob /ci").contains("[bob] You can't do this."));
    }

    @Test
    void chatFilterStarsOrCancelsWarnsAndLetsBypassPass() throws Exception {
        type("join bob", "join carol ct.blockedwords.bypass", "join dave ct.*");
        // No tick yet, so the reply and the warning show at once while the console /tell waits for
        // the next tick.
        server.line("chat bob hi word1");
        String said = printed();
        assertTrue(said.contains("<bob> hi *****"));
        assertTrue(said.contains("[bob] " + ChatColor.AQUA + "You have used " + ChatColor.GRAY + "1/3" + ChatColor.AQUA + " warnings"));
        assertFalse(said.contains("issued server command"));
        server.tick();
        assertTrue(printed().contains("CONSOLE issued server command: /tell bob Please mind your language."));
        // Both the bypass permission and ct.* let the word through unchanged.
        String passed = type("chat carol word1", "chat dave word1");
        assertTrue(passed.contains("<carol> word1") && passed.contains("<dave> word1"), passed);
        starOff();
        assertFalse(type("chat bob word1").contains("<bob>"));
    }

    @Test
    void commandFilterCatchesBlockedWordsButNotCtCommands() throws Exception {
        type("join bob");
        String caught = type("chat bob /msg alice word1");
        // The command is starred before the server logs it.
        assertTrue(caught.contains("bob issued server command: /msg alice *****"));
        assertTrue(caught.contains("/tell bob Please mind your language."));
        // Lines that start with /ct skip the filter, so addword can name a blocked word.
        assertFalse(type("chat bob /ct addword word1").contains("used a blocked word"));
        starOff();
        // With starring off, the command is cancelled, so the server never logs it.
        assertFalse(type("chat bob /msg alice word1").contains("bob issued server command"));
    }

    @Test
    void announcementsTakeTurnsOneDelayApart() {
        String prefix = ChatColor.GOLD + "[ChatTools] " + ChatColor.WHITE;
        // The first announcement has no initial delay and runs on this first tick.
        server.tick();
        assertTrue(printed().contains(prefix + "Be nice in chat."));
        // 5 * 60 * 20 = 6000 ticks in all, counting the one above, which is a five-minute delay at
        // 20 ticks per second; the second announcement is due on the tick after these.
        for (int tick = 1; tick < 5 * 60 * 20; tick++) {
            server.tick();
        }
        assertFalse(printed().contains("Type /ct help"));
        server.tick();
        assertTrue(printed().contains(prefix + "Type /ct help for a list of commands."));
    }

    @Test
    void updateCheckReportsOrDownloadsANewerVersion() throws Exception {
        File list = new File(root, "updates.json");
        File download = new File(root, "new.jar");
        Files.writeString(download.toPath(), "2.2");
        String newer = "{\"name\": \"ChatTools v2.2\", \"downloadUrl\": \"" + download.toURI() + "\"}";
        String current = "{\"name\": \"ChatTools v2.1\", \"downloadUrl\": \"" + download.toURI() + "\"}";
        // The two lists differ only in order. Only the one that ends with v2.2 gets a report, so
        // the check goes by the last entry.
        Files.writeString(list.toPath(), "[" + newer + ", " + current + "]");
        restart();
        assertFalse(printed().contains("ChatTools v2"));
        Files.writeString(list.toPath(), "[" + current + ", " + newer + "]");
        restart();
        String checked = printed();
        assertTrue(checked.contains("[ChatTools] New version available! ChatTools v2.2"));
        assertTrue(checked.contains("[ChatTools] Unable to download ChatTools v2.2 because you set auto-update to false"));
        // Turning auto-update on makes the next start download the file instead of only reporting
        // it.
        Files.writeString(file("config.yml").toPath(), read("config.yml").replace("auto-update: false", "auto-update: true"));
        restart();
        assertTrue(printed().contains("[ChatTools] Successfully downloaded ChatTools v2.2"));
        // The downloaded bytes land in plugins/update/classes.
        assertEquals("2.2", Files.readString(new File(root, "plugins/update/classes").toPath()));
    }

    @Test
    void filterStripsPunctuationAndMatchesSuffixesOfWholeWordsOnly() {
        type("join bob");
        String said = type("chat bob Word1s! word2ing? word3:er, wo-rd1es. word1? sword1 word1x");
        // sword1 and word1x pass unchanged. The other five tokens, each a blocked word with
        // punctuation or an ending attached, are starred.
        assertTrue(said.contains("<bob> ****** ********* ******* ******* ****** sword1 word1x"), said);
    }

    @Test
    void warningsCountUpToMaxThenStartOver() {
        type("join bob");
        String warned = type("chat bob word1", "chat bob word1", "chat bob word1", "chat bob word1", "chat bob word1");
        List<String> counts = new ArrayList<>();
        Matcher matcher = Pattern.compile("You have used " + ChatColor.GRAY + "(\\d)/3").matcher(warned);
        while (matcher.find()) {
            counts.add(matcher.group(1));
        }
        // With max-warnings 3, the fourth hit starts the cycle over at 1, and the fifth counts 2.
        assertEquals(List.of("1", "2", "3", "1", "2"), counts);
        assertEquals(1, count(warned, "You have used up all of your warnings"));
        // One step of the warning cycle dispatches this kick as the console.
        assertTrue(warned.contains("CONSOLE issued server command: /kick bob Blocked words"));
    }
}
