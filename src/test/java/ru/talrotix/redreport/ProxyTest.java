package ru.talrotix.redreport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.jar.JarFile;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import proxy.StandInProxy;

/** Starts the built jar in the stand-in proxy, as the README does, and types lines into it. */
abstract class ProxyTest {
    static final ConfigurationProvider YAML = ConfigurationProvider.getProvider(YamlConfiguration.class);
    /**
     * Static and so shared by all tests of a class; each subclass's start replaces them.
     */
    static File plugins;
    static StandInProxy proxy;

    static void start(boolean mysql) throws Exception {
        plugins = Files.createTempDirectory("plugins").toFile();
        // target/RedReport.jar must be built before the tests run.
        Path jar = Files.copy(Path.of("target/RedReport.jar"), plugins.toPath().resolve("RedReport.jar"));
        if (mysql) {
            Configuration config;
            try (JarFile file = new JarFile(jar.toFile())) {
                config = YAML.load(file.getInputStream(file.getJarEntry("config.yml")));
            }
            config.set("MySQL.enabled", true);
            config.set("MySQL.username", "redreport");
            config.set("MySQL.password", "redreport");
            // Written before the proxy starts, so the plug-in finds config.yml present and does
            // not copy its default over it.
            new File(plugins, "RedReport").mkdirs();
            YAML.save(config, new File(plugins, "RedReport/config.yml"));
        }
        proxy = new StandInProxy(plugins, "lobby", "survival");
        proxy.start();
    }

    /** What the lines showed, as "name: text". */
    static List<String> run(String... lines) throws Exception {
        List<String> shown = new ArrayList<>();
        for (String line : lines) {
            shown.addAll(proxy.handle(line));
        }
        return shown;
    }

    static Configuration config() throws IOException {
        return YAML.load(new File(plugins, "RedReport/config.yml"));
    }

    /** A config message as a player reads it, placeholders given as pairs. */
    static String msg(String key, String... placeholders) throws IOException {
        return shown(config().getString(key), placeholders);
    }

    static String shown(String text, String... placeholders) {
        // Placeholders come in pairs, each replaced in order; an odd count throws
        // ArrayIndexOutOfBoundsException. For example, shown("&aHi %player%", "%player%", "Ted")
        // gives "Hi Ted".
        for (int i = 0; i < placeholders.length; i += 2) {
            text = text.replace(placeholders[i], placeholders[i + 1]);
        }
        return ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', text));
    }

    /** A stored history entry as Storege_Format writes it today; the reason ends in a space. */
    static String entry(String reporter, String reported, String reason) throws IOException {
        // Dated today, so the stored entry must have been written on the same day.
        String date = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        return config().getString("Storege_Format").replace("%player%", reporter).replace("%player2%", reported).replace("%reason%", reason + " ").replace("%date%", date);
    }
}
