package ru.talrotix.redreport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Every command with reports kept in reports.yml. Alice may report, Bob is plain, Mod is staff. */
class FileStoreIT extends ProxyTest {
    @BeforeAll
    static void startProxy() throws Exception {
        start(false);
        // Alice holds only redreport.use, Bob nothing, and Mod redreport.admin on a different
        // server from the rest. Vip carries redreport.exempt, and the refusal test shows he cannot
        // be reported.
        run("join Alice lobby redreport.use", "join Bob lobby", "join Mod survival redreport.admin", "join Vip lobby redreport.exempt");
    }

    static List<String> reportsOf(String player) throws Exception {
        // Reads the file afresh, so it sees only what the plug-in has saved; a player with no key
        // yields an empty list.
        return YAML.load(new File(plugins, "RedReport/reports.yml")).getStringList("Players." + player + ".reports");
    }

    @Test
    void startCopiesConfigAndCreatesReportFile() throws Exception {
        try (JarFile jar = new JarFile(new File(plugins, "RedReport.jar"))) {
            assertArrayEquals(jar.getInputStream(jar.getJarEntry("config.yml")).readAllBytes(), Files.readAllBytes(new File(plugins, "RedReport/config.yml").toPath()));
        }
        assertTrue(new File(plugins, "RedReport/reports.yml").isFile());
    }

    @Test
    void reportAlertsStaffStoresEntryAndStartsCooldown() throws Exception {
        run("join Ann lobby redreport.use", "join Ted lobby");
        List<String> expected = new ArrayList<>();
        expected.add("Ann: " + msg("Player_Reported", "%player%", "Ted"));
        // Only Mod gets the alert lines: Alice, Bob and Vip are online without redreport.admin and
        // see nothing. The reason arrives as "fly hack " with a trailing space.
        for (String line : config().getStringList("Report_Format")) {
            expected.add("Mod: " + shown(line, "%player%", "Ann", "%player2%", "Ted", "%server%", "lobby", "%reason%", "fly hack "));
        }
        // The goto line carries a hover naming the reported player's server and a click that runs
        // /goto lobby.
        expected.add("Mod: " + msg("Goto_Msg") + " [hover: " + msg("Goto_Hover_Msg", "%player%", "Ted", "%server%", "lobby") + "] [click: /goto lobby]");
        expected.add("Mod: " + msg("Report_Format_Footer"));
        assertEquals(expected, run("Ann /report Ted fly hack"));
        assertEquals(List.of(entry("Ann", "Ted", "fly hack")), reportsOf("Ted"));

        String wait = run("Ann /report Ted again").get(0);
        // The cooldown reply may read 60 or 59, as a second can pass between the two reports.
        assertTrue(wait.equals("Ann: " + msg("Cooldown_Wait", "%player%", "Ann", "%time%", "60"))
                || wait.equals("Ann: " + msg("Cooldown_Wait", "%player%", "Ann", "%time%", "59")), wait);
    }

    @Test
    void reportRefusalsStartNoCooldown() throws Exception {
        run("join Rex lobby redreport.use");
        assertEquals(List.of("Rex: " + msg("Usage")), run("Rex /report Bob"));
        assertEquals(List.of("Bob: " + msg("No_Permission")), run("Bob /report Alice x"));
        assertEquals(List.of("Rex: " + msg("Player_Offline")), run("Rex /report Nobody x"));
        assertEquals(List.of("Rex: " + msg("Cant_Report", "%player%", "Vip")), run("Rex /report Vip x"));
        assertEquals(List.of("Rex: " + msg("Cant_Report_Your_Self")), run("Rex /report Rex x"));
        // The console is turned away with a fixed text not taken from config.
        assertEquals(List.of("CONSOLE: [Report] Command only for players"), run("console report Bob x"));
        // A report that succeeds after Rex's four refusals shows that none of them started his
        // cooldown.
        assertEquals("Rex: " + msg("Player_Reported", "%player%", "Bob"), run("Rex /report Bob x").get(0));
    }

    @Test
    void reportsListsHistoryOfOnlineAndOfflinePlayers() throws Exception {
        run("join Una lobby redreport.use", "join Vic lobby", "Una /report Vic spam");
        List<String> listing = List.of("Mod: " + msg("GetReports.Header", "%player%", "Vic"),
                "Mod: " + shown(entry("Una", "Vic", "spam")), "Mod: " + msg("GetReports.Footer", "%player%", "Vic"));
        assertEquals(listing, run("Mod /reports Vic"));
        run("quit Vic");
        // The same listing after Vic quits, under the alias /checkreports, shows the history is
        // read from storage, not from the online player.
        assertEquals(listing, run("Mod /checkreports Vic"));
        assertEquals(List.of("Mod: " + msg("Reports_Empty", "%player%", "Alice")), run("Mod /getreports Alice"));
        // A name never seen gets the same empty reply as a player with no reports.
        assertEquals(List.of("Mod: " + msg("Reports_Empty", "%player%", "Nobody")), run("Mod /reports Nobody"));
        assertEquals(List.of("Mod: " + msg("GetReports.Usage")), run("Mod /reports"));
        // Refusals here use a fixed text rather than a config key.
        assertEquals(List.of("Alice: [Report] У вас недостаточно прав!"), run("Alice /reports Vic"));
    }

    @Test
    void consoleReloadsEditedConfig() throws Exception {
        Path config = new File(plugins, "RedReport/config.yml").toPath();
        // Prefixes the Usage value with "Edited ". Since msg reads the file, the edited text stays
        // the expected one for later tests in this class.
        Files.writeString(config, Files.readString(config).replace("\nUsage: '", "\nUsage: 'Edited "));
        // From the console, /reports with no argument reloads the config, while a player gets the
        // usage message instead.
        assertEquals(List.of("CONSOLE: Конфиг перезагружен!"), run("console reports"));
        assertTrue(msg("Usage").startsWith("Edited "));
        assertEquals(List.of("Alice: " + msg("Usage")), run("Alice /report Bob"));
    }

    @Test
    void delreportsErasesHistory() throws Exception {
        run("join Wes lobby redreport.use", "join Yul lobby redreport.use", "join Xan lobby", "Wes /report Xan spam");
        assertEquals(List.of("Mod: " + msg("History_Deleted", "%player%", "Xan")), run("Mod /delreports Xan"));
        assertEquals(List.of(), reportsOf("Xan"));
        assertEquals(List.of("Mod: " + msg("Reports_Empty", "%player%", "Xan")), run("Mod /reports Xan"));
        // Deleting an empty history answers Reports_Empty rather than History_Deleted.
        assertEquals(List.of("Mod: " + msg("Reports_Empty", "%player%", "Xan")), run("Mod /delreports Xan"));

        run("Yul /report Xan again", "quit Xan");
        // The console can erase the history of an offline player.
        assertEquals(List.of("CONSOLE: " + msg("History_Deleted", "%player%", "Xan")), run("console delreports Xan"));
        assertEquals(List.of(), reportsOf("Xan"));
        assertEquals(List.of("CONSOLE: " + msg("DelHistory_Usage")), run("console delreports"));
        assertEquals(List.of("Mod: " + msg("DelHistory_Usage")), run("Mod /delreports"));
        assertEquals(List.of("Alice: [Report] У вас недостаточно прав"), run("Alice /delreports Xan"));
    }

    @Test
    void gotoMovesPlayerToNamedServer() throws Exception {
        run("join Gil survival redreport.goto");
        assertEquals(List.of("Gil: " + msg("Goto_Connect")), run("Gil /goto lobby"));
        assertEquals(List.of("Gil: " + msg("Goto_Same_Server")), run("Gil /goto lobby"));
        assertEquals(List.of("Gil: [Report] Неверное название сервера."), run("Gil /goto nowhere"));
        assertEquals(List.of("Gil: [Report] Используйте: /goto [сервер]"), run("Gil /goto"));
        assertEquals(List.of("Alice: [Report] У вас недостаточно прав!"), run("Alice /goto lobby"));
        // The console gets no reply at all.
        assertEquals(List.of(), run("console goto lobby"));
    }

    @Test
    void tabCompletesOnlineNamesForFirstArgument() throws Exception {
        run("join Bea lobby");
        // Completion matches online names by prefix regardless of case: bE, BE and be all give
        // Bea, and Bob does not match.
        assertEquals(List.of("Mod: tab [Bea]"), run("tab Mod /report bE"));
        assertEquals(List.of("Mod: tab [Bea]"), run("tab Mod /reports BE"));
        assertEquals(List.of("Mod: tab [Bea]"), run("tab Mod /delreports be"));
        // Past the first argument nothing is offered.
        assertEquals(List.of("Mod: tab []"), run("tab Mod /report Bea x"));
    }
}
