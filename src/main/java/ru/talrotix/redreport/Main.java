/*
 * Starts the plug-in on the proxy: onEnable records the instance, makes sure config.yml and
 * reports.yml exist and loads both into the static cg and db. When MySQL.enabled is true it then
 * opens the database and creates its table, and last it registers the four command handlers. The
 * order matters, because loading reaches the data folder through instance and the MySQL check
 * reads cg. saveFile writes db back to reports.yml, and registerConfig reloads both files in
 * place.
 */
package ru.talrotix.redreport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import ru.talrotix.redreport.commands.DelReportsHistory;
import ru.talrotix.redreport.commands.Goto;
import ru.talrotix.redreport.commands.Report;
import ru.talrotix.redreport.commands.ReportsCheck;
import ru.talrotix.redreport.mysql.MYSQL;

/**
 * The plug-in's start: loads config.yml and the report file, connects to MySQL when it is enabled
 * and registers the four commands.
 */
public class Main extends Plugin {
    /**
     * Must be set before registerConfig, which is static and reaches the data folder through it;
     * while unset, that call throws NullPointerException.
     */
    public static Main instance;
    /**
     * cg and db are replaced by new objects on each registerConfig, so a reference kept from
     * before a reload holds the old values.
     */
    public static Configuration cg;
    public static Configuration db;
    public static Connection connection;

    public static Main getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        createFiles();
        registerConfig();
        if (MySQL()) {
            new MYSQL(cg.getString("MySQL.host"), cg.getString("MySQL.port"), cg.getString("MySQL.username"), cg.getString("MySQL.database"), cg.getString("MySQL.password")).Connect();
            MYSQL.createTable();
        }
        PluginManager pm = getProxy().getPluginManager();
        pm.registerCommand(this, new Report());
        pm.registerCommand(this, new ReportsCheck());
        pm.registerCommand(this, new DelReportsHistory());
        pm.registerCommand(this, new Goto());
    }

    public boolean MySQL() {
        // A missing key reads as false, which skips the database.
        return cg.getBoolean("MySQL.enabled");
    }

    /**
     * Makes the data folder, copies config.yml out of the jar and creates an empty report file,
     * each only when it is missing. Nothing is reloaded.
     */
    public void createFiles() {
        try {
            getDataFolder().mkdirs();
            File config = new File(getDataFolder(), "config.yml");
            // Files.copy will not overwrite, so this check keeps an edited config and avoids
            // FileAlreadyExistsException.
            if (!config.exists()) {
                try (InputStream in = getResourceAsStream("config.yml")) {
                    Files.copy(in, config.toPath());
                }
            }
            // createNewFile returns false without error when the file exists, so stored history
            // survives restarts.
            new File(getDataFolder(), "reports.yml").createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveFile() {
        try {
            // Writes all of db over the file; edits to db not saved before the next registerConfig
            // are lost, because that call loads db afresh.
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(db, new File(getDataFolder(), "reports.yml"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void registerConfig() {
        ConfigurationProvider yaml = ConfigurationProvider.getProvider(YamlConfiguration.class);
        try {
            cg = yaml.load(new File(instance.getDataFolder(), "config.yml"));
            db = yaml.load(new File(instance.getDataFolder(), "reports.yml"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
