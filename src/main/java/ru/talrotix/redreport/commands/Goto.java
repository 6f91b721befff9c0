/*
 * Implements /goto, which moves a player holding redreport.goto to the proxy server named by the
 * single argument, unless the player is already on that server.
 */
package ru.talrotix.redreport.commands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

import ru.talrotix.redreport.Main;

public class Goto extends Command {

    public Goto() {
        super("goto");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Senders that are not players get no reply.
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer) sender;
            if (player.hasPermission("redreport.goto")) {
                if (args.length == 1) {
                    // Any exception from the lookup or the connect call is answered with a fixed
                    // error message.
                    try {
                        ServerInfo server = Main.getInstance().getProxy().getServerInfo(args[0]);
                        // Compares the current and target ServerInfo by reference; only when they
                        // differ is the player connected.
                        if (player.getServer().getInfo() != server) {
                            player.connect(server);
                            player.sendMessage(new TextComponent(Main.cg.getString("Goto_Connect").replace("&", "§")));
                        } else {
                            player.sendMessage(new TextComponent(Main.cg.getString("Goto_Same_Server").replace("&", "§")));
                        }
                    } catch (Exception e) {
                        player.sendMessage(new TextComponent("§f[§cReport§f] §7Неверное название сервера."));
                    }
                } else {
                    player.sendMessage(new TextComponent("§f[§cReport§f] §7Используйте: /goto [сервер]"));
                }
            } else {
                player.sendMessage(new TextComponent("§f[§cReport§f] §7У вас недостаточно прав!"));
            }
        }
    }
}
