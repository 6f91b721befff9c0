// Stand-in for the BungeeCord proxy, which no reachable registry serves: it loads plug-ins with the
// API's own PluginManager, keeps players and backend servers in memory and takes typed lines in
// place of Minecraft clients. It does the host's part for RedReport and no more.
package proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.hover.content.Text;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {
    /** Every line shown to a player or the console, "name: text", in the order sent. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final File pluginsFolder;
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Logger logger = Logger.getLogger("Proxy");
    private final PluginManager pluginManager;
    private final CommandSender console = sender(CommandSender.class, "CONSOLE", null, null);
    /**
     * Serves only the four-argument one-shot schedule, on one shared thread, and returns null.
     * BungeeCord's TaskScheduler returns a ScheduledTask and also runs repeating, async and
     * cancellable tasks, which throw here.
     */
    private final TaskScheduler scheduler = answering(TaskScheduler.class, (p, m, a) -> {
        if (!m.getName().equals("schedule") || a.length != 4) {
            throw new UnsupportedOperationException(m.getName());
        }
        executor.schedule((Runnable) a[1], (Long) a[2], (TimeUnit) a[3]);
        return null;
    });

    public StandInProxy(File pluginsFolder, String... serverNames) {
        this.pluginsFolder = pluginsFolder;
        for (String name : serverNames) {
            servers.put(name, answering(ServerInfo.class, (p, m, a) -> m.getName().equals("getName") ? name : unsupported(m.getName())));
        }
        ProxyServer.setInstance(this);
        pluginManager = new PluginManager(this);
    }

    /** Loads and enables every plug-in jar in the plugins folder, as the proxy does at start. */
    public void start() {
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /**
     * Takes one typed line and waits for the tasks it scheduled; answers the lines it showed.
     * "join NAME SERVER [PERMISSION...]", "quit NAME", "tab NAME /PARTIAL LINE", "NAME /COMMAND"
     * (a player types it) and "console COMMAND".
     */
    public List<String> handle(String line) throws Exception {
        int from = lines.size();
        String[] w = line.split(" ", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "join" -> {
                String[] a = rest.split(" ");
                ServerInfo server = Objects.requireNonNull(servers.get(a[1]), "no server " + a[1]);
                players.put(a[0].toLowerCase(), sender(ProxiedPlayer.class, a[0], server, new HashSet<>(Arrays.asList(a).subList(2, a.length))));
            }
            case "quit" -> players.remove(rest.toLowerCase());
            case "tab" -> {
                String[] a = rest.split(" ", 2);
                List<String> results = new ArrayList<>();
                pluginManager.dispatchCommand(senderNamed(a[0]), a[1].replaceFirst("^/", ""), results);
                show(a[0], "tab " + results);
            }
            default -> pluginManager.dispatchCommand(senderNamed(w[0]), rest.replaceFirst("^/", ""));
        }
        executor.schedule(() -> { }, 0, TimeUnit.MILLISECONDS).get(10, TimeUnit.SECONDS);
        synchronized (lines) {
            return new ArrayList<>(lines.subList(from, lines.size()));
        }
    }

    private CommandSender senderNamed(String name) {
        return name.equals("console") ? console : Objects.requireNonNull(getPlayer(name), "no player " + name);
    }

    private void show(String name, String text) {
        lines.add(name + ": " + text);
        System.out.println(name + ": " + text);
    }

    /** The console (no server, every permission) or a player standing on a server. */
    private <T extends CommandSender> T sender(Class<T> type, String name, ServerInfo server, Set<String> perms) {
        ServerInfo[] at = {server};
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return answering(type, (p, m, a) -> switch (m.getName()) {
            case "getName", "toString" -> name;
            case "getUniqueId" -> uuid;
            case "hasPermission" -> perms == null || perms.contains((String) a[0]);
            case "sendMessage", "sendMessages" -> {
                for (Object message : a[0] instanceof Object[] ? (Object[]) a[0] : a) {
                    show(name, message instanceof BaseComponent ? describe((BaseComponent) message) : ChatColor.stripColor((String) message));
                }
                yield null;
            }
            case "getServer" -> answering(Server.class, (s, sm, sa) -> sm.getName().equals("getInfo") ? at[0] : unsupported(sm.getName()));
            // Moves the player at once with no connection made, where BungeeCord opens a
            // connection to the backend server.
            case "connect" -> at[0] = Objects.requireNonNull((ServerInfo) a[0]);
            case "hashCode" -> System.identityHashCode(p);
            case "equals" -> p == a[0];
            default -> unsupported(m.getName());
        });
    }

    /** The text as a player reads it, with the command a click runs and the text a hover shows. */
    private static String describe(BaseComponent component) {
        String text = ChatColor.stripColor(component.toPlainText());
        if (component.getHoverEvent() != null) {
            text += " [hover: " + ChatColor.stripColor(BaseComponent.toPlainText((BaseComponent[]) ((Text) component.getHoverEvent().getContents().get(0)).getValue())) + "]";
        }
        if (component.getClickEvent() != null) {
            text += " [click: " + component.getClickEvent().getValue() + "]";
        }
        return text;
    }

    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private static Object unsupported(String member) {
        throw new UnsupportedOperationException(member);
    }

    /** Arguments: the plugins folder, then the names of the backend servers. Reads lines until input ends. */
    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(new File(args[0]), Arrays.copyOfRange(args, 1, args.length));
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                try {
                    proxy.handle(line);
                } catch (Exception e) {
                    System.out.println("cannot do \"" + line + "\": " + e);
                }
            }
        }
        System.exit(0);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty, while BungeeCord returns the disabled commands from its config.
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        // Answers only isLogCommands, as false; any other setting throws, where BungeeCord's
        // config returns its values.
        return answering(ProxyConfig.class, (p, m, a) -> m.getName().equals("isLogCommands") ? false : unsupported(m.getName()));
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Returns the key unchanged and ignores the arguments, where BungeeCord looks the key up
        // in its messages and formats it.
        return name;
    }

    @Override
    public String getName() {
        // Fixed text, like getVersion below, where BungeeCord gives its own name and version.
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    // Members that nothing calls here.

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        // This and every override below throw UnsupportedOperationException, where BungeeCord
        // finds players by UUID, stops, broadcasts, counts players and so on.
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
