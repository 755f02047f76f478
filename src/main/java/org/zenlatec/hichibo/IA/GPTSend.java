/*
 * Translates one chat message into several target languages by POSTing JSON to a remote
 * translation endpoint and returning a map from language or custom key to translated text. The
 * public async entry point splits the targets into groups of five, and each group goes through
 * translateMessage. That method masks player-name components, flattens any chat-component JSON to
 * plain text, sends the request and filters the keys in the reply. Every failure path returns an
 * empty or partial map rather than throwing. The shared errorNotified latch makes sure only the
 * first error after a config reload is broadcast to players; reloadConfig clears it.
 */
package org.zenlatec.hichibo.IA;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.zenlatec.hichibo.AutoTranslate;
import org.zenlatec.hichibo.AutoTranslateLogger;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class GPTSend {
    /**
     * Default endpoint, replaced by the api_url setting; the license key is sent inside the JSON
     * body, not as a header.
     */
    private static final String API_URL = "https://translation.example/api/traduce.php";
    /**
     * One static Gson instance serializes requests and parses both success and error bodies for
     * all instances.
     */
    private static final Gson gson = new Gson();
    /** A request that times out ends like any other failed one: an empty map. */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    private final AutoTranslate plugin;
    private final AutoTranslateLogger logger;
    /**
     * Read once in the constructor, so reloadConfig does not change debug logging for this object.
     */
    private final boolean debugMode;
    private boolean logTranslations;
    private String licenceKey;
    private boolean showLicenseErrors;
    private String apiUrl;

    /**
     * One-shot latch shared by all translation threads: compareAndSet(false, true) lets only the
     * first failing request notify players, and reloadConfig resets it to false.
     */
    private AtomicBoolean errorNotified = new AtomicBoolean(false);

    /**
     * Matches a JSON fragment of the form "text":"Name_1","hoverEvent":{...}; the lazy .*? stops
     * at the first closing brace, so a hover object with nested braces is only partly consumed.
     */
    private static final Pattern PLAYER_NAME_PATTERN = Pattern.compile("\"text\":\"[A-Za-z0-9_]+\",\"hoverEvent\":\\{.*?\\}");

    public GPTSend(AutoTranslate plugin) {
        this.plugin = plugin;
        this.logger = plugin.getPluginLogger();
        this.debugMode = plugin.isDebugMode();

        // Must run before any translation, because the license key, the logging flag and the
        // license-notice flag are only ever set here.
        reloadConfig();

        logger.info("Translation service initialized");
        logger.debug("API URL: " + apiUrl, debugMode);
    }

    public void reloadConfig() {
        FileConfiguration config = plugin.getConfig();
        logTranslations = config.getBoolean("log_translations", false);
        licenceKey = config.getString("licence", "");
        apiUrl = config.getString("api_url", API_URL);
        // Charger l'option de désactivation des notifications de licence
        showLicenseErrors = config.getBoolean("show_license_errors", true);
        // Clearing the latch after a reload lets the next failure be announced again, for example
        // after an administrator fixes the key.
        errorNotified.set(false);
        logger.debug("Translation settings reloaded - Log translations: " + logTranslations, debugMode);
        // Only the key length is logged (e.g. "32 characters") so the key itself never appears in
        // debug output.
        logger.debug("License key length: " + (licenceKey.isEmpty() ? "Empty" : licenceKey.length() + " characters"), debugMode);
        logger.debug("Show license errors: " + showLicenseErrors, debugMode);
    }

    public CompletableFuture<Map<String, String>> translateMessageAsync(String message, String sourceLang, String[] targetLangs) {
        logger.debug("Starting async translation - Source: " + sourceLang + ", Targets: " + Arrays.toString(targetLangs), debugMode);

        // supplyAsync without an executor runs on the common ForkJoinPool, so the blocking HTTP
        // calls stay off the server thread; the future completes with the merged batch results.
        return CompletableFuture.supplyAsync(() -> translateMessageInBatches(message, sourceLang, targetLangs));
    }

    private Map<String, String> translateMessageInBatches(String message, String sourceLang, String[] targetLangs) {
        Map<String, String> allTranslations = new HashMap<>();
        int batchSize = 5;
        boolean successfulBatch = false;

        logger.debug("Translating in batches - Total targets: " + targetLangs.length + ", Batch size: " + batchSize, debugMode);

        // Targets are sliced five at a time, so 12 languages become batches of 5, 5 and 2, each
        // sent as its own request and merged into one map; a later duplicate key overwrites an
        // earlier one.
        for (int i = 0; i < targetLangs.length; i += batchSize) {
            String[] batch = Arrays.copyOfRange(targetLangs, i, Math.min(i + batchSize, targetLangs.length));
            logger.debug("Processing batch " + (i/batchSize + 1) + " with " + batch.length + " languages", debugMode);

            Map<String, String> batchTranslations = translateMessage(message, sourceLang, batch);

            if (!batchTranslations.isEmpty()) {
                successfulBatch = true;
                allTranslations.putAll(batchTranslations);
                logger.debug("Batch successful - Added " + batchTranslations.size() + " translations", debugMode);
            } else if (!successfulBatch && i == 0) {
                logger.warning("First batch failed, aborting remaining batches");
                break;
            }
        }

        logger.debug("Translation completed - Total results: " + allTranslations.size() + " languages", debugMode);
        return allTranslations;
    }

    public Map<String, String> translateMessage(String message, String sourceLang, String[] targetLangs) {
        Map<String, String> translations = new HashMap<>();

        try {
            // Order matters: player-name fragments are masked first, while the component JSON still
            // holds them, then it is flattened to plain text. Plain chat comes back unchanged.
            String cleanedMessage = extractTextFromJson(replacePlayerName(message));
            logger.debug("Cleaned message for translation: " + cleanedMessage, debugMode);

            JsonObject jsonRequest = new JsonObject();
            jsonRequest.addProperty("text", cleanedMessage);
            jsonRequest.addProperty("source", sourceLang);
            // Targets become a JSON array, e.g. ["es_es","fr_fr"], while text, source and licence
            // stay plain string properties.
            jsonRequest.add("targets", gson.toJsonTree(targetLangs));
            jsonRequest.addProperty("licence", licenceKey);

            String jsonInputString = gson.toJson(jsonRequest);
            logger.debug("Preparing API request", debugMode);

            URL url = new URL(apiUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);
            // Without timeouts a service that never answers would hold this thread for ever.
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);

            // The try-with-resources closes the body stream before getResponseCode is called,
            // which is when HttpURLConnection actually completes the exchange.
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = jsonInputString.getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            int responseCode = connection.getResponseCode();
            logger.debug("API responded with code: " + responseCode, debugMode);

            if (responseCode == 403) {
                String errorMessage = getErrorMessage(connection);
                logger.severe("API returned 403 Forbidden: " + errorMessage);

                // A 403 counts as a license problem when the server's error text mentions
                // "licence" or "license" in any case, or when no key is configured at all,
                // whatever the server said.
                boolean isLicenseError = errorMessage.toLowerCase().contains("licence") ||
                        errorMessage.toLowerCase().contains("license") ||
                        licenceKey.isEmpty();

                if (isLicenseError) {
                    logger.severe("No valid license key. Please add your license key in the config.yml");

                    // Seulement notifier les joueurs si l'option est activée
                    if (showLicenseErrors && errorNotified.compareAndSet(false, true)) {
                        notifyPlayers(ChatColor.RED + "[AutoTranslate] Error: No valid license found. Please contact the server administrator.", true);
                    }

                    // An empty map tells the caller that no translation exists, so recipients get
                    // the original message.
                    return translations; // Retourne une map vide pour que le message original soit affiché
                }

                if (errorNotified.compareAndSet(false, true)) {
                    notifyPlayers(ChatColor.RED + "[AutoTranslate] Error: Access forbidden. Please contact the server administrator.", false);
                }
                return translations;
            } else if (responseCode != 200) {
                String errorMessage = getErrorMessage(connection);
                logger.severe("API returned HTTP " + responseCode + ": " + errorMessage);
                if (errorNotified.compareAndSet(false, true)) {
                    notifyPlayers(ChatColor.RED + "[AutoTranslate] Error: Translation service unavailable. Please try again later.", false);
                }
                return translations;
            }

            StringBuilder response = new StringBuilder();
            // Lines are trimmed and joined without separators; JSON does not need whitespace
            // between tokens, but any line break inside a string value is lost.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"))) {
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine.trim());
                }
            }

            logger.debug("Response received, length: " + response.length() + " characters", debugMode);
            JsonObject jsonResponse = gson.fromJson(response.toString(), JsonObject.class);

            // The reply must contain a "translations" object; a missing key, an array or a string
            // here all lead to an empty result.
            if (!jsonResponse.has("translations") || !jsonResponse.get("translations").isJsonObject()) {
                logger.severe("Missing or empty 'translations' key in API response.");
                if (errorNotified.compareAndSet(false, true)) {
                    notifyPlayers(ChatColor.RED + "[AutoTranslate] Error: No translations received.", false);
                }
                return translations;
            }

            JsonObject translationsObject = jsonResponse.getAsJsonObject("translations");
            logger.debug("Received " + translationsObject.size() + " translation entries", debugMode);

            for (Map.Entry<String, JsonElement> entry : translationsObject.entrySet()) {
                String key = entry.getKey();
                // Each value is trimmed and then has one pair of surrounding double quotes
                // removed, e.g. "\"Hola\"" becomes Hola. A value that is not a JSON primitive
                // throws and ends up in the generic catch, which discards the entries gathered so
                // far.
                String translatedMessage = entry.getValue().getAsString().trim();
                translatedMessage = removeQuotes(translatedMessage);

                // Accepts locale keys of two lowercase letters, an underscore and two lowercase
                // letters, such as "es_es"; "es_ES" or "es" fall through to the checks below.
                if (key.matches("^[a-z]{2}_[a-z]{2}$")) {
                    translations.put(key, translatedMessage);
                    if (logTranslations) {
                        logger.info("Translation detected: " + key + " -> " + translatedMessage);
                    } else {
                        logger.debug("Translation: " + key + " -> " + translatedMessage, debugMode);
                    }
                } else if (key.startsWith("msg_")) {
                    translations.put(key, translatedMessage);
                    if (logTranslations) {
                        logger.info("Custom key detected: " + key + " -> " + translatedMessage);
                    } else {
                        logger.debug("Custom key: " + key + " -> " + translatedMessage, debugMode);
                    }
                } else {
                    // Any other key is logged and left out of the map.
                    logger.warning("Unknown key received: " + key);
                }
            }

            // A 200 reply whose keys were all rejected is treated as a failure, but the empty map
            // is still returned normally rather than thrown.
            if (translations.isEmpty()) {
                logger.severe("No valid translations retrieved!");
                if (errorNotified.compareAndSet(false, true)) {
                    notifyPlayers(ChatColor.RED + "[AutoTranslate] Error: No valid translations received.", false);
                }
            }
        } catch (JsonSyntaxException e) {
            logger.severe("JSON parsing issue: " + e.getMessage());
            if (errorNotified.compareAndSet(false, true)) {
                notifyPlayers(ChatColor.RED + "[AutoTranslate] Error: Invalid JSON response.", false);
            }
        } catch (Exception e) {
            logger.severe("Translation error: " + e.getMessage());
            e.printStackTrace();
            if (errorNotified.compareAndSet(false, true)) {
                notifyPlayers(ChatColor.RED + "[AutoTranslate] Error: Unexpected translation error.", false);
            }
        }

        return translations;
    }

    private String removeQuotes(String text) {
        // Strings shorter than two characters come back unchanged. When a matching quote pair is
        // removed, the inner text is not trimmed again, so "\" hi \"" keeps its spaces.
        if (text == null || text.length() < 2) return text;
        if (text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        return text.trim();
    }

    private String getErrorMessage(HttpURLConnection connection) {
        StringBuilder errorResponse = new StringBuilder();
        // The error stream holds the body of a non-2xx reply; read failures are only logged, and
        // the partial text gathered so far is still parsed below.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "utf-8"))) {
            String responseLine;
            while ((responseLine = br.readLine()) != null) {
                errorResponse.append(responseLine.trim());
            }
        } catch (IOException e) {
            logger.severe("Failed to read error response: " + e.getMessage());
        }

        try {
            // Expects a body like {"error":"Invalid licence"} and returns its "error" field; a
            // JSON object without that field gives a generic message.
            JsonObject errorJson = gson.fromJson(errorResponse.toString(), JsonObject.class);
            return errorJson.has("error") ? errorJson.get("error").getAsString() : "Unknown API error.";
        } catch (JsonSyntaxException e) {
            return "Invalid JSON error response.";
        }
    }

    private void notifyPlayers(String message, boolean isLicenseError) {
        // Ne pas notifier les joueurs pour les erreurs de licence si l'option est désactivée
        if (isLicenseError && !showLicenseErrors) {
            logger.debug("License error suppressed: " + message, debugMode);
            return;
        }

        // Player lookups and chat output are handed to the server thread through the scheduler,
        // because this method is called from the async translation thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("autotranslate.notify")) {
                    player.sendMessage(message);
                }
            }
            // The console copy has § colour codes stripped, e.g. "§cError" is logged as "Error".
            logger.warning(message.replaceAll("§[0-9a-fk-or]", ""));
        });
    }

    private String replacePlayerName(String message) {
        // Every matched name component becomes "text":"{PLAYER}","hoverEvent":{}, so player names
        // are not sent for translation; input without such fragments is returned unchanged.
        return PLAYER_NAME_PATTERN.matcher(message).replaceAll("\"text\":\"{PLAYER}\",\"hoverEvent\":{}");
    }

    private String extractTextFromJson(String json) {
        try {
            JsonReader reader = new JsonReader(new StringReader(json));
            // Lenient mode accepts loosely formed JSON such as unquoted keys, so chat components
            // that are not strictly valid JSON can still be read.
            reader.setLenient(true);
            JsonElement element = JsonParser.parseReader(reader);

            // Arrays and primitives are returned exactly as given, not flattened.
            if (!element.isJsonObject()) return json;

            JsonObject jsonObject = element.getAsJsonObject();
            StringBuilder extractedText = new StringBuilder();

            if (jsonObject.has("text") && !jsonObject.get("text").isJsonNull()) {
                extractedText.append(jsonObject.get("text").getAsString());
            }

            // Each "extra" object with a "text" field is appended after a space, so
            // {"text":"Hi","extra":[{"text":"there"}]} yields "Hi there"; other extra elements are
            // skipped.
            if (jsonObject.has("extra") && jsonObject.get("extra").isJsonArray()) {
                JsonArray extraArray = jsonObject.getAsJsonArray("extra");
                for (JsonElement e : extraArray) {
                    if (e.isJsonObject() && e.getAsJsonObject().has("text")) {
                        extractedText.append(" ").append(e.getAsJsonObject().get("text").getAsString());
                    }
                }
            }

            // Trimming removes the leading space left when the top-level text is empty, e.g. ""
            // plus " a" gives "a".
            return extractedText.toString().trim();
        } catch (JsonSyntaxException e) {
            logger.severe("JSON extraction error: " + e.getMessage());
            // On a syntax error the raw input is sent for translation as is.
            return json;
        }
    }
}
