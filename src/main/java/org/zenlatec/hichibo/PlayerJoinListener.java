/*
 * Handles a player's join by having DetectLanguage detect and store their language, then reading
 * it back to confirm the store worked. Client details and the configured target languages are
 * logged only in debug mode. A missing or empty stored value is logged as a failure.
 */
package org.zenlatec.hichibo;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {
    private final DetectLanguage detectLanguage;
    private final AutoTranslate plugin;
    private final AutoTranslateLogger logger;
    /**
     * Captured once in the constructor, so this listener keeps the debug setting it had when it
     * was built.
     */
    private final boolean debugMode;

    public PlayerJoinListener(AutoTranslate plugin, DetectLanguage detectLanguage) {
        this.plugin = plugin;
        this.logger = plugin.getPluginLogger();
        this.debugMode = plugin.isDebugMode();
        this.detectLanguage = detectLanguage;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Primero detectamos el idioma
        logger.info("Detecting language for " + player.getName() + "...");
        logger.debug("Player UUID: " + player.getUniqueId(), debugMode);

        if (debugMode) {
            logger.debug("Player client details:", true);
            logger.debug("  - Locale: " + player.getLocale(), true);
            logger.debug("  - Client brand: " + player.getClientBrandName(), true);
        }

        // Must run before the read below, because the success or failure log depends on what this
        // call stored.
        detectLanguage.detectAndSavePlayerLanguage(player);

        // Verificamos que se haya guardado correctamente
        String detectedLanguage = detectLanguage.getPlayerLanguage(player);
        // Null and empty both count as a failed save, so an empty string stored by detection is
        // reported as severe.
        if (detectedLanguage != null && !detectedLanguage.isEmpty()) {
            logger.info("Language saved for " + player.getName() + ": " + detectedLanguage);

            if (debugMode) {
                logger.debug("Player ready for translation services", true);
                logger.debug("Available target languages: " +
                        String.join(", ", plugin.getConfig().getStringList("available_languages")), true);
            }
        } else {
            logger.severe("Failed to save language for " + player.getName());
        }
    }
}
