/*
 * Takes over player chat: it cancels the normal chat event, shows the sender their own message
 * straight away and sends every other recipient a copy translated into that recipient's language
 * once the async translation finishes. All player messaging is scheduled back onto the server
 * thread, and each stage works on a snapshot of the event's recipients taken while the event was
 * being handled. Messages that contain a configured blocked character skip translation and go to
 * everyone in the original. If translation fails or returns nothing, recipients get the original
 * text, and players with the notify permission also get a notice. pendingTranslations tracks
 * senders whose translations are still in flight.
 */
package org.zenlatec.hichibo.IA;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.zenlatec.hichibo.AutoTranslate;
import org.zenlatec.hichibo.AutoTranslateLogger;
import org.zenlatec.hichibo.CreateFiles;
import org.zenlatec.hichibo.DetectLanguage;
import org.zenlatec.hichibo.FormatChat.ChatConfig;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class SendMSG implements Listener {
    private final AutoTranslate plugin;
    private final AutoTranslateLogger logger;
    private final boolean debugMode;
    private final DetectLanguage detectLanguage;
    private final GPTSend gptSend;
    private final CreateFiles createFiles;
    private final ChatConfig chatConfig;

    /**
     * Built by reloadConfig as one character class; a single occurrence of any listed character
     * makes a message skip translation.
     */
    private Pattern blockedCharactersPattern;
    private boolean showTranslationNotice;
    private String translationNoticeFormat;
    private boolean showLicenseErrors;
    /**
     * Counts a sender's translations from the moment each starts until its future completes or
     * fails; the entry is removed when the count falls to zero. Chat and completion threads both
     * change it, so it is a concurrent map.
     */
    private final Map<UUID, Integer> pendingTranslations = new ConcurrentHashMap<>();

    public SendMSG(AutoTranslate plugin, DetectLanguage detectLanguage, GPTSend gptSend, CreateFiles createFiles) {
        this.plugin = plugin;
        this.logger = plugin.getPluginLogger();
        this.debugMode = plugin.isDebugMode();
        this.detectLanguage = detectLanguage;
        this.gptSend = gptSend;
        this.createFiles = createFiles;
        this.chatConfig = new ChatConfig(plugin, createFiles);

        reloadConfig();
        logger.info("Chat message translation handler initialized");
    }

    public void reloadConfig() {
        FileConfiguration config = plugin.getConfig();
        String blockedCharacters = config.getString("blocked_characters", "[]{}<>|@#$%^&*_=`~");
        // Pattern.quote wraps the configured characters in \Q...\E inside the brackets, so
        // characters such as ] or ^ in the list are matched literally, each one on its own.
        blockedCharactersPattern = Pattern.compile("[" + Pattern.quote(blockedCharacters) + "]");
        showTranslationNotice = config.getBoolean("show_translation_notice", true);
        // The {lang} placeholder is replaced later with the sender's language in upper case, e.g.
        // "es_es" gives "[Translated from ES_ES]".
        translationNoticeFormat = config.getString("translation_notice_format", "§7[Translated from {lang}]");
        showLicenseErrors = config.getBoolean("show_license_errors", true);

        logger.debug("SendMSG configuration reloaded - Blocked characters pattern: [" + blockedCharacters + "]", debugMode);
        logger.debug("Translation notice: " + (showTranslationNotice ? "enabled" : "disabled") +
                ", Format: " + translationNoticeFormat, debugMode);
    }

    /**
     * HIGHEST priority lets other listeners (mute, censor) cancel or edit the event first; a
     * cancelled event is ignored. This handler then cancels it, and from then on every chat line
     * is delivered by this class.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        try {
            // Cancelling stops the server's own broadcast, so every copy of the message below is
            // sent explicitly.
            event.setCancelled(true);

            Player sender = event.getPlayer();
            String originalMessage = event.getMessage();
            String senderLanguage = detectLanguage.getPlayerLanguage(sender);

            logger.debug("Processing chat from " + sender.getName() + " in language " + senderLanguage + ": " + originalMessage, debugMode);

            // A copy of the recipient set is kept because the tasks and callbacks below run after
            // this handler has returned.
            Set<Player> recipients = new HashSet<>(event.getRecipients());
            // The full configured language list is sent as targets, which can include the sender's
            // own language.
            String[] targetLanguages = createFiles.getConfig().getStringList("available_languages").toArray(new String[0]);

            logger.debug("Target languages for translation: " + String.join(", ", targetLanguages), debugMode);

            if (blockedCharactersPattern.matcher(originalMessage).find()) {
                logger.debug("Blocked characters detected in message, skipping translation", debugMode);

                // Blocked-character messages are delivered untranslated, with the original passed
                // as both texts, to every online recipient in the snapshot.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    for (Player recipient : recipients) {
                        if (recipient.isOnline()) {
                            String formattedMessage = chatConfig.formatChatMessage(sender, originalMessage, originalMessage);
                            recipient.sendMessage(formattedMessage);
                        }
                    }
                });
                return;
            }

            // Only the UUID and name are captured for later use, so the callbacks can look the
            // sender up again and still format a message after they log out.
            UUID senderUUID = sender.getUniqueId();
            String senderName = sender.getName();

            pendingTranslations.merge(senderUUID, 1, Integer::sum);
            logger.debug("Added player " + senderName + " to pending translations queue", debugMode);

            // The sender's own copy is sent at once and does not wait for the translation.
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player senderPlayer = Bukkit.getPlayer(senderUUID);
                if (senderPlayer != null && senderPlayer.isOnline()) {
                    String formattedMessage = chatConfig.formatChatMessage(senderPlayer, originalMessage, originalMessage);
                    senderPlayer.sendMessage(formattedMessage);
                }
            });

            logger.debug("Starting async translation for message: " + originalMessage, debugMode);
            CompletableFuture<Map<String, String>> futureTranslations = gptSend.translateMessageAsync(originalMessage, senderLanguage, targetLanguages);
            // The pending count is lowered once per translation, whether it completes or fails.
            futureTranslations.whenComplete((translations, ex) ->
                    pendingTranslations.computeIfPresent(senderUUID, (uuid, count) -> count > 1 ? count - 1 : null));

            // thenAccept runs on whichever thread completes the future, typically the async
            // translation thread, so each branch goes back to the server thread through runTask
            // before touching players.
            futureTranslations.thenAccept(translations -> {
                logger.debug("Translation completed for player " + senderName + ", received " + translations.size() + " translations", debugMode);

                if (translations.isEmpty()) {
                    logger.warning("No translations received for message from " + senderName);

                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // Online players are filtered through the recipient snapshot, so only
                        // those who were recipients and are still online get a copy; the sender is
                        // skipped because they already saw the original.
                        for (Player recipient : Bukkit.getOnlinePlayers()) {
                            if (recipients.contains(recipient) && !recipient.getUniqueId().equals(senderUUID)) {
                                Player senderPlayer = Bukkit.getPlayer(senderUUID);
                                String formattedMessage;
                                if (senderPlayer != null && senderPlayer.isOnline()) {
                                    formattedMessage = chatConfig.formatChatMessage(senderPlayer, originalMessage, originalMessage);
                                } else {
                                    // When the sender has gone offline, the overload that takes a
                                    // name is used with the name captured at chat time.
                                    formattedMessage = chatConfig.formatChatMessage(senderName, originalMessage, originalMessage);
                                }
                                recipient.sendMessage(formattedMessage);

                                // This notice depends on showLicenseErrors and is shown only to
                                // players with the autotranslate.notify permission.
                                if (recipient.hasPermission("autotranslate.notify") && showLicenseErrors) {
                                    recipient.sendMessage(ChatColor.GOLD + "[AutoTranslate] " +
                                            ChatColor.RED + "Aucune traduction disponible. Vérifiez votre licence ou la connexion au service.");
                                }
                            }
                        }
                    });
                    return;
                }

                Bukkit.getScheduler().runTask(plugin, () -> {
                    for (Player recipient : Bukkit.getOnlinePlayers()) {
                        if (recipients.contains(recipient) && !recipient.getUniqueId().equals(senderUUID)) {
                            String recipientLanguage = detectLanguage.getPlayerLanguage(recipient);
                            // Looks up the recipient's language in the result; a missing key sends
                            // the original text, e.g. a "de_de" player with only "es_es" and
                            // "fr_fr" translated gets the original.
                            String translatedMessage = translations.getOrDefault(recipientLanguage, originalMessage);

                            logger.debug("Sending to " + recipient.getName() + " (" + recipientLanguage + "): " +
                                    (translatedMessage.equals(originalMessage) ? "original message" : "translated message"), debugMode);

                            Player senderPlayer = Bukkit.getPlayer(senderUUID);
                            String formattedMessage;
                            if (senderPlayer != null && senderPlayer.isOnline()) {
                                formattedMessage = chatConfig.formatChatMessage(senderPlayer, originalMessage, translatedMessage);
                            } else {
                                formattedMessage = chatConfig.formatChatMessage(senderName, originalMessage, translatedMessage);
                            }

                            recipient.sendMessage(formattedMessage);

                            // The notice needs the recipient's language to differ from the
                            // sender's and a translation into it, so it is not sent with the
                            // fallback original.
                            if (showTranslationNotice && !recipientLanguage.equals(senderLanguage)
                                    && translations.containsKey(recipientLanguage)) {
                                String notice = translationNoticeFormat.replace("{lang}", senderLanguage.toUpperCase());
                                recipient.sendMessage(notice);
                            }
                        }
                    }
                });
            }).exceptionally(ex -> {
                // Runs when the future completes exceptionally.
                logger.severe("Error while translating: " + ex.getMessage());
                ex.printStackTrace();

                // The error is classified by substrings of its message; the match is case
                // sensitive, so "License" or "Unauthorized" are not counted as license errors.
                boolean isLicenseError = ex.getMessage() != null &&
                        (ex.getMessage().contains("license") ||
                                ex.getMessage().contains("licence") ||
                                ex.getMessage().contains("API key") ||
                                ex.getMessage().contains("unauthorized"));

                Bukkit.getScheduler().runTask(plugin, () -> {
                    for (Player recipient : Bukkit.getOnlinePlayers()) {
                        if (recipients.contains(recipient) && !recipient.getUniqueId().equals(senderUUID)) {
                            Player senderPlayer = Bukkit.getPlayer(senderUUID);
                            String formattedMessage;
                            if (senderPlayer != null && senderPlayer.isOnline()) {
                                formattedMessage = chatConfig.formatChatMessage(senderPlayer, originalMessage, originalMessage);
                            } else {
                                formattedMessage = chatConfig.formatChatMessage(senderName, originalMessage, originalMessage);
                            }
                            recipient.sendMessage(formattedMessage);

                            if (recipient.hasPermission("autotranslate.notify")) {
                                // Permitted players see the license notice only while license
                                // errors are enabled, and the generic failure notice only when the
                                // error is not license related; a license error with notices
                                // disabled shows nothing extra.
                                if (isLicenseError && showLicenseErrors) {
                                    recipient.sendMessage(ChatColor.GOLD + "[AutoTranslate] " +
                                            ChatColor.RED + "Service de traduction indisponible : Licence manquante ou invalide. " +
                                            "Veuillez vérifier votre configuration ou visitez translation.example pour obtenir une licence.");
                                } else if (!isLicenseError) {
                                    recipient.sendMessage(ChatColor.GOLD + "[AutoTranslate] " +
                                            ChatColor.RED + "Échec de la traduction. Affichage du message original.");
                                }
                            }
                        }
                    }
                });
                // exceptionally must return a Map, and this null value is never used further.
                return null;
            });

        } catch (Exception e) {
            logger.severe("Critical error in chat processing: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public boolean hasPlayerPendingTranslation(Player player) {
        // Returns false for players with no entry, i.e. when no translation has started for them
        // or all of them have finished.
        return pendingTranslations.containsKey(player.getUniqueId());
    }
}
