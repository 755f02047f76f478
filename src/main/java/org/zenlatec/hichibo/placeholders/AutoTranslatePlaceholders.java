/*
 * Resolves PlaceholderAPI placeholders under the "autotranslate" prefix to a player's language,
 * reading it from DetectLanguage. Online players get their language code or, for
 * "language_display", a readable name; offline players can only get a cached code.
 */
package org.zenlatec.hichibo.placeholders;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.zenlatec.hichibo.AutoTranslate;
import org.zenlatec.hichibo.DetectLanguage;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**%autotranslate_language%**/
public class AutoTranslatePlaceholders extends PlaceholderExpansion {

    private final AutoTranslate plugin;
    private final DetectLanguage detectLanguage;

    public AutoTranslatePlaceholders(AutoTranslate plugin, DetectLanguage detectLanguage) {
        this.plugin = plugin;
        this.detectLanguage = detectLanguage;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "autotranslate";
    }

    @Override
    public @NotNull String getAuthor() {
        return plugin.getDescription().getAuthors().toString();
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps this expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String identifier) {
        // A null player gives an empty string rather than null, so the placeholder resolves to
        // nothing.
        if (player == null) {
            return "";
        }

        Player onlinePlayer = player.getPlayer();
        if (onlinePlayer == null) {
            // Offline players only answer "language", from a cached lookup by UUID, and fall back
            // to "unknown" when nothing is cached; any other identifier yields an empty string.
            if (identifier.equals("language")) {
                String cachedLang = detectLanguage.getOfflinePlayerLanguage(player.getUniqueId());
                return cachedLang != null ? cachedLang : "unknown";
            }
            return "";
        }

        if (identifier.equals("language")) {
            return detectLanguage.getPlayerLanguage(onlinePlayer);
        }

        if (identifier.equals("language_display")) {
            String langCode = detectLanguage.getPlayerLanguage(onlinePlayer);
            return convertLanguageCodeToName(langCode);
        }

        // Null tells PlaceholderAPI the identifier is not handled, so the placeholder text stays
        // as written.
        return null;
    }

    private String convertLanguageCodeToName(String langCode) {
        // Lower-casing lets "EN_US" match "en_us"; unmapped codes such as "ko_kr" are returned
        // unchanged.
        return switch (langCode.toLowerCase()) {
            case "en_us" -> "English (US)";
            case "fr_fr" -> "Français";
            case "es_es" -> "Español";
            case "de_de" -> "Deutsch";
            case "it_it" -> "Italiano";
            case "pt_br" -> "Português (BR)";
            case "ru_ru" -> "Русский";
            case "zh_cn" -> "中文 (简体)";
            case "ja_jp" -> "日本語";
            default -> langCode;
        };
    }
}
