package org.zenlatec.hichibo;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Stores each player's locale under players.<uuid> in language.yml, with an in-memory cache. en_us
 * is the fallback everywhere.
 */
public class DetectLanguage {
    // Cache pour stocker les langues des joueurs en mémoire
    // Chat threads read and fill it too, so it is a concurrent map.
    private final Map<UUID, String> playerLanguages = new ConcurrentHashMap<>();
    private final AutoTranslate plugin;
    private final AutoTranslateLogger logger;
    private boolean debugMode;
    private final File languageFile;
    private FileConfiguration languageConfig;

    public DetectLanguage(AutoTranslate plugin) {
        this.plugin = plugin;
        this.logger = plugin.getPluginLogger();
        this.debugMode = plugin.isDebugMode();

        // Instancier le fichier contenant les langues des joueurs
        this.languageFile = new File(plugin.getDataFolder(), "language.yml");

        // S'il n'existe pas, créer le fichier
        if (!languageFile.exists()) {
            try {
                languageFile.createNewFile();
                logger.info("Creating language.yml file");
            } catch (IOException e) {
                logger.severe("Unable to create language.yml: " + e.getMessage());
                e.printStackTrace();
            }
        }

        this.languageConfig = YamlConfiguration.loadConfiguration(languageFile);

        // Ensures a "players" section exists whether the file was newly created, empty, or written
        // by CreateFiles.
        if (!languageConfig.isConfigurationSection("players")) {
            languageConfig.createSection("players");
            saveLanguageConfig();
        }

        logger.info("Language detection system initialized");
        logger.debug("Language storage file: " + languageFile.getAbsolutePath(), debugMode);
    }

    /**
     * Reloads the language configuration and clears cache
     */
    public void reloadConfig() {
        // Recharge le fichier de langues
        this.languageConfig = YamlConfiguration.loadConfiguration(languageFile);
        logger.info("Language configuration reloaded from file");

        // Met à jour le mode debug
        this.debugMode = plugin.isDebugMode();

        // Réinitialise le cache de langues
        clearCache();

        logger.info("Language detection system reloaded successfully");
    }

    /**
     * Detect the language of a player and save it
     * @param player Player whose language we want to detect
     */
    public void detectAndSavePlayerLanguage(Player player) {
        // Utiliser getLocale() pour détecter la langue du joueur
        String language = player.getLocale();

        if (language != null && !language.isEmpty()) {
            logger.info("Detected language for " + player.getName() + ": " + language);
            logger.debug("Player client locale: " + language, debugMode);
        } else {
            logger.warning("Could not detect language for " + player.getName() + ", using 'en_us'");
            language = "en_us"; // Valeur par défaut
        }

        // Stocker la langue en cache pour un accès plus rapide
        cachePlayerLanguage(player, language);
        // Enregistrer la langue du joueur dans le fichier
        savePlayerLanguage(player, language);
    }

    /**
     * Cache player language in memory
     * @param player Player to cache language for
     * @param language Detected language
     */
    private void cachePlayerLanguage(Player player, String language) {
        playerLanguages.put(player.getUniqueId(), language);
        logger.debug("Cached language for " + player.getName() + ": " + language, debugMode);
    }

    /**
     * Get player language (from cache or file)
     * @param player Player whose language we want
     * @return Language code
     */
    public String getPlayerLanguage(Player player) {
        // D'abord vérifier le cache pour optimiser les performances
        if (playerLanguages.containsKey(player.getUniqueId())) {
            String cachedLanguage = playerLanguages.get(player.getUniqueId());
            logger.debug("Retrieved cached language for " + player.getName() + ": " + cachedLanguage, debugMode);
            return cachedLanguage;
        }

        // Si pas dans le cache, vérifier dans le fichier
        String storedLanguage = languageConfig.getString("players." + player.getUniqueId());
        if (storedLanguage != null && !storedLanguage.isEmpty()) {
            logger.debug("Loaded language from file for " + player.getName() + ": " + storedLanguage, debugMode);
        } else {
            logger.warning("No language found for " + player.getName() + ", using 'en_us'");
            storedLanguage = "en_us";
        }

        // Mettre à jour le cache
        playerLanguages.put(player.getUniqueId(), storedLanguage);
        return storedLanguage;
    }

    /**
     * Save player language to file
     * @param player Player to save language for
     * @param language Language to save
     */
    private void savePlayerLanguage(Player player, String language) {
        languageConfig.set("players." + player.getUniqueId(), language);
        saveLanguageConfig();
        logger.info("Saved language for " + player.getName() + ": " + language);
    }

    /**
     * Save modifications to language file
     */
    private void saveLanguageConfig() {
        try {
            languageConfig.save(languageFile);
            logger.debug("language.yml saved successfully", debugMode);
        } catch (IOException e) {
            logger.severe("Failed to save language.yml: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Retrieve offline player language
     * @param uuid UUID of OfflinePlayer
     * @return Stored language or default
     */
    public String getOfflinePlayerLanguage(UUID uuid) {
        // Reads only the file and bypasses the cache, so a language that is cached but unsaved is
        // not seen here.
        String storedLanguage = languageConfig.getString("players." + uuid);
        if (storedLanguage != null && !storedLanguage.isEmpty()) {
            logger.debug("Retrieved language for offline player " + uuid + ": " + storedLanguage, debugMode);
            return storedLanguage;
        }

        logger.debug("No language found for offline player " + uuid + ", using 'en_us'", debugMode);
        return "en_us"; // Langue par défaut
    }

    /**
     * Clear language cache
     */
    public void clearCache() {
        int cacheSize = playerLanguages.size();
        playerLanguages.clear();
        logger.debug("Language cache cleared (" + cacheSize + " entries removed)", debugMode);
    }
}
