/*
 * Reads the "licence" string and the debug flag from the plugin once, at construction, and reports
 * the key's status through the plugin logger. checkLicence checks the key locally only, sorting it
 * as empty, shorter than 8 characters, or accepted, and never disables the plugin. In debug mode
 * the key is logged only in masked form.
 */
package org.zenlatec.hichibo;

import org.bukkit.configuration.file.FileConfiguration;

public class CheckLicence {
    private final AutoTranslate plugin;
    private final AutoTranslateLogger logger;
    private final String licenceKey;
    private final boolean debugMode;

    public CheckLicence(AutoTranslate plugin) {
        this.plugin = plugin;
        this.logger = plugin.getPluginLogger();
        this.debugMode = plugin.isDebugMode();
        FileConfiguration config = plugin.getConfig();
        // A missing key falls back to "", so checkLicence treats an absent key and an empty key
        // the same way.
        this.licenceKey = config.getString("licence", "");
    }

    public void checkLicence() {
        if (licenceKey.isEmpty()) {
            logger.warning("No license key found in config.yml!");
            logger.warning("The API will only provide pre-translated messages stored in the database.");
            logger.warning("To unlock real-time translations, please get a license: https://licensing.example");
            // Ne pas bloquer le plugin, juste informer
        } else {
            // Vérification simple du format local du token
            if (licenceKey.length() < 8) {
                // Keys under 8 characters produce warnings only; startup carries on.
                logger.warning("The license key seems too short to be valid!");
                logger.warning("Please check your license key in config.yml");
                logger.warning("If you need a valid license, visit: https://licensing.example");
                if (debugMode) {
                    logger.debug("License key length: " + licenceKey.length() + " characters (expected at least 8)", true);
                }
            } else {
                logger.info("License key found and validated locally");
                logger.info("Full functionality enabled - Automatic translation will be available");

                if (debugMode) {
                    logger.debug("License key: " + maskLicenseKey(licenceKey), true);
                }
            }
        }
    }

    /**
     * Masque une partie de la licence pour les logs de debug
     */
    private String maskLicenseKey(String key) {
        // Keys of 6 or fewer characters are hidden entirely and only their length is shown, e.g.
        // "abcdef" becomes "***(6 chars)".
        if (key == null || key.length() <= 6) {
            return "***" + (key != null ? "(" + key.length() + " chars)" : "");
        }

        // Affiche les premiers et derniers caractères seulement
        int visibleChars = Math.min(3, key.length() / 4);
        // visibleChars is min(3, length / 4), so a 10-character key "ABCDEFGHIJ" keeps 2 at each
        // end and becomes "AB******IJ", and keys of 12 or more characters keep 3 at each end.
        StringBuilder masked = new StringBuilder();

        masked.append(key.substring(0, visibleChars));

        // Remplace les caractères du milieu par des astérisques
        for (int i = 0; i < key.length() - (visibleChars * 2); i++) {
            masked.append('*');
        }

        masked.append(key.substring(key.length() - visibleChars));
        return masked.toString();
    }

    // Méthode pour vérifier si une licence semble valide (format basique)
    public boolean hasValidLicenceFormat() {
        // Uses the same 8-character threshold as checkLicence and does not depend on whether
        // checkLicence has run.
        return licenceKey != null && licenceKey.length() >= 8;
    }


    public String getLicenceKey() {
        return licenceKey;
    }
}
