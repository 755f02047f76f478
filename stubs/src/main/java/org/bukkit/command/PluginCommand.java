// Stand-in of Bukkit's PluginCommand: a command declared in a plug-in's plugin.yml.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
    private final JavaPlugin plugin;
    private CommandExecutor executor;

    public PluginCommand(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** False when the plug-in is disabled or set no executor, or the executor returned false. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return plugin.isEnabled() && executor != null && executor.onCommand(sender, this, label, args);
    }

    /** Falls back to the executor when it is also a TabCompleter, as Bukkit does. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (plugin.isEnabled() && executor instanceof TabCompleter completer) {
            return completer.onTabComplete(sender, this, alias, args);
        }
        return List.of();
    }
}
