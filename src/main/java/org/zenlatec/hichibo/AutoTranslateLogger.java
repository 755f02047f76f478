package org.zenlatec.hichibo;

import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Uses a named JUL logger with its own console handler instead of the Bukkit plugin logger.
 */
public class AutoTranslateLogger {
    private final Logger logger;

    public AutoTranslateLogger() {
        this.logger = Logger.getLogger("AutoTranslateLogger");
        // Without this, the root handlers would print each record a second time, unformatted.
        this.logger.setUseParentHandlers(false); // Évite la duplication des logs
        // The named logger outlives a disable, so the console handler of an earlier enable is removed.
        for (Handler handler : logger.getHandlers()) {
            if (handler instanceof ConsoleHandler) {
                logger.removeHandler(handler);
            }
        }
        ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(Level.ALL);
        consoleHandler.setFormatter(new AutoTranslateFormatter());
        logger.addHandler(consoleHandler);
        // Both the logger and the handler are set to ALL, so filtering is left to the callers,
        // through debug(..., flag).
        logger.setLevel(Level.ALL);
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Picks the emoji and colour by level. Debug output is logged at INFO, so it is recognised by
     * its "[DEBUG]" prefix.
     */
    private static class AutoTranslateFormatter extends Formatter {
        @Override
        public String format(LogRecord record) {
            // Couleurs ANSI
            String aColor = "\u001B[38;2;226;76;174m"; // Rose/Pourpre pour "Auto"
            String tColor = "\u001B[38;2;255;165;0m";  // Orange pour "Translate"
            String reset = "\u001B[0m";
            String emoji;
            String msgColor;

            // Choix de l'emoji et de la couleur message selon le niveau
            if (record.getLevel().intValue() >= Level.SEVERE.intValue()) {
                emoji = "❌";
                msgColor = "\u001B[31m"; // Rouge
            } else if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                emoji = "⚠️";
                msgColor = "\u001B[33m"; // Jaune
            } else {
                // Pour les niveaux INFO et DEBUG
                if (record.getMessage().startsWith("[DEBUG]")) {
                    emoji = "🔍";
                    msgColor = "\u001B[38;2;160;160;160m"; // Gris lumineux
                } else {
                    emoji = "🌐";
                    msgColor = "\u001B[37m"; // Blanc
                }
            }

            return String.format("%s %sAuto%sTranslate %s- %s%s%s%n",
                    emoji,
                    aColor,         // "Auto" en rose/pourpre
                    tColor,         // "Translate" en orange
                    "\u001B[36m",   // " - " en cyan
                    msgColor,       // message selon niveau
                    record.getMessage(),
                    reset);
        }
    }

    // Méthodes d'accès aux niveaux
    public void info(String message) {
        logger.log(Level.INFO, message);
    }

    public void warning(String message) {
        logger.log(Level.WARNING, message);
    }

    public void severe(String message) {
        logger.log(Level.SEVERE, message);
    }

    // Méthode dédiée aux messages de debug
    public void debug(String message, boolean debugMode) {
        // Debug lines go out at INFO level with a prefix the formatter detects; the caller decides
        // whether they are shown.
        if (debugMode) {
            logger.log(Level.INFO, "[DEBUG] " + message);
        }
    }
}
