/*
 * Runs chat through the loaded plug-in against a loopback HTTP service that counts its requests
 * and hands each one to TranslationService. Before each test the service starts on a free port,
 * and config.yml gets that address and a chat format. Each test may set more keys, then starts the
 * server, joins players with a locale, a flag and a group, chats, ticks, and compares each
 * player's lines and the request count.
 */
package org.zenlatec.hichibo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ServerPlayer;
import standin.TranslationService;

/** Chat through the plug-in and the translation service stand-in. */
class ChatTest {
    @TempDir
    File folder;
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer service;
    private TestServer test;

    @BeforeEach
    void startTheService() throws Exception {
        TranslationService translations = new TranslationService();
        // Port 0 lets the system pick a free port, which is read back below for api_url; binding
        // to loopback keeps the service local to the test machine.
        service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        service.createContext("/api/traduce.php", exchange -> {
            // Counted before handling, so a test can assert that no request was made at all.
            requests.incrementAndGet();
            translations.handle(exchange);
        });
        service.start();
        test = new TestServer(folder)
                .set("api_url", "http://127.0.0.1:" + service.getAddress().getPort() + "/api/traduce.php")
                .set("chat.format", "&7{PLAYER}: {TRANSLATION}");
    }

    @AfterEach
    void stopTheService() {
        service.stop(0);
    }

    @Test
    void eachPlayerReadsTheChatInTheirLanguage() throws Exception {
        // start comes after every set, because set writes config.yml before the plug-in loads it.
        test.start();
        ServerPlayer alice = test.server.join("Alice", "en_us", false, "default");
        ServerPlayer bob = test.server.join("Bob", "fr_fr", false, "default");

        test.server.chat(alice, "hello");
        // One tick is enough for the sender's own original line; Bob's translated copy arrives on
        // a later tick, so tickUntil waits for both of his lines.
        test.tick(1);
        assertEquals(List.of("§7Alice: hello"), alice.getMessages());
        test.tickUntil(() -> bob.getMessages().size() == 2);

        assertEquals(List.of("§7Alice: Bonjour", "§7[Translated from EN_US]"), bob.getMessages());
        assertEquals(List.of("§7Alice: hello"), alice.getMessages());
    }

    @Test
    void aMessageWithABlockedCharacterIsNotTranslated() throws Exception {
        test.start();
        ServerPlayer alice = test.server.join("Alice", "en_us", false, "default");
        ServerPlayer bob = test.server.join("Bob", "fr_fr", true, "default");

        test.server.chat(alice, "hello @Bob");
        // The test name counts a character in this message as blocked; twenty ticks give any
        // request time to happen, yet both players must see the original and the counter must stay
        // at zero.
        test.tick(20);

        assertEquals(List.of("§7Alice: hello @Bob"), alice.getMessages());
        assertEquals(List.of("§7Alice: hello @Bob"), bob.getMessages());
        assertEquals(0, requests.get());
    }

    @Test
    void aChatThatAnotherPluginCancelsReachesNoOne() throws Exception {
        test.start();
        // Registered with the plug-in as owner; cancelling Carol's chat must keep it from Carol
        // herself, from Alice and from the service.
        test.server.getPluginManager().registerEvents(new MuteCarol(), test.plugin);
        ServerPlayer alice = test.server.join("Alice", "en_us", true, "default");
        ServerPlayer carol = test.server.join("Carol", "fr_fr", false, "default");

        test.server.chat(carol, "Merci");
        test.tick(20);

        assertEquals(List.of(), carol.getMessages());
        assertEquals(List.of(), alice.getMessages());
        assertEquals(0, requests.get());
    }

    /** A mute plug-in's listener, at the default priority. */
    public static class MuteCarol implements Listener {
        @EventHandler
        public void onChat(AsyncPlayerChatEvent event) {
            // Writes false for every other sender, so the flag is set on each chat, not only on
            // Carol's.
            event.setCancelled(event.getPlayer().getName().equals("Carol"));
        }
    }

    @Test
    void aRefusedLicenceGivesTheOriginalAndNotifiesOnlyPermittedPlayers() throws Exception {
        // The test name treats this key as refused; every player then gets the original line, and
        // only Bob, joined with true, gets the licence notice.
        test.set("licence", "abcdefgh12").start();
        ServerPlayer alice = test.server.join("Alice", "en_us", false, "default");
        ServerPlayer bob = test.server.join("Bob", "fr_fr", true, "default");
        ServerPlayer carol = test.server.join("Carol", "de_de", false, "default");

        test.server.chat(alice, "hello");
        test.tickUntil(() -> bob.getMessages().size() == 3);
        // Five more ticks after Bob's third line let any late message to Carol or Alice arrive
        // before the exact comparisons.
        test.tick(5);

        assertTrue(bob.getMessages().contains("§7Alice: hello"));
        assertTrue(bob.getMessages().stream().anyMatch(line -> line.contains("No valid license found")), bob.getMessages()::toString);
        assertEquals(List.of("§7Alice: hello"), carol.getMessages());
        assertEquals(List.of("§7Alice: hello"), alice.getMessages());
    }

    @Test
    void theChatFormatTakesHexColoursAndGroupFormats() throws Exception {
        // Both hex forms in the default format must become §x sequences, as the third assertion
        // shows for Bob's line; Alice's admin group has its own format, while Bob's default group
        // has none and falls back to chat.format.
        test.set("chat.format", "#ff8800{PLAYER} &x&1&2&3&4&5&6{TRANSLATION}")
                .set("chat.use_group_format", true)
                .set("chat.groups.admin", "&c[Admin] {PLAYER}: {TRANSLATION}")
                .start();
        ServerPlayer alice = test.server.join("Alice", "en_us", false, "admin");
        ServerPlayer bob = test.server.join("Bob", "en_us", false, "default");

        test.server.chat(alice, "hello");
        test.server.chat(bob, "hello");
        test.tickUntil(() -> alice.getMessages().size() == 2 && bob.getMessages().size() == 2);

        assertTrue(alice.getMessages().contains("§c[Admin] Alice: hello"), alice.getMessages()::toString);
        // Bob's copy of Alice's line comes back from the service as Hello, though both players are
        // en_us, while Alice sees her own text unchanged.
        assertTrue(bob.getMessages().contains("§c[Admin] Alice: Hello"), bob.getMessages()::toString);
        assertTrue(bob.getMessages().contains("§x§f§f§8§8§0§0Bob §x§1§2§3§4§5§6hello"), bob.getMessages()::toString);
    }
}
