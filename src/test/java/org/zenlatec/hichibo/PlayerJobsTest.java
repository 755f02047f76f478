/*
 * Covers what the plug-in does per player: the locale saved to language.yml under players.<uuid>
 * on join, the autotranslate command with its help, reload, unknown-subcommand, permission and
 * tab-completion replies, the language placeholders, and stored languages read back after a
 * restart on the same folder. Each test starts its own server on the temporary folder.
 */
package org.zenlatec.hichibo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.ChatColor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Sender;
import standin.ServerPlayer;

class PlayerJobsTest {
    @TempDir
    File folder;

    @Test
    void aJoiningPlayersLocaleIsStored() throws Exception {
        TestServer test = new TestServer(folder).start();

        ServerPlayer alice = test.server.join("Alice", "fr_fr", false, "default");

        // Read from disk, so the locale must already be saved at join, not only held in memory.
        assertEquals("fr_fr", test.file("language.yml").getString("players." + alice.getUniqueId()));
    }

    @Test
    void theAutotranslateCommand() throws Exception {
        TestServer test = new TestServer(folder).start();
        Sender console = test.server.getConsole();

        test.server.dispatch(console, "autotranslate");
        // Colour codes are stripped so that the checks compare plain text.
        String help = ChatColor.stripColor(String.join("\n", console.getMessages()));
        assertTrue(help.contains("AutoTranslate Commands") && help.contains("/autotranslate reload"), help);

        File config = new File(test.dataFolder, "config.yml");
        // Changes debug_mode in the file on disk; the reload must reread the file for isDebugMode
        // to turn true, and a shipped config without that exact text would leave it unchanged.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("debug_mode: false", "debug_mode: true"));
        test.server.dispatch(console, "autotranslate", "reload");
        assertTrue(test.plugin.isDebugMode());
        assertTrue(last(console).endsWith("Configuration files have been successfully reloaded!"));

        test.server.dispatch(console, "autotranslate", "foo");
        assertTrue(console.getMessages().stream().anyMatch(line -> ChatColor.stripColor(line).endsWith("Unknown command: foo")));

        ServerPlayer bob = test.server.join("Bob", "en_us", false, "default");
        test.server.dispatch(bob, "autotranslate", "reload");
        // Bob, joined with false, gets exactly one line: the refusal, and no reload message.
        assertEquals(1, bob.getMessages().size());
        assertTrue(last(bob).endsWith("You don't have permission to execute this command."));

        // With the prefix re, reload is the only completion.
        assertEquals(List.of("reload"), test.server.tabComplete(console, "autotranslate", "re"));
    }

    @Test
    void languagePlaceholders() throws Exception {
        TestServer test = new TestServer(folder).start();
        ServerPlayer alice = test.server.join("Alice", "fr_fr", false, "default");

        assertEquals("fr_fr Français", PlaceholderAPI.setPlaceholders(alice, "%autotranslate_language% %autotranslate_language_display%"));
        test.server.quit("Alice");
        // After Alice quits, the language placeholder still resolves, so it is answered from
        // stored data, not from the online player.
        assertEquals("fr_fr", PlaceholderAPI.setPlaceholders(alice, "%autotranslate_language%"));
    }

    @Test
    void storedLanguagesSurviveAStopAndRestart() throws Exception {
        TestServer first = new TestServer(folder).start();
        ServerPlayer dora = first.server.join("Dora", "de_de", false, "default");
        first.server.quit("Dora");
        first.server.stop();

        TestServer second = new TestServer(folder).start();

        assertEquals("de_de", second.file("language.yml").getString("players." + dora.getUniqueId()));
        // The second server on the same folder reads de_de back from language.yml, and the
        // placeholder resolves it for an offline player found by name.
        assertEquals("de_de", PlaceholderAPI.setPlaceholders(second.server.getOfflinePlayer("Dora"), "%autotranslate_language%"));
    }

    private static String last(Sender sender) {
        // Strips the colour codes from the newest message; a sender with no messages makes get
        // throw.
        return ChatColor.stripColor(sender.getMessages().get(sender.getMessages().size() - 1));
    }
}
