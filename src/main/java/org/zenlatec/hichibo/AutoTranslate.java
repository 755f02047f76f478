package org.zenlatec.hichibo;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;

import org.zenlatec.hichibo.Commands.Reload;
import org.zenlatec.hichibo.IA.GPTSend;
import org.zenlatec.hichibo.IA.SendMSG;
import org.zenlatec.hichibo.placeholders.AutoTranslatePlaceholders;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit entry point. Core components are built only after ProtocolLib's manager becomes
 * available, so every component field stays null until completeInitialization runs.
 */
public class AutoTranslate extends JavaPlugin {
    // Composants principaux du plugin
    private DetectLanguage detectLanguage;
    private GPTSend gptSend;
    private SendMSG sendMSG;
    private CreateFiles createFiles;
    private ProtocolManager protocolManager;
    /**
     * -1 means no repeating task was scheduled; onDisable relies on this sentinel before
     * cancelling.
     */
    private int protocolCheckTaskId = -1;

    // Système de logging personnalisé
    private AutoTranslateLogger logger;
    /**
     * Read once at enable and again in onConfigReloaded. Components copy it in their constructors,
     * so those copies keep the value they saw at construction.
     */
    private boolean debugMode = false;

    @Override
    public void onEnable() {
        // Initialisation du logger
        this.logger = new AutoTranslateLogger();

        // Affichage du message de démarrage
        printStartupMessage();

        // Création du dossier de données si nécessaire
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        logger.info("Starting the plugin...");

        // Sauvegarde et rechargement de la config
        saveDefaultConfig();
        // The reload happens before debug_mode is read, so the flag comes from the file on disk
        // rather than a cached copy.
        reloadConfig();

        // Initialisation du mode debug
        debugMode = getConfig().getBoolean("debug_mode", false);
        if (debugMode) {
            logger.debug("Debug mode is enabled", true);
        }

        // Vérification de la présence de ProtocolLib
        if (getServer().getPluginManager().getPlugin("ProtocolLib") == null) {
            // Disabling here and returning keeps the ProtocolLib polling task from ever being
            // scheduled.
            logger.severe("ProtocolLib is required but not installed!");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Vérification du ProtocolManager et initialisation progressive
        checkAndInitializeProtocolManager();

        // Vérification de la licence
        CheckLicence checkLicence = new CheckLicence(this);
        // The licence check runs right after the polling task is scheduled. With a zero initial
        // delay it may still run before the first attempt, so it must not depend on the components
        // created in completeInitialization.
        checkLicence.checkLicence();
        logger.info("✅ Plugin successfully enabled!");
    }

    /**
     * Each line pairs a fixed-width "Auto" part with a "Translate" part, so editing one fragment
     * misaligns the whole banner.
     */
    private void printStartupMessage() {
        // Couleurs ANSI personnalisées
        String pinkPurple = "\u001B[38;2;226;76;174m";  // rgb(226, 76, 174) rose/pourpre pour "Auto"
        String orange = "\u001B[38;2;255;165;0m";        // rgb(255, 165, 0) orange pour "Translate"
        String gray = "\u001B[38;2;180;180;180m";        // gris pour le sous-titre
        String reset = "\u001B[0m";                      // Réinitialisation couleur

        getLogger().info("\n" +
                // Première ligne du "Auto" et début du "Translate"
                pinkPurple + "    ___         __           " +
                orange + "__                        __      __     " + reset + "\n" +

                // Deuxième ligne du "Auto" et suite "Translate"
                pinkPurple + "   /   | __  __/ /_____     " +
                orange + "/ /__________ _____  _____/ /___ _/ /____ " + reset + "\n" +

                // Troisième ligne du "Auto" et "Translate"
                pinkPurple + "  / /| |/ / / / __/ __ \\   " +
                orange + "/ __/ ___/ __ `/ __ \\/ ___/ / __ `/ __/ _ \\" + reset + "\n" +

                // Quatrième ligne du "Auto" et "Translate"
                pinkPurple + " / ___ / /_/ / /_/ /_/ /  " +
                orange + "/ /_/ /  / /_/ / / / (__  ) / /_/ / /_/  __/" + reset + "\n" +

                // Cinquième ligne du "Auto" et "Translate"
                pinkPurple + "/_/  |_\\__,_/\\__/\\____/   " +
                orange + "\\__/_/   \\__,_/_/ /_/____/_/\\__,_/\\__/\\___/ " + reset + "\n" +

                // Sous-titre centré
                gray + "                                By Kestrel                             " + reset + "\n"
        );

    }

    /**
     * Polls every 20 ticks, which is about one second at 20 TPS, for at most 5 attempts, then
     * disables the plugin. Initialization happens inside the sync task, on the main thread.
     */
    private void checkAndInitializeProtocolManager() {
        // Vérifier si ProtocolManager n'est pas encore disponible
        protocolCheckTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
            private int attempts = 0;
            // With 5 attempts one tick-second apart, the plugin waits about 4 seconds of ticks in
            // total before giving up.
            private final int maxAttempts = 5;

            @Override
            public void run() {
                protocolManager = ProtocolLibrary.getProtocolManager();
                if (protocolManager != null) {
                    logger.info("ProtocolLib detected and initialized!");
                    // The task is cancelled before completeInitialization, so a failure in
                    // initialization cannot make the task run again and register listeners twice.
                    Bukkit.getScheduler().cancelTask(protocolCheckTaskId);
                    completeInitialization();
                } else {
                    attempts++;
                    logger.warning("ProtocolLib is not ready yet, attempt " + attempts + "/" + maxAttempts);
                    if (attempts >= maxAttempts) {
                        logger.severe("Failed to obtain ProtocolManager after " + maxAttempts + " attempts!");
                        Bukkit.getScheduler().cancelTask(protocolCheckTaskId);
                        getServer().getPluginManager().disablePlugin(AutoTranslate.this);
                    }
                }
            }
        }, 0L, 20L); // Vérifie toutes les secondes
    }

    /**
     * The order matters: CreateFiles is built first so config.yml and language.yml exist before
     * DetectLanguage loads language.yml, and SendMSG and Reload both need the instances created
     * above.
     */
    private void completeInitialization() {
        // Initialisation des fichiers de configuration
        this.createFiles = new CreateFiles(this);
        logger.info("Configuration files loaded.");

        // Vérifier et mettre à jour le config si nécessaire
        checkAndUpdateConfig();

        // Initialisation du service de traduction
        this.gptSend = new GPTSend(this);
        logger.info("Translation service initialized.");

        // Initialisation de la détection de langue
        this.detectLanguage = new DetectLanguage(this);
        logger.info("Language detection activated.");

        // Enregistrement des gestionnaires d'événements
        this.sendMSG = new SendMSG(this, detectLanguage, gptSend, createFiles);
        getServer().getPluginManager().registerEvents(sendMSG, this);
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this, detectLanguage), this);
        // getCommand returns null when "autotranslate" is not declared in plugin.yml, which would
        // throw here.
        getCommand("autotranslate").setExecutor(new Reload(this, createFiles, gptSend, sendMSG));
        logger.info("Listeners registered.");

        // Enregistrement des placeholders si PlaceholderAPI est présent
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            logger.info("PlaceholderAPI found, registering placeholders...");
            new AutoTranslatePlaceholders(this, detectLanguage).register();
            logger.info("Placeholders registered successfully!");
        }

        logger.info("✅ Plugin initialization completed!");
    }

    /**
     * Vérifie et met à jour le config.yml si des clés manquent
     */
    private void checkAndUpdateConfig() {
        // Obtenir la config actuelle
        FileConfiguration config = getConfig();
        boolean needsSaving = false;

        // Vérifier les clés potentiellement manquantes
        if (!config.contains("debug_mode")) {
            config.set("debug_mode", false);
            needsSaving = true;
            logger.info("Added missing 'debug_mode' to config");
        }

        if (!config.contains("translation_in_progress_format")) {
            config.set("translation_in_progress_format", "§6§l⌛ §r§eTranslation in progress...");
            needsSaving = true;
            logger.info("Added missing 'translation_in_progress_format' to config");
        }

        if (!config.contains("show_translation_notice")) {
            config.set("show_translation_notice", true);
            needsSaving = true;
            logger.info("Added missing 'show_translation_notice' to config");
        }

        if (!config.contains("translation_notice_format")) {
            config.set("translation_notice_format", "§7[Translated from {lang}]");
            needsSaving = true;
            logger.info("Added missing 'translation_notice_format' to config");
        }

        if (!config.contains("blocked_characters")) {
            config.set("blocked_characters", "[]{}<>|@#$%^*_=`~");
            needsSaving = true;
            logger.info("Added missing 'blocked_characters' to config");
        }

        // Sauvegarder si nécessaire
        if (needsSaving) {
            // saveConfig writes the in-memory JavaPlugin config, overwriting any edits made to the
            // file since reloadConfig.
            saveConfig();
            logger.info("Updated configuration with missing keys");
        }
    }

    @Override
    public void onDisable() {
        logger.info("Saving files before disabling...");
        // createFiles is null when initialization never completed, for example when ProtocolLib
        // was missing or the polling timed out.
        if (createFiles != null) {
            // language.yml is left as DetectLanguage saved it; CreateFiles' copy may be stale.
            createFiles.saveConfig();
        }

        // Annuler la tâche de vérification de ProtocolLib
        if (protocolCheckTaskId != -1) {
            Bukkit.getScheduler().cancelTask(protocolCheckTaskId);
        }

        logger.info("Plugin disabled!");
    }

    // Getters
    public ProtocolManager getProtocolManager() {
        return protocolManager;
    }

    public DetectLanguage getDetectLanguage() {
        return detectLanguage;
    }

    public AutoTranslateLogger getPluginLogger() {
        return logger;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    // Méthode pour mettre à jour le mode debug après le rechargement de la config
    public void onConfigReloaded() {
        // Only DetectLanguage refreshes its debug flag here; other components keep the value they
        // captured.
        this.debugMode = getConfig().getBoolean("debug_mode", false);
        logger.info("Configuration reloaded, debug mode is now " + (debugMode ? "enabled" : "disabled"));

        // Recharger également les configurations des autres composants
        if (detectLanguage != null) {
            try {
                detectLanguage.reloadConfig();
                logger.debug("DetectLanguage configuration reloaded", debugMode);
            } catch (Exception e) {
                logger.warning("Could not reload DetectLanguage configuration: " + e.getMessage());
            }
        }
    }
}
