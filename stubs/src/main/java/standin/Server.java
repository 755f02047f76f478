// Stand-in of a Minecraft (Bukkit/Paper) server, not a rebuild of one: it loads plug-ins, lets
// players join, chat and quit, runs plug-in commands, ticks the scheduler and records what every
// player and the console receive. ProtocolLib and PlaceholderAPI are built-in stand-ins.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File pluginsFolder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, PlaceholderExpansion> expansions = new HashMap<>();
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final Sender console;

    /**
     * A server in folder, its plug-ins' data under folder/plugins/<name>. builtIns adds the ProtocolLib
     * and PlaceholderAPI plug-ins (with a "vault" expansion whose "group" is the player's group); out,
     * when not null, prints each message as "[<name>] <text>".
     */
    public Server(File folder, boolean builtIns, PrintStream out) {
        this.pluginsFolder = new File(folder, "plugins");
        this.out = out;
        this.console = new Sender(this, "CONSOLE", true);
        Bukkit.setServer(this);
        if (builtIns) {
            for (String name : List.of("ProtocolLib", "PlaceholderAPI")) {
                JavaPlugin plugin = new JavaPlugin() {
                };
                plugin.init(this, new PluginDescriptionFile(name), new File(pluginsFolder, name));
                pluginManager.enablePlugin(plugin);
            }
            new PlaceholderExpansion() {
                @Override
                public String getIdentifier() {
                    return "vault";
                }

                @Override
                public String getAuthor() {
                    return "standin";
                }

                @Override
                public String getVersion() {
                    return "1.0";
                }

                @Override
                public String onRequest(OfflinePlayer player, String params) {
                    return params.equals("group") && player instanceof ServerPlayer known ? known.getGroup() : null;
                }
            }.register();
        }
    }

    /** Loads the plug-in whose plugin.yml the loader holds, then enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml in " + loader);
            }
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        for (String command : description.getCommands()) {
            commands.put(command.toLowerCase(), new PluginCommand(plugin));
        }
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public void tick() {
        scheduler.tick();
    }

    public Sender getConsole() {
        return console;
    }

    /** The command as the plug-in declared it, or null for another plug-in's. */
    public PluginCommand getCommand(String name, JavaPlugin plugin) {
        PluginCommand command = commands.get(name.toLowerCase());
        return command != null && command.getPlugin() == plugin ? command : null;
    }

    public void registerExpansion(PlaceholderExpansion expansion) {
        expansions.put(expansion.getIdentifier().toLowerCase(), expansion);
    }

    public PlaceholderExpansion getExpansion(String identifier) {
        return expansions.get(identifier.toLowerCase());
    }

    public ServerPlayer join(String name, String locale, boolean op, String group) {
        ServerPlayer player = new ServerPlayer(this, name, locale, op, group, true);
        players.put(name, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        ServerPlayer player = players.get(name);
        if (player != null) {
            player.setOnline(false);
        }
    }

    /** A player seen since the start, online or left, or one this server has never seen (offline). */
    public ServerPlayer getOfflinePlayer(String name) {
        return players.computeIfAbsent(name, unseen -> new ServerPlayer(this, unseen, null, false, "default", false));
    }

    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public List<Player> getOnlinePlayers() {
        return players.values().stream().filter(ServerPlayer::isOnline).map(Player.class::cast).toList();
    }

    /** Fires AsyncPlayerChatEvent to all online players; if no listener cancels it, delivers "<name> message". */
    public void chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message, new HashSet<>(getOnlinePlayers()));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            for (Player recipient : event.getRecipients()) {
                recipient.sendMessage("<" + player.getName() + "> " + message);
            }
        }
    }

    /** Runs /label args for the sender; false (and a line to the sender) when nothing ran it. */
    public boolean dispatch(CommandSender sender, String label, String... args) {
        PluginCommand command = commands.get(label.toLowerCase());
        if (command != null && command.execute(sender, label, args)) {
            return true;
        }
        sender.sendMessage("Unknown or unavailable command: /" + label);
        return false;
    }

    public List<String> tabComplete(CommandSender sender, String label, String... args) {
        PluginCommand command = commands.get(label.toLowerCase());
        return command == null ? List.of() : command.tabComplete(sender, label, args);
    }

    /** Disables the plug-ins, the last loaded first. */
    public void stop() {
        List<JavaPlugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        for (int i = plugins.size() - 1; i >= 0; i--) {
            pluginManager.disablePlugin(plugins.get(i));
        }
    }

    void print(String name, String text) {
        if (out != null) {
            out.println("[" + name + "] " + text);
        }
    }
}
