/*
 * Implements /delreports, which wipes the stored report history of one player name. execute
 * requires exactly one argument and the redreport.admin permission. It prefers the proxy's
 * spelling of the name when that player is online. In MySQL mode it hands off to delReportMySQL,
 * which deletes rows on the proxy scheduler; otherwise it removes the Players.<name> entry of
 * Main.db right away. Players and other senders go through the same steps and differ only in who
 * gets the replies.
 */
package ru.talrotix.redreport.commands;

import com.google.common.collect.ImmutableSet;

import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

import ru.talrotix.redreport.Main;
import ru.talrotix.redreport.mysql.MYSQL;

public class DelReportsHistory extends Command implements TabExecutor
{
    public DelReportsHistory()
    {
        super("delreports");
    }

    /**
     * Suggests online player names for the first argument only; any other argument count gets an
     * empty immutable set. Matching is a case-insensitive prefix test, so "st" offers both "Steve"
     * and "sTorm" in their real case, in an unordered HashSet.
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

    /**
     * Deletes every `Report` row whose Player equals p2 and then tells staff the outcome. The work
     * is scheduled with zero delay, so the check and the DELETE run as a scheduler task instead of
     * in the command call. An exception is only printed, and staff then gets no reply.
     */
    private void delReportMySQL(String p2, CommandSender staff) {
        if (Main.getInstance().MySQL()) {
            Main.getInstance().getProxy().getScheduler().schedule(Main.getInstance(), new Runnable() {
                @Override
                public void run() {
                    try {
                        // A DELETE is issued only when MYSQL.MYSQLContainsPlayer accepts the name;
                        // otherwise the Reports_Empty text is sent instead.
                        if (MYSQL.MYSQLContainsPlayer(p2)) {
                            PreparedStatement delete = Main.connection.prepareStatement("DELETE FROM `Report` WHERE Player=?");
                            delete.setString(1, p2);
                            delete.execute();
                            delete.close();
                            // '&' becomes '§', the Minecraft formatting prefix, and %player% is
                            // filled in, so "&aCleared %player%" for Steve becomes "§aCleared
                            // Steve".
                            staff.sendMessage(new TextComponent(Main.cg.getString("History_Deleted").replace("&", "§").replace("%player%", p2)));
                        } else {
                            staff.sendMessage(new TextComponent(Main.cg.getString("Reports_Empty").replace("&", "§").replace("%player%", p2)));
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0L, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The argument count is tested before the permission, so a player who gives the wrong
        // count sees the usage text even without redreport.admin.
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer)sender;
            if (args.length == 1) {
                ProxiedPlayer player2 = Main.getInstance().getProxy().getPlayer(args[0]);
                if (sender.hasPermission("redreport.admin")) {
                    if (Main.getInstance().MySQL()) {
                        // Passes the online player's proxy spelling when there is one, else the
                        // typed argument; the return skips the file-based branch.
                        this.delReportMySQL(player2 != null ? player2.getName() : args[0], player);
                        return;
                    }
                    if (player2 != null) {
                        // File mode keys entries as Players.<name>, so an online target's exact
                        // name is the key, while an offline name must match the stored key as
                        // typed.
                        if (Main.db.contains("Players." + player2.getName())) {
                            // Setting the key to null drops the whole entry, reports included,
                            // before createFiles() and then saveFile() are called.
                            Main.db.set("Players." + player2.getName(), null);
                            player.sendMessage(new TextComponent(Main.cg.getString("History_Deleted").replace("&", "§").replace("%player%", player2.getName())));
                            Main.instance.createFiles();
                            Main.instance.saveFile();
                        } else {
                            player.sendMessage(new TextComponent(Main.cg.getString("Reports_Empty").replace("&", "§").replace("%player%", args[0])));
                        }
                    } else if (Main.db.contains("Players." + args[0])) {
                        Main.db.set("Players." + args[0], null);
                        player.sendMessage(new TextComponent(Main.cg.getString("History_Deleted").replace("&", "§").replace("%player%", args[0])));
                        Main.instance.createFiles();
                        Main.instance.saveFile();
                    } else {
                        player.sendMessage(new TextComponent(Main.cg.getString("Reports_Empty").replace("&", "§").replace("%player%", args[0])));
                    }
                } else {
                    player.sendMessage(new TextComponent("§f[§cReport§f] §7У вас недостаточно прав"));
                }
            } else {
                player.sendMessage(new TextComponent(Main.cg.getString("DelHistory_Usage").replace("&", "§")));
            }
        } else if (args.length == 1) {
            if (sender.hasPermission("redreport.admin")) {
                ProxiedPlayer player2 = Main.getInstance().getProxy().getPlayer(args[0]);
                if (Main.getInstance().MySQL()) {
                    this.delReportMySQL(player2 != null ? player2.getName() : args[0], sender);
                    return;
                }
                if (player2 != null) {
                    if (Main.db.contains("Players." + player2.getName())) {
                        Main.db.set("Players." + player2.getName(), null);
                        sender.sendMessage(new TextComponent(Main.cg.getString("History_Deleted").replace("&", "§").replace("%player%", player2.getName())));
                        Main.instance.createFiles();
                        Main.instance.saveFile();
                    } else {
                        sender.sendMessage(new TextComponent(Main.cg.getString("Reports_Empty").replace("&", "§").replace("%player%", args[0])));
                    }
                } else if (Main.db.contains("Players." + args[0])) {
                    Main.db.set("Players." + args[0], null);
                    sender.sendMessage(new TextComponent(Main.cg.getString("History_Deleted").replace("&", "§").replace("%player%", args[0])));
                    Main.instance.createFiles();
                    Main.instance.saveFile();
                } else {
                    sender.sendMessage(new TextComponent(Main.cg.getString("Reports_Empty").replace("&", "§").replace("%player%", args[0])));
                }
            } else {
                sender.sendMessage(new TextComponent("§f[§cReport§f] §7У вас недостаточно прав"));
            }
        } else {
            sender.sendMessage(new TextComponent(Main.cg.getString("DelHistory_Usage").replace("&", "§")));
        }
    }
}
