package org.zenlatec.hichibo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Owns config.yml and its own loaded copy of language.yml. DetectLanguage loads a separate copy of
 * language.yml and saves each change at once, so the plugin does not save this copy at stop.
 */
public class CreateFiles {
    private final AutoTranslate plugin;
    private final AutoTranslateLogger logger;
    private final boolean debugMode;
    private File languageFile;
    private File configFile;
    private FileConfiguration languageConfig;
    private FileConfiguration config;
    /** Set when config.yml could not be read (or updated) at start; it is then not overwritten. */
    private boolean configUnreadable;

    public CreateFiles(AutoTranslate plugin) {
        this.plugin = plugin;
        this.logger = plugin.getPluginLogger();
        this.debugMode = plugin.isDebugMode();
        // setup runs in the constructor, so the files exist once the object is built.
        setup();
    }

    /**
     * Setup all required configuration files
     */
    public void setup() {
        // Ensure plugin folder exists
        if (!plugin.getDataFolder().exists()) {
            logger.info("Creating plugin directory");
            plugin.getDataFolder().mkdirs();
        }

        // Charger le fichier config.yml
        configFile = new File(plugin.getDataFolder(), "config.yml");

        if (!configFile.exists()) {
            logger.info("config.yml not found, creating default");
            // When the resource copy fails, copyDefaultConfig falls back to writing built-in
            // defaults.
            copyDefaultConfig();
        } else {
            logger.info("config.yml found, checking for updates");
            // Mettre à jour le config existant
            updateExistingConfig();
        }

        config = YamlConfiguration.loadConfiguration(configFile);

        // Vérification supplémentaire après le chargement
        if (config.getKeys(false).isEmpty() && !configUnreadable) {
            logger.severe("Config appears to be empty after loading!");
            // Force la création et le rechargement
            forceCreateDefaultConfig();
            config = YamlConfiguration.loadConfiguration(configFile);
        }

        // Charger le fichier language.yml
        languageFile = new File(plugin.getDataFolder(), "language.yml");
        if (!languageFile.exists()) {
            logger.info("language.yml not found, creating default");
            createLanguageFileWithDefaults();
        }

        languageConfig = YamlConfiguration.loadConfiguration(languageFile);

        logger.debug("Files setup completed successfully", debugMode);
    }

    /**
     * Copy default config.yml from plugin resources
     */
    private void copyDefaultConfig() {
        // try-with-resources closes the resource stream on every path, including the early return.
        try (InputStream inputStream = plugin.getResource("config.yml")) {
            if (inputStream == null) {
                logger.severe("config.yml is missing in resources!");
                // Créer un config vide avec les valeurs par défaut
                createEmptyConfigWithDefaults();
                return;
            }
            Files.copy(inputStream, configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            logger.info("config.yml copied from resources");
        } catch (IOException e) {
            logger.severe("Unable to copy config.yml: " + e.getMessage());
            e.printStackTrace();
            // Créer un config vide avec les valeurs par défaut
            createEmptyConfigWithDefaults();
        }
    }

    // Force la création du config avec les valeurs par défaut
    private void forceCreateDefaultConfig() {
        logger.info("Forcing creation of config.yml with default values");
        createEmptyConfigWithDefaults();
    }

    // Met à jour un config existant
    private void updateExistingConfig() {
        try {
            // Charger le config existant (load throws on invalid YAML instead of giving an empty config)
            YamlConfiguration existingConfig = new YamlConfiguration();
            existingConfig.load(configFile);

            // Vérifier les clés manquantes
            boolean updated = false;

            if (!existingConfig.contains("debug_mode")) {
                existingConfig.set("debug_mode", false);
                updated = true;
                logger.debug("Added missing debug_mode to config.yml", debugMode);
            }

            if (!existingConfig.contains("translation_in_progress_format")) {
                existingConfig.set("translation_in_progress_format", "§6§l⌛ §r§eTranslation in progress...");
                updated = true;
                logger.debug("Added missing translation_in_progress_format to config.yml", debugMode);
            }

            // This key set differs from checkAndUpdateConfig's, so both passes together determine
            // which keys are added.
            if (!existingConfig.contains("show_license_errors")) {
                existingConfig.set("show_license_errors", true);
                updated = true;
                logger.debug("Added missing show_license_errors to config.yml", debugMode);
            }

            // Sauvegarder si des modifications ont été apportées
            if (updated) {
                existingConfig.save(configFile);
                logger.info("Updated config.yml with missing settings");
            } else {
                logger.debug("No updates needed for config.yml", debugMode);
            }

        } catch (Exception e) {
            configUnreadable = true;
            logger.severe("Error updating config.yml: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // Créer un config vide avec les valeurs par défaut
    private void createEmptyConfigWithDefaults() {
        try {
            // Créer le fichier s'il n'existe pas
            if (!configFile.exists()) {
                configFile.createNewFile();
            }

            // Créer la configuration et la remplir avec les valeurs par défaut
            FileConfiguration defaultConfig = new YamlConfiguration();

            // Configurer tous les paramètres de base
            defaultConfig.set("available_languages", new String[]{
                    "en_us", "fr_fr", "de_de", "es_es", "ru_ru", "zh_cn", "it_it"
            });
            defaultConfig.set("default_language", "en_us");
            defaultConfig.set("show_translation_notice", true);
            defaultConfig.set("translation_notice_format", "§7[Translated from {lang}]");
            defaultConfig.set("translation_in_progress_format", "§6§l⌛ §r§eTranslation in progress...");
            defaultConfig.set("licence", "");
            defaultConfig.set("log_translations", false);
            defaultConfig.set("debug_mode", false);
            defaultConfig.set("show_license_errors", true);
            defaultConfig.set("blocked_characters", "[]{}<>|@#$%^*_=`~");

            // Configuration des chats
            defaultConfig.createSection("chat");
            defaultConfig.set("chat.use_chat_format", true);
            defaultConfig.set("chat.use_group_format", false);
            defaultConfig.set("chat.format", "&x&8&8&8&8&8&8⬟ &x&B&B&B&B&B&B{PLAYER} &7❯ &x&D&D&D&D&D&D{TRANSLATION}");

            // Sauvegarder
            defaultConfig.save(configFile);
            logger.info("Created default config.yml with essential settings");

        } catch (IOException e) {
            logger.severe("Failed to create empty config with defaults: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Create language file with default values
     */
    private void createLanguageFileWithDefaults() {
        try {
            languageFile.createNewFile();
            // FileWriter truncates the file, so this is called only when language.yml did not
            // exist.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(languageFile))) {
                writer.write("# AutoTranslate - Player Language Storage\n");
                // An empty "players:" key; DetectLanguage recreates the section if it does not
                // load as one.
                writer.write("players:\n");
            }
            logger.info("language.yml created successfully");
        } catch (IOException e) {
            logger.severe("Unable to create language.yml: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sauvegarde la configuration principale
     */
    public void saveConfig() {
        // An empty copy comes from a config.yml that could not be read; saving it would wipe the file.
        if (config.getKeys(false).isEmpty()) {
            return;
        }
        try {
            config.save(configFile);
            logger.debug("config.yml saved successfully", debugMode);
        } catch (IOException e) {
            logger.severe("Failed to save config.yml: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Reload all configuration files
     */
    public void reloadConfigs() {
        logger.info("Reloading configuration files...");

        // Recharger le fichier de configuration
        if (configFile.exists()) {
            config = YamlConfiguration.loadConfiguration(configFile);
            logger.info("config.yml reloaded");
        } else {
            logger.warning("config.yml not found! It will not be reloaded");
        }

        // Recharger le fichier de langues
        if (languageFile.exists()) {
            languageConfig = YamlConfiguration.loadConfiguration(languageFile);
            logger.info("language.yml reloaded");
        } else {
            logger.warning("language.yml not found! It will not be reloaded");
        }

        logger.info("Configuration reload completed");
    }

    /**
     * Save modifications to language file
     */
    public void saveLanguageConfig() {
        try {
            languageConfig.save(languageFile);
            logger.debug("language.yml saved successfully", debugMode);
        } catch (IOException e) {
            logger.severe("Failed to save language.yml: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Get main configuration
     * @return Plugin's configuration
     */
    public FileConfiguration getConfig() {
        return config;
    }

    /**
     * Get language configuration
     * @return Language configuration
     */
    public FileConfiguration getLanguageConfig() {
        return languageConfig;
    }
}
