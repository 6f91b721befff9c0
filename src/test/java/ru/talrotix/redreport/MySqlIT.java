/*
 * Runs the report history commands with the MySQL store switched on, against a live database
 * reached over JDBC. The table is dropped before the proxy starts, so the plug-in must create it.
 * The checks then read listings and erasures through the commands, both while players are online
 * and after they quit.
 */
package ru.talrotix.redreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Reports kept in MySQL, against the MariaDB that .ci/run starts. */
class MySqlIT extends ProxyTest {
    static Connection database() throws Exception {
        // start(true) only overrides enabled, username and password, so the jar's default host,
        // port and database must name this same server.
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/redreport", "redreport", "redreport");
    }

    @BeforeAll
    static void startProxy() throws Exception {
        try (Connection connection = database()) {
            connection.createStatement().execute("DROP TABLE IF EXISTS `Report`");
        }
        start(true);
        run("join Alice lobby redreport.use", "join Ann lobby redreport.use", "join Bob lobby", "join Mod survival redreport.admin");
    }

    @Test
    void startCreatesTable() throws Exception {
        try (Connection connection = database()) {
            // next() is true only if a table named Report exists in the redreport catalog.
            assertTrue(connection.getMetaData().getTables("redreport", null, "Report", null).next());
        }
    }

    @Test
    void reportsAreStoredNewestFirstListedAndErased() throws Exception {
        // Alice reports first and Ann second, yet Ann's entry is listed first: the newest entry
        // leads.
        run("Alice /report Bob fly", "Ann /report Bob speed");
        // The first entry stored ends in ", ", which lists as a line holding one space.
        List<String> listing = List.of("Mod: " + msg("GetReports.Header", "%player%", "Bob"), "Mod: " + shown(entry("Ann", "Bob", "speed")),
                "Mod: " + shown(entry("Alice", "Bob", "fly")), "Mod:  ", "Mod: " + msg("GetReports.Footer", "%player%", "Bob"));
        assertEquals(listing, run("Mod /reports Bob"));
        run("quit Bob");
        // The listing is unchanged after Bob quits, so it comes from the table.
        assertEquals(listing, run("Mod /reports Bob"));
        assertEquals(List.of("Mod: " + msg("History_Deleted", "%player%", "Bob")), run("Mod /delreports Bob"));
        assertEquals(List.of("Mod: " + msg("Reports_Empty", "%player%", "Bob")), run("Mod /delreports Bob"));
        assertEquals(List.of("Mod: " + msg("Reports_Empty", "%player%", "Bob")), run("Mod /reports Bob"));
    }

    @Test
    void consoleErasesHistory() throws Exception {
        run("join Cy lobby redreport.use", "join Cal lobby", "Cy /report Cal x");
        assertEquals(List.of("CONSOLE: " + msg("History_Deleted", "%player%", "Cal")), run("console delreports Cal"));
        // A second erase finds nothing and answers Reports_Empty.
        assertEquals(List.of("CONSOLE: " + msg("Reports_Empty", "%player%", "Cal")), run("console delreports Cal"));
    }
}
