/*
 * Implements /report <player> <reason...>, which flags another online player to staff. execute
 * runs its checks in order: permission, argument count, cooldown, target online, target exempt,
 * self-report. It then builds the reason, notifies every online holder of redreport.admin and
 * stores one formatted entry. Storage is either the MySQL `Report` table, through
 * setReportWithMySQL on the proxy scheduler, or the Players.<name>.reports list in Main.db. The
 * cooldowns map is the only state kept across calls.
 */
package ru.talrotix.redreport.commands;

import com.google.common.collect.ImmutableSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

import ru.talrotix.redreport.Main;
import ru.talrotix.redreport.mysql.MYSQL;

public class Report extends Command implements TabExecutor
{
    /**
     * Maps reporter name to the epoch-millisecond time of their last accepted report; it is held
     * in memory and entries are only ever added or overwritten.
     */
    public HashMap<String, Long> cooldowns = new HashMap<>();
    public Report() {
        super("report");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer)sender;
            if (player.hasPermission("redreport.use")) {
                if (args.length >= 2) {
                    long secondsLeft;
                    ProxiedPlayer player2 = Main.instance.getProxy().getPlayer(args[0]);
                    int cooldown = Main.cg.getInt("Report_Cooldown");
                    // Works in whole seconds, with both times truncated. A last report at
                    // 1,000,000,500 ms and a Report_Cooldown of 60 give 1,000,060. At
                    // 1,000,030,000 ms now, secondsLeft is 30, so the reporter must wait. A name
                    // absent from the map skips the check.
                    if (cooldowns.containsKey(player.getName()) && (secondsLeft = (cooldowns.get(player.getName())/1000)+cooldown - (System.currentTimeMillis() / 1000)) > 0) {
                        player.sendMessage(new TextComponent(Main.cg.getString("Cooldown_Wait").replace("&", "§").replace("%player%", player.getName()).replace("%time%", String.valueOf(secondsLeft))));
                        return;
                    }
                    if (player2 == null) {
                        player.sendMessage(new TextComponent(Main.cg.getString("Player_Offline").replace("&", "§")));
                        return;
                    }
                    if (player2.hasPermission("redreport.exempt")) {
                        player.sendMessage(new TextComponent(Main.cg.getString("Cant_Report").replace("&", "§").replace("%player%", player2.getName())));
                        return;
                    }
                    if (player2.getName() == player.getName()) {
                        player.sendMessage(new TextComponent(Main.cg.getString("Cant_Report_Your_Self").replace("&", "§")));
                        return;
                    }
                    // Joins every argument after the target with a trailing space, so args Steve,
                    // fly, hack give "fly hack ".
                    String mensaje = "";
                    for (int i = 1; i < args.length; ++i) {
                        mensaje = mensaje + args[i] + " ";
                    }
                    String serverdelReportado = player2.getServer().getInfo().getName();
                    player.sendMessage(new TextComponent(Main.cg.getString("Player_Reported").replace("&", "§").replace("%player%", player2.getName())));
                    // Each staff member gets every Report_Format line with the reporter, target,
                    // server and reason filled in. Then comes a clickable line that runs /goto for
                    // the target's server, then the footer.
                    for (ProxiedPlayer staffs : Main.instance.getProxy().getPlayers()) {
                        if (!staffs.hasPermission("redreport.admin")) continue;
                        List<String> msg = Main.cg.getStringList("Report_Format");
                        for (String s : msg) {
                            s = s.replace("%player%", player.getName()).replace("%player2%", player2.getName()).replace("%server%", serverdelReportado).replace("%reason%", mensaje);
                            // translateAlternateColorCodes converts '&' only when a valid code
                            // character follows, unlike the plain replace used elsewhere.
                            staffs.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', s)));
                        }
                        TextComponent gooto = new TextComponent();
                        gooto.setText(Main.cg.getString("Goto_Msg").replace("&", "§"));
                        gooto.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(Main.cg.getString("Goto_Hover_Msg").replace("&", "§").replace("%player%", player2.getName()).replace("%server%", serverdelReportado)).create()));
                        gooto.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/goto " + serverdelReportado));
                        staffs.sendMessage(gooto);
                        staffs.sendMessage(new TextComponent(Main.cg.getString("Report_Format_Footer").replace("&", "§")));
                    }
                    // The entry's date uses the dd/MM/yyyy pattern; '&' codes stay untranslated
                    // here and ReportsCheck translates them when listing.
                    Date now = new Date();
                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                    String entry = Main.cg.getString("Storege_Format").replace("%player%", player.getName()).replace("%player2%", player2.getName()).replace("%reason%", mensaje).replace("%date%", format.format(now));
                    if (Main.getInstance().MySQL()) {
                        this.setReportWithMySQL(player2, entry);
                    } else {
                        // File mode reads the target's current list, appends the entry and writes
                        // the whole list back before createFiles() and saveFile() are called.
                        List<String> reportes = Main.db.getStringList("Players." + player2.getName() + ".reports");
                        reportes.add(entry);
                        Main.db.set("Players." + player2.getName() + ".reports", reportes);
                        Main.instance.createFiles();
                        Main.instance.saveFile();
                    }
                    // Set only after a report goes through, so attempts rejected for cooldown,
                    // offline, exempt or self never restart the cooldown.
                    cooldowns.put(player.getName(), System.currentTimeMillis());
                } else {
                    player.sendMessage(new TextComponent(Main.cg.getString("Usage").replace("&", "§")));
                }
            } else {
                player.sendMessage(new TextComponent(Main.cg.getString("No_Permission").replace("&", "§")));
            }
        } else {
            sender.sendMessage(new TextComponent("§f[§cReport§f] §7Command only for players"));
        }
    }

    /**
     * Adds one entry to the target's `Report` row in a zero-delay scheduled task, newest first. A
     * new name is inserted with entry + ", ", and later entries are prefixed with a comma, so
     * reporting A then B leaves "B,A, ". SQLExceptions are only printed, after the reporter was
     * already told the report succeeded.
     */
    private void setReportWithMySQL(ProxiedPlayer player, String razon) {
        Main.getInstance().getProxy().getScheduler().schedule(Main.getInstance(), new Runnable() {
            @Override
            public void run() {
                try {
                    if (MYSQL.MYSQLContainsPlayer(player.getName())) {
                        PreparedStatement select = Main.connection.prepareStatement("SELECT Reports FROM `Report` WHERE Player=?;");
                        select.setString(1, player.getName());
                        ResultSet set = select.executeQuery();
                        // The existence check above passed, so the cursor is advanced once before
                        // Reports is read.
                        set.next();
                        String razones = set.getString("Reports");
                        PreparedStatement update = Main.connection.prepareStatement("UPDATE `Report` SET Reports=? WHERE Player=?;");
                        update.setString(1, razon + "," + razones);
                        update.setString(2, player.getName());
                        update.executeUpdate();
                        select.close();
                        update.close();
                    } else {
                        // Parameters bind by position: column 1 gets the name, 2 the UUID text, 3
                        // the entry.
                        PreparedStatement insert = Main.connection.prepareStatement("INSERT INTO `Report` values(?,?,?)");
                        insert.setString(3, razon + ", ");
                        insert.setString(2, player.getUniqueId().toString());
                        insert.setString(1, player.getName());
                        insert.execute();
                        insert.close();
                    }
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }, 0L, TimeUnit.MILLISECONDS);
    }

    /**
     * Offers online names by case-insensitive prefix for the first argument only.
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
