/*
 * Opens a MySQL connection into the shared static Main.connection and runs queries on the Report
 * table through it, so Connect must succeed before createTable or MYSQLContainsPlayer are called.
 */
package ru.talrotix.redreport.mysql;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.talrotix.redreport.Main;

public class MYSQL {
    private String ip;
    private String port;
    private String username;
    private String database;
    private String password;

    public MYSQL(String ip, String port, String username, String database, String password) {
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.database = database;
        this.password = password;
    }

    public synchronized void Connect() {
        try {
            // If getConnection throws, the assignment is skipped and Main.connection keeps its
            // previous value; the error is only logged.
            Main.connection = DriverManager.getConnection("jdbc:mysql://" + ip + ":" + port + "/" + database, username, password);
            Main.getInstance().getLogger().info("§aConnected with MySQL");
        } catch (SQLException e) {
            e.printStackTrace();
            Main.getInstance().getLogger().info("§cError to connect with MySQL!");
        }
    }

    public static synchronized boolean MYSQLContainsPlayer(String player) {
        try {
            PreparedStatement select = Main.connection.prepareStatement("SELECT * FROM `Report` WHERE Player=?;");
            select.setString(1, player);
            ResultSet set = select.executeQuery();
            // next() is true when at least one row matches, so several rows for one player still
            // count as present; any exception falls through to false.
            boolean contains = set.next();
            select.close();
            return contains;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void createTable() {
        try {
            Statement statement = Main.connection.createStatement();
            // IF NOT EXISTS lets repeat calls leave an existing table and its rows untouched; an
            // SQLException is only printed, not rethrown.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS `Report` (Player varchar(16), UUID TEXT, Reports TEXT)");
            statement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
