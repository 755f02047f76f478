/*
 * Checks GPTSend against a loopback HTTP endpoint at the root path that parses each request body
 * as a JSON object, records it, and answers with the status and body the current test put in the
 * volatile fields. The plug-in starts with api_url pointing at that endpoint, and one GPTSend is
 * built on it. Tests cover splitting targets into batches, filtering reply keys, masking a player
 * name, an endpoint that never answers, and error notices shown once until a reload.
 */
package org.zenlatec.hichibo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zenlatec.hichibo.IA.GPTSend;

import standin.ServerPlayer;

/** GPTSend's rules against a small translation endpoint of the test's own. */
class GPTSendTest {
    @TempDir
    File folder;
    /**
     * The handler runs on the HTTP server's threads while the test thread reads the list, hence a
     * copy-on-write list.
     */
    private final List<JsonObject> requests = new CopyOnWriteArrayList<>();
    private volatile int status = 200;
    /**
     * Volatile so that a reply or status changed by the test thread between calls is seen by the
     * handler thread.
     */
    private volatile Function<JsonObject, String> reply;
    private HttpServer api;
    private TestServer test;
    private GPTSend gptSend;

    @BeforeEach
    void start() throws Exception {
        api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        api.createContext("/", exchange -> {
            JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            requests.add(request);
            byte[] body = reply.apply(request).getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so that non-ASCII
            // replies are framed correctly.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        api.start();
        test = new TestServer(folder).set("api_url", "http://127.0.0.1:" + api.getAddress().getPort() + "/").start();
        gptSend = new GPTSend(test.plugin);
    }

    @AfterEach
    void stop() {
        api.stop(0);
    }

    @Test
    void twelveTargetsGoOutAsThreeRequestsAndMerge() throws Exception {
        // Echoes one entry per requested target, worded "to <target>", so each batch's answer can
        // be told apart after the merge.
        reply = request -> {
            JsonObject translations = new JsonObject();
            for (JsonElement target : request.getAsJsonArray("targets")) {
                translations.addProperty(target.getAsString(), "to " + target.getAsString());
            }
            JsonObject answer = new JsonObject();
            answer.add("translations", translations);
            return answer.toString();
        };
        String[] targets = {"en_us", "fr_fr", "de_de", "es_es", "it_it", "ru_ru", "zh_cn", "ja_jp", "pt_br", "nl_nl", "pl_pl", "ko_kr"};

        Map<String, String> translations = gptSend.translateMessageAsync("hi", "en_us", targets).get();

        // Twelve targets go out in order as batches of five, five and two, and the three answers
        // are merged into one map of twelve entries.
        assertEquals(List.of(5, 5, 2), requests.stream().map(request -> request.getAsJsonArray("targets").size()).toList());
        assertEquals(12, translations.size());
        assertEquals("to ko_kr", translations.get("ko_kr"));
    }

    @Test
    void onlyLocaleAndMsgKeysAreKept() {
        // Of the five reply keys, only the lower-case locale form fr_fr and the msg_ key survive;
        // FR_FR, the bare fr and the language name are dropped.
        reply = request -> "{\"translations\":{\"fr_fr\":\"Salut\",\"msg_hint\":\"Astuce\",\"FR_FR\":\"x\",\"fr\":\"y\",\"french\":\"z\"}}";

        assertEquals(Map.of("fr_fr", "Salut", "msg_hint", "Astuce"), gptSend.translateMessage("hi", "en_us", new String[]{"fr_fr"}));
    }

    @Test
    void aPlayerNameComponentIsMaskedBeforeTheMessageIsFlattened() {
        reply = request -> "{\"translations\":{\"fr_fr\":\"{PLAYER} salut\"}}";
        // The first part is the name Steve, with a hover that shows the name, and the second part
        // is hello; neither part contains a space.
        String component = "{\"text\":\"\",\"extra\":[{\"text\":\"Steve\",\"hoverEvent\":{\"action\":\"show_text\",\"value\":\"Steve\"}},{\"text\":\"hello\"}]}";

        gptSend.translateMessage(component, "en_us", new String[]{"fr_fr"});

        // The sent text has the name part replaced by {PLAYER} and joined to hello with a space.
        assertEquals("{PLAYER} hello", requests.get(0).get("text").getAsString());
    }

    @Test
    void aServiceThatNeverAnswersGivesAnEmptyMap() throws Exception {
        // Backlog 1 and no accept: the connection can open but no answer ever comes, so only
        // GPTSend's own timeout can end the future, and the 30-second bound makes the test fail
        // rather than hang.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            test.plugin.getConfig().set("api_url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            // reloadConfig is needed so that GPTSend rereads the api_url just changed in the
            // plug-in's config.
            gptSend.reloadConfig();

            assertTrue(gptSend.translateMessageAsync("hi", "en_us", new String[]{"fr_fr"}).get(30, TimeUnit.SECONDS).isEmpty());
        }
    }

    @Test
    void failuresGiveAnEmptyMapAndPermittedPlayersAreToldOnceUntilTheNextReload() {
        ServerPlayer admin = test.server.join("Admin", "en_us", true, "default");
        ServerPlayer guest = test.server.join("Guest", "en_us", false, "default");
        // First failure: status 500; the second is a 200 whose body has no translations key; both
        // give an empty map.
        status = 500;
        reply = request -> "{\"error\":\"down\"}";
        assertTrue(gptSend.translateMessage("hi", "en_us", new String[]{"fr_fr"}).isEmpty());
        status = 200;
        reply = request -> "{\"result\":\"Salut\"}";
        assertTrue(gptSend.translateMessage("hi", "en_us", new String[]{"fr_fr"}).isEmpty());
        test.tick(2);
        // Admin, joined with true, holds only the first notice, so the second failure's notice is
        // held back; the two ticks deliver notices that appear only after ticking.
        assertEquals(List.of("§c[AutoTranslate] Error: Translation service unavailable. Please try again later."), admin.getMessages());

        gptSend.reloadConfig();
        // After the reload the same failure is reported again, as Admin's second and last line;
        // Guest, joined with false, gets none.
        assertTrue(gptSend.translateMessage("hi", "en_us", new String[]{"fr_fr"}).isEmpty());
        test.tick(2);

        assertEquals("§c[AutoTranslate] Error: No translations received.", admin.getMessages().get(1));
        assertEquals(2, admin.getMessages().size());
        assertTrue(guest.getMessages().isEmpty());
    }
}
