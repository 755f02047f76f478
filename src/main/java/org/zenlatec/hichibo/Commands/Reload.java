/*
 * Serves the autotranslate command. A sender with the reload permission can reload the main config
 * and the helper configs; any other argument gets an unknown-command notice, and no argument gets
 * a help panel. onCommand routes to executeReload or to the message helpers. Every chat line is
 * built by sendStyledMessage or sendHelpMessage from the shared colour fields, so all output
 * carries the same bracketed prefix style. The console log mirrors each outcome the sender sees.
 */
package org.zenlatec.hichibo.Commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;

import org.zenlatec.hichibo.AutoTranslate;
import org.zenlatec.hichibo.AutoTranslateLogger;
import org.zenlatec.hichibo.CreateFiles;
import org.zenlatec.hichibo.IA.GPTSend;
import org.zenlatec.hichibo.IA.SendMSG;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class Reload implements CommandExecutor, TabCompleter {
    private final AutoTranslate plugin;
    /**
     * These helpers may be null, and executeReload skips any that are.
     */
    private final CreateFiles createFiles;
    private final GPTSend gptSend;
    private final SendMSG sendMSG;
    private final AutoTranslateLogger logger;

    // Colores modernos
    private final ChatColor AUTO_COLOR = ChatColor.of("#e24cae");
    /**
     * AUTO_COLOR and TRANSLATE_COLOR colour the two halves of the name in every prefix and in the
     * help title; the rest mark outcome, emphasis or plain text.
     */
    private final ChatColor TRANSLATE_COLOR = ChatColor.of("#ffa500");
    private final ChatColor SUCCESS_COLOR = ChatColor.of("#52e252");
    private final ChatColor ERROR_COLOR = ChatColor.of("#ff5252");
    private final ChatColor NEUTRAL_COLOR = ChatColor.of("#e6e6e6");
    private final ChatColor HIGHLIGHT_COLOR = ChatColor.of("#ffdd00");

    public Reload(AutoTranslate plugin, CreateFiles createFiles, GPTSend gptSend, SendMSG sendMSG) {
        this.plugin = plugin;
        this.createFiles = createFiles;
        this.gptSend = gptSend;
        this.sendMSG = sendMSG;
        this.logger = plugin.getPluginLogger();
    }

    /**
     * Always returns true, so Bukkit never prints the command's usage text. The permission check
     * comes first, so a sender without it learns nothing about subcommands.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Verificar permisos
        if (!sender.hasPermission("autotranslate.reload")) {
            sendStyledMessage(sender, ERROR_COLOR, "✘", "You don't have permission to execute this command.");
            logger.warning("User " + sender.getName() + " attempted to use reload command without permission");
            return true;
        }

        // Only args[0] matters, compared ignoring case, so "/autotranslate RELOAD extra" still
        // reloads and extra arguments are ignored.
        if (args.length >= 1) {
            if (args[0].equalsIgnoreCase("reload")) {
                executeReload(sender);
                return true;
            } else {
                sendUnknownCommandMessage(sender, args[0]);
                return true;
            }
        }

        sendHelpMessage(sender);
        return true;
    }

    /**
     * The progress message goes out before any work, so the sender sees feedback even if a later
     * step throws.
     */
    private void executeReload(CommandSender sender) {
        sendProgressMessage(sender, "Reloading configuration files...");
        logger.info("Reloading plugin configuration files (requested by " + sender.getName() + ")");

        // The main config is reloaded before the helpers, and onConfigReloaded runs last, so
        // anything it notifies sees fresh values. Any exception aborts the remaining steps,
        // including onConfigReloaded, and is reported to both the sender and the log.
        try {
            // Recargar config.yml principal primero
            plugin.reloadConfig();
            logger.info("Main config.yml reloaded from disk");

            // Recargar archivos secundarios
            if (createFiles != null) {
                createFiles.reloadConfigs();
                logger.debug("Configuration files reloaded via CreateFiles", plugin.isDebugMode());
            }

            if (gptSend != null) {
                gptSend.reloadConfig();
                logger.debug("GPTSend configuration reloaded", plugin.isDebugMode());
            }

            if (sendMSG != null) {
                sendMSG.reloadConfig();
                logger.debug("SendMSG configuration reloaded", plugin.isDebugMode());
            }

            // Notificar a todas las clases sobre el reload
            plugin.onConfigReloaded();

            // Reached only when every step above completed without throwing.
            sendSuccessMessage(sender, "Configuration files have been successfully reloaded!");
            logger.info("Plugin configuration reloaded successfully");

        } catch (Exception e) {
            sendErrorMessage(sender, "An error occurred while reloading: " + e.getMessage());
            logger.severe("Error during reload: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void sendHelpMessage(CommandSender sender) {
        // The same separator string frames the top and bottom of the panel.
        String line = NEUTRAL_COLOR
                + "\u2022\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2022";

        sender.sendMessage(line);

        // Built from components so the two name words can carry their own colours inside one line.
        TextComponent title = new TextComponent("   ");
        TextComponent auto = new TextComponent("Auto");
        auto.setColor(AUTO_COLOR);
        TextComponent translate = new TextComponent("Translate");
        translate.setColor(TRANSLATE_COLOR);
        title.addExtra(auto);
        title.addExtra(translate);
        title.addExtra(new TextComponent(" " + NEUTRAL_COLOR + "Commands"));

        sender.spigot().sendMessage(title);
        sender.sendMessage("");

        // The marker and the command text are separate components so each can keep its own colour.
        TextComponent cmd = new TextComponent(" ❯ ");
        cmd.setColor(HIGHLIGHT_COLOR);

        TextComponent cmdText = new TextComponent("/autotranslate reload");
        cmdText.setColor(NEUTRAL_COLOR);
        cmd.addExtra(cmdText);

        sender.spigot().sendMessage(cmd);
        sender.sendMessage(NEUTRAL_COLOR + "   Reloads the plugin configuration");
        sender.sendMessage("");

        sender.sendMessage(line);
    }

    private void sendUnknownCommandMessage(CommandSender sender, String command) {
        sendStyledMessage(sender, ERROR_COLOR, "✘", "Unknown command: " + command);
        sender.sendMessage(NEUTRAL_COLOR + "Type " + HIGHLIGHT_COLOR + "/autotranslate" + NEUTRAL_COLOR + " for help");
    }

    /**
     * Composes "[AutoTranslate] <symbol> <message>" as one component tree: the brackets are
     * neutral, the name words use their own colours, and the symbol and message both use the given
     * colour. Every other message helper funnels through here, so a change to the prefix applies
     * to all of them.
     */
    private void sendStyledMessage(CommandSender sender, ChatColor color, String symbol, String message) {
        TextComponent prefix = new TextComponent("[");
        prefix.setColor(NEUTRAL_COLOR);
        TextComponent auto = new TextComponent("Auto");
        auto.setColor(AUTO_COLOR);
        TextComponent translate = new TextComponent("Translate");
        translate.setColor(TRANSLATE_COLOR);
        TextComponent suffix = new TextComponent("] ");
        suffix.setColor(NEUTRAL_COLOR);

        TextComponent symbolComp = new TextComponent(symbol + " ");
        symbolComp.setColor(color);

        TextComponent messageComp = new TextComponent(message);
        messageComp.setColor(color);

        prefix.addExtra(auto);
        prefix.addExtra(translate);
        prefix.addExtra(suffix);
        prefix.addExtra(symbolComp);
        prefix.addExtra(messageComp);

        sender.spigot().sendMessage(prefix);
    }

    /**
     * The three wrappers below differ only in colour and symbol.
     */
    private void sendProgressMessage(CommandSender sender, String message) {
        sendStyledMessage(sender, HIGHLIGHT_COLOR, "⚙", message);
    }

    private void sendSuccessMessage(CommandSender sender, String message) {
        sendStyledMessage(sender, SUCCESS_COLOR, "✓", message);
    }

    private void sendErrorMessage(CommandSender sender, String message) {
        sendStyledMessage(sender, ERROR_COLOR, "✘", message);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Case-insensitive prefix match on the first argument: "RE" yields [reload], "x" yields an
        // empty list, and an empty first argument yields [reload].
        if (args.length == 1) {
            // Sugerir el subcomando "reload"
            List<String> subCommands = Arrays.asList("reload");
            return subCommands.stream()
                    .filter(cmd -> cmd.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // Returned for any argument position other than the first, so the sender gets an empty
        // suggestion list rather than null.
        return new ArrayList<>();
    }
}
