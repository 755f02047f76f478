// Stand-in of the remote LLM translation service that the plug-in POSTs to: it never accepts a
// licence, and without one it answers only the pre-translated phrases of its small table.
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs a loopback HTTP server whose handler reads the JSON request body, looks up the trimmed text
 * case-insensitively in the table column of the source language, and answers 200 with that row's
 * phrase for each known target code, silently skipping unknown targets; any non-empty licence, or
 * text not in the table, gets 403 with an error message instead.
 */
public class TranslationService implements HttpHandler {
    private static final List<String> LANGUAGES = List.of("en_us", "fr_fr", "de_de", "es_es", "it_it", "ru_ru", "zh_cn");
    private static final String[][] PHRASES = {
            {"Hello", "Bonjour", "Hallo", "Hola", "Ciao", "Привет", "你好"},
            {"Good morning", "Bonjour", "Guten Morgen", "Buenos días", "Buongiorno", "Доброе утро", "早上好"},
            {"How are you?", "Comment ça va ?", "Wie geht's?", "¿Cómo estás?", "Come stai?", "Как дела?", "你好吗？"},
            {"Thank you", "Merci", "Danke", "Gracias", "Grazie", "Спасибо", "谢谢"},
            {"See you later", "À plus tard", "Bis später", "Hasta luego", "A dopo", "До встречи", "回头见"},
            {"Good night", "Bonne nuit", "Gute Nacht", "Buenas noches", "Buona notte", "Спокойной ночи", "晚安"},
    };

    /** Serves POST /api/traduce.php on 127.0.0.1; port 0 takes a free port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/traduce.php", new TranslationService());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Translation service stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/api/traduce.php");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject reply = new JsonObject();
        int status = 403;
        String[] phrase = find(text(request, "source"), text(request, "text").trim());
        if (!text(request, "licence").isEmpty()) {
            reply.addProperty("error", "Invalid licence");
        } else if (phrase == null) {
            reply.addProperty("error", "No licence: real-time translation needs a licence");
        } else {
            status = 200;
            JsonObject translations = new JsonObject();
            for (JsonElement target : request.getAsJsonArray("targets")) {
                int column = LANGUAGES.indexOf(target.getAsString());
                if (column >= 0) {
                    translations.addProperty(target.getAsString(), phrase[column]);
                }
            }
            reply.add("translations", translations);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String text(JsonObject request, String key) {
        return request.has(key) && !request.get(key).isJsonNull() ? request.get(key).getAsString() : "";
    }

    /** The table's row whose phrase in the source language is the text, ignoring case. */
    private static String[] find(String source, String text) {
        int column = LANGUAGES.indexOf(source);
        for (String[] phrase : PHRASES) {
            if (column >= 0 && phrase[column].equalsIgnoreCase(text)) {
                return phrase;
            }
        }
        return null;
    }
}
