/*
 * Turns a chat message and its translation into the final coloured chat line, using either the
 * single configured format or a per-group format chosen through PlaceholderAPI. Both
 * formatChatMessage overloads follow the same order: fill {PLAYER} and {WORLD}, resolve external
 * placeholders where available, convert hex colours with translateHexColorCodes, convert '&'
 * codes, and only then insert the message and translation. The name-only overload skips the group
 * lookup and PlaceholderAPI. Errors never propagate; each method falls back to a fixed prefix plus
 * the translated text.
 */
package org.zenlatec.hichibo.FormatChat;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.ChatColor;

import org.zenlatec.hichibo.AutoTranslate;
import org.zenlatec.hichibo.AutoTranslateLogger;
import org.zenlatec.hichibo.CreateFiles;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class ChatConfig {
    private final AutoTranslate plugin;
    private final CreateFiles createFiles;
    private final AutoTranslateLogger logger;
    /**
     * Captured once at construction, so debug logging here keeps the setting it had then.
     */
    private final boolean debugMode;

    /**
     * Matches bare #RRGGBB sequences, e.g. "#ff8800"; these are converted in the first pass.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("#[a-fA-F0-9]{6}");
    /**
     * Matches the &x form: "&x" followed by exactly six pairs of '&' and one hex digit.
     */
    private static final Pattern ALT_HEX_PATTERN = Pattern.compile("&x(&[0-9a-fA-F]){6}");

    public ChatConfig(AutoTranslate plugin, CreateFiles createFiles) {
        this.plugin = plugin;
        this.createFiles = createFiles;
        this.logger = plugin.getPluginLogger();
        this.debugMode = plugin.isDebugMode();

        logger.debug("ChatConfig initialized", debugMode);
    }

    /**
     * Returns a ready-to-send line. A null player or any exception yields a fallback line carrying
     * only the translation, so the caller always has something to send.
     */
    public String formatChatMessage(Player player, String message, String translatedMessage) {
        if (player == null) {
            logger.warning("formatChatMessage called with null player");
            return "§7Unknown: " + translatedMessage;
        }

        try {
            // Check if group-specific formatting is enabled
            boolean useGroupFormat = createFiles.getConfig().getBoolean("chat.use_group_format", false);
            String defaultFormat = createFiles.getConfig().getString("chat.format", "&7{PLAYER}: {TRANSLATION}");

            logger.debug("Formatting chat message - useGroupFormat: " + useGroupFormat +
                    ", defaultFormat: " + defaultFormat, debugMode);

            if (!useGroupFormat) {
                // {PLAYER} and {WORLD} are filled before colour translation, so '&' codes in a
                // display name become colours. {MESSAGE} and {TRANSLATION} are filled last, so
                // codes typed by players stay literal.
                String format = defaultFormat
                        .replace("{PLAYER}", player.getDisplayName())
                        .replace("{WORLD}", player.getWorld().getName());

                // Parse PlaceholderAPI placeholders if enabled
                if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                    format = PlaceholderAPI.setPlaceholders(player, format);
                    logger.debug("Applied PlaceholderAPI replacements", debugMode);
                }

                // Translate hex color codes
                format = translateHexColorCodes(format);

                // Translate Minecraft color codes
                format = ChatColor.translateAlternateColorCodes('&', format);

                // Insert the chat text as plain text
                return format
                        .replace("{MESSAGE}", message)
                        .replace("{TRANSLATION}", translatedMessage);
            }

            // Group-based formatting (only if useGroupFormat is true)
            String group = "default";
            // Without PlaceholderAPI the group stays "default". An unresolved placeholder comes
            // back unchanged, so the literal "%vault_group%" or an empty result also falls back to
            // "default".
            if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                group = PlaceholderAPI.setPlaceholders(player, "%vault_group%");
                if (group.equals("%vault_group%") || group.isEmpty()) {
                    group = "default";
                }
                logger.debug("Player group detected: " + group, debugMode);
            }

            // Get groups config
            ConfigurationSection groupSection = createFiles.getConfig().getConfigurationSection("chat.groups");
            // Keys are read at the top level only, and a key whose value is not a string takes
            // defaultFormat. The map is rebuilt from config on every call. A group missing from
            // chat.groups, e.g. "vip" when only "admin" is configured, also gets defaultFormat.
            Map<String, String> groupFormats = new HashMap<>();
            if (groupSection != null) {
                for (String key : groupSection.getKeys(false)) {
                    groupFormats.put(key, groupSection.getString(key, defaultFormat));
                }
                logger.debug("Loaded " + groupFormats.size() + " group formats from config", debugMode);
            } else {
                logger.debug("No group formats found in config", debugMode);
            }

            // Get format for player's group
            String format = groupFormats.getOrDefault(group, defaultFormat);
            logger.debug("Using format for group '" + group + "': " + format, debugMode);

            // Replace placeholders
            format = format
                    .replace("{PLAYER}", player.getDisplayName())
                    .replace("{WORLD}", player.getWorld().getName());

            // Parse PlaceholderAPI placeholders if enabled
            if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                // Runs after {PLAYER} is filled, so placeholders inside the display name are
                // expanded too.
                format = PlaceholderAPI.setPlaceholders(player, format);
            }

            // Translate hex color codes
            format = translateHexColorCodes(format);

            // Translate Minecraft color codes
            format = ChatColor.translateAlternateColorCodes('&', format);

            // Insert the chat text as plain text
            return format
                    .replace("{MESSAGE}", message)
                    .replace("{TRANSLATION}", translatedMessage);

        } catch (Exception e) {
            logger.severe("Error formatting chat message: " + e.getMessage());
            e.printStackTrace();
            return "§c[Error] §7" + translatedMessage;
        }
    }

    /**
     * Used when only a name is known: there is no group lookup and no PlaceholderAPI, and {WORLD}
     * becomes the literal "world".
     */
    public String formatChatMessage(String playerName, String originalMessage, String translatedMessage) {
        if (playerName == null) {
            logger.warning("formatChatMessage called with null playerName");
            return "§7Unknown: " + translatedMessage;
        }

        try {
            // Soporte para hex colors en el formato principal
            String defaultFormat = createFiles.getConfig().getString("chat.format", "&7{PLAYER}: {TRANSLATION}");
            logger.debug("Formatting chat message with playerName: " + playerName +
                    ", format: " + defaultFormat, debugMode);

            String format = defaultFormat
                    .replace("{PLAYER}", playerName)
                    .replace("{WORLD}", "world"); // Fallback world name

            // Traducir códigos de color hexadecimales
            format = translateHexColorCodes(format);

            // Traducir los colores de Minecraft (&)
            format = ChatColor.translateAlternateColorCodes('&', format);

            // Insertar el texto del chat como texto plano
            return format
                    .replace("{MESSAGE}", originalMessage)
                    .replace("{TRANSLATION}", translatedMessage);
        } catch (Exception e) {
            logger.severe("Error formatting chat message with playerName: " + e.getMessage());
            e.printStackTrace();
            return "§c[Error] §7" + translatedMessage;
        }
    }

    /**
     * Must run before translateAlternateColorCodes, because once '&' becomes '§' the &x pattern
     * can no longer match. Null input returns an empty string, and any exception returns the input
     * untouched.
     */
    private String translateHexColorCodes(String message) {
        if (message == null) {
            return "";
        }

        // Primer paso: buscar patrones #RRGGBB
        Matcher matcher = HEX_PATTERN.matcher(message);
        StringBuffer sb = new StringBuffer();
        int hexCount = 0;

        try {
            while (matcher.find()) {
                String hexColor = matcher.group();
                matcher.appendReplacement(sb, ChatColor.of(hexColor).toString());
                hexCount++;
            }

            matcher.appendTail(sb);

            // Segundo paso: manejar caso especial &x formato
            String processed = sb.toString();
            StringBuffer sbAlt = new StringBuffer();
            Matcher altMatcher = ALT_HEX_PATTERN.matcher(processed);

            // Scans the output of the first pass, so both forms can appear in one format string.
            while (altMatcher.find()) {
                String found = altMatcher.group();
                StringBuilder hexColor = new StringBuilder("#");
                // found has the layout &x&R&R&G&G&B&B (14 chars), so the hex digits sit at odd
                // indexes 3, 5, ..., 13, which is charAt(i + 1) for i = 2, 4, ..., 12. Example:
                // "&x&f&f&8&8&0&0" gives "#ff8800".
                for (int i = 2; i < found.length(); i += 2) {
                    hexColor.append(found.charAt(i + 1));
                }

                altMatcher.appendReplacement(sbAlt, ChatColor.of(hexColor.toString()).toString());
                hexCount++;
            }

            altMatcher.appendTail(sbAlt);

            // hexCount covers matches from both passes.
            if (debugMode) {
                if (hexCount > 0) {
                    logger.debug("Processed " + hexCount + " hex color codes", true);
                }
            }

            return sbAlt.toString();
        } catch (Exception e) {
            logger.severe("Error processing hex colors: " + e.getMessage());
            return message;
        }
    }
}
