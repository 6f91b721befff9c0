/*
 * Implements /reports, which lists a player's stored report entries to a holder of
 * redreport.admin. In MySQL mode getFromMYSQL reads the comma-joined Reports column and sends one
 * line per piece. Otherwise the Players.<name>.reports list of Main.db is printed between the
 * GetReports header and footer. A sender that is not a player instead triggers
 * Main.registerConfig() and gets a fixed confirmation.
 */
package ru.talrotix.redreport.commands;

import com.google.common.collect.ImmutableSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

import ru.talrotix.redreport.Main;
import ru.talrotix.redreport.mysql.MYSQL;

public class ReportsCheck extends Command implements TabExecutor
{
    public ReportsCheck()
    {
        // The empty string is the permission argument, so access is checked inside execute;
        // checkreports and getreports are aliases.
        super("reports", "", "checkreports", "getreports");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer)sender;
            if (player.hasPermission("redreport.admin")) {
                if (args.length == 1) {
                    String name;
                    List<String> reports;
                    ProxiedPlayer player2 = Main.instance.getProxy().getPlayer(args[0]);
                    // In MySQL mode the table is read for online and offline names alike, with the
                    // proxy's spelling of an online name, as DelReportsHistory does.
                    if (Main.getInstance().MySQL()) {
                        this.getFromMYSQL(player2 != null ? player2.getName() : args[0], player);
                    } else if (player2 != null) {
                        name = player2.getName();
                        if (Main.db.contains("Players." + name) || Main.getInstance().MySQL()) {
                            reports = Main.db.getStringList("Players." + name + ".reports");
                            player.sendMessage(new TextComponent(Main.cg.getString("GetReports.Header").replace("&", "§").replace("%player%", name)));
                            for (String s : reports) {
                                player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', s)));
                            }
                            player.sendMessage(new TextComponent(Main.cg.getString("GetReports.Footer").replace("&", "§").replace("%player%", name)));
                        } else {
                            player.sendMessage(new TextComponent(Main.cg.getString("Reports_Empty").replace("&", "§").replace("%player%", name)));
                        }
                    } else {
                        // Offline target in file mode: the typed argument is the key as written,
                        // so its case must match the stored entry.
                        name = args[0];
                        if (Main.db.contains("Players." + name)) {
                            reports = Main.db.getStringList("Players." + name + ".reports");
                            player.sendMessage(new TextComponent(Main.cg.getString("GetReports.Header").replace("&", "§").replace("%player%", name)));
                            for (String s : reports) {
                                player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', s)));
                            }
                            player.sendMessage(new TextComponent(Main.cg.getString("GetReports.Footer").replace("&", "§").replace("%player%", name)));
                        } else {
                            player.sendMessage(new TextComponent(Main.cg.getString("Reports_Empty").replace("&", "§").replace("%player%", name)));
                        }
                    }
                } else {
                    // Any argument count other than one shows GetReports.Usage.
                    player.sendMessage(new TextComponent(Main.cg.getString("GetReports.Usage").replace("&", "§")));
                }
            } else {
                player.sendMessage(new TextComponent("§f[§cReport§f] §7У вас недостаточно прав!"));
            }
        } else {
            // Reached by any non-player sender, whatever the arguments.
            Main.registerConfig();
            sender.sendMessage(new TextComponent("§aКонфиг перезагружен!"));
        }
    }

    /**
     * The existence check runs in the calling thread before scheduling. Only the SELECT and the
     * messages run in the zero-delay task, and any exception there is just printed.
     */
    private void getFromMYSQL(String p2, ProxiedPlayer staff) {
        if (!MYSQL.MYSQLContainsPlayer(p2)) {
            staff.sendMessage(new TextComponent(Main.cg.getString("Reports_Empty").replace("&", "§").replace("%player%", p2)));
            return;
        }
        Main.getInstance().getProxy().getScheduler().schedule(Main.getInstance(), new Runnable() {
            @Override
            public void run() {
                try {
                    PreparedStatement select = Main.connection.prepareStatement("SELECT Reports FROM `Report` WHERE Player=?;");
                    select.setString(1, p2);
                    ResultSet set = select.executeQuery();
                    set.next();
                    String razones = set.getString("Reports");
                    select.close();
                    // Splitting on ',' undoes the joining in Report.setReportWithMySQL: a stored
                    // "B,A, " yields "B", "A" and " ", newest first, each sent as its own line. An
                    // entry that itself contains a comma is shown across several lines.
                    String[] msg = razones.split(",");
                    staff.sendMessage(new TextComponent(Main.cg.getString("GetReports.Header").replace("&", "§").replace("%player%", p2)));
                    for (String m : msg) {
                        // '&' codes are translated here because entries are stored untranslated.
                        staff.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', m)));
                    }
                    staff.sendMessage(new TextComponent(Main.cg.getString("GetReports.Footer").replace("&", "§").replace("%player%", p2)));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0L, TimeUnit.MILLISECONDS);
    }


    /**
     * Offers online names by case-insensitive prefix for the first argument only; other counts get
     * an empty set.
     */
    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] strings)
    {
        if (strings.length != 1)
        {
            return ImmutableSet.of();
        }
        HashSet<String> matches = new HashSet<>();
        if (strings.length == 1)
        {
            String search = strings[0].toLowerCase();
            for (ProxiedPlayer player : Main.instance.getProxy().getPlayers())
            {
                if (player.getName().toLowerCase().startsWith(search))
                {
                    matches.add(player.getName());
                }
            }
            return matches;
        }
        return matches;
    }
}
