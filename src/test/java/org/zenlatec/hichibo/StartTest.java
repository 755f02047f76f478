/*
 * Checks the plug-in's start-up: on an empty folder it writes config.yml and language.yml, logs
 * joins, takes over chat and answers its command. An older config gains missing keys and keeps its
 * own values, and a config that is not valid YAML stays byte for byte the same even after a stop.
 * Without ProtocolLib, or with it never enabled, the plug-in ends up disabled and never writes
 * language.yml; the licence notice logged depends on the key.
 */
package org.zenlatec.hichibo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ServerPlayer;

class StartTest {
    @TempDir
    File folder;

    @Test
    void startOnAnEmptyFolderWritesTheFilesAndRegisters() throws Exception {
        TestServer test = new TestServer(folder).start();

        assertTrue(test.plugin.isEnabled());
        assertEquals("en_us", test.file("config.yml").getString("default_language"));
        assertTrue(test.file("language.yml").isConfigurationSection("players"));
        ServerPlayer alice = test.server.join("Alice", "en_us", false, "default");
        assertTrue(test.log.contains("Language saved for Alice: en_us"));
        test.server.chat(alice, "hi @all");
        test.tick(2);
        // Default chat would show the line as <Alice> hi @all; its absence shows the plug-in
        // formats chat itself.
        assertFalse(alice.getMessages().contains("<Alice> hi @all"), "the plug-in takes the chat over");
        // true means the command reached an enabled plug-in's executor and that executor returned
        // true.
        assertTrue(test.server.dispatch(test.server.getConsole(), "autotranslate"));
    }

    @Test
    void anOldConfigGetsTheMissingKeys() throws Exception {
        new File(folder, "plugins/AutoTranslate").mkdirs();
        Files.writeString(new File(folder, "plugins/AutoTranslate/config.yml").toPath(), "chat:\n  format: '{PLAYER}> {TRANSLATION}'\n");

        TestServer test = new TestServer(folder).start();

        YamlConfiguration config = test.file("config.yml");
        // The old file held only chat.format; start must add these three keys and keep the user's
        // format.
        for (String key : new String[]{"debug_mode", "translation_in_progress_format", "show_license_errors"}) {
            assertTrue(config.contains(key), key);
        }
        assertEquals("{PLAYER}> {TRANSLATION}", config.getString("chat.format"));
    }

    @Test
    void aConfigThatIsNotValidYamlIsLeftAsItIs() throws Exception {
        new File(folder, "plugins/AutoTranslate").mkdirs();
        File file = new File(folder, "plugins/AutoTranslate/config.yml");
        String broken = "licence: ''\navailable_languages: [en_us, fr_fr\nchat:\n  format: '{PLAYER}> {TRANSLATION}'\n";
        Files.writeString(file.toPath(), broken);

        TestServer test = new TestServer(folder).start();
        test.server.stop();

        // The unclosed list makes the file invalid YAML; neither start nor stop may rewrite it.
        assertEquals(broken, Files.readString(file.toPath()));
    }

    @Test
    void withoutProtocolLibThePluginDisablesItselfAndNeverRegisters() throws Exception {
        // false builds the server without its built-in plug-ins, so ProtocolLib is absent; a
        // hundred ticks give any delayed start a chance to run.
        TestServer test = new TestServer(folder, false).start();
        test.tick(100);

        assertFalse(test.plugin.isEnabled());
        assertTrue(test.log.contains("ProtocolLib is required but not installed!"));
        test.server.join("Alice", "fr_fr", false, "default");
        assertFalse(new File(test.dataFolder, "language.yml").exists());
        // false because a disabled plug-in's command does not execute.
        assertFalse(test.server.dispatch(test.server.getConsole(), "autotranslate"));
    }

    @Test
    void aProtocolManagerThatIsNeverReadyDisablesThePluginAfterFiveAttempts() throws Exception {
        TestServer test = new TestServer(folder);
        // ProtocolLib is present but disabled, so its protocol manager stays null and the plug-in
        // keeps retrying.
        test.server.getPluginManager().disablePlugin(test.server.getPluginManager().getPlugin("ProtocolLib"));
        test.start();
        test.tick(70);
        // Still enabled after 70 ticks, the plug-in must give up by tick 100 with exactly five
        // "not ready" lines and the failure line.
        assertTrue(test.plugin.isEnabled());

        test.tick(30);

        assertFalse(test.plugin.isEnabled());
        assertEquals(5, test.log.stream().filter(line -> line.startsWith("ProtocolLib is not ready yet")).count());
        assertTrue(test.log.contains("Failed to obtain ProtocolManager after 5 attempts!"));
        // language.yml is never written, so start-up never finished.
        assertFalse(new File(test.dataFolder, "language.yml").exists());
    }

    @Test
    void theLicenceNoticeDependsOnTheKey() throws Exception {
        // Keys of length 0, 3 and 10, each with the one notice it should log; each run gets its
        // own folder, named key0, key3 or key10.
        Map<String, String> notices = Map.of(
                "", "No license key found in config.yml!",
                "abc", "The license key seems too short to be valid!",
                "abcdefgh12", "License key found and validated locally");
        for (Map.Entry<String, String> notice : notices.entrySet()) {
            TestServer test = new TestServer(new File(folder, "key" + notice.getKey().length()))
                    .set("licence", notice.getKey()).start();

            for (String other : notices.values()) {
                // For each key, the expected notice must be in the log and the other two must not.
                assertEquals(other.equals(notice.getValue()), test.log.contains(other), notice.getKey() + ": " + other);
            }
        }
    }
}
