package org.zenlatec.hichibo;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.Server;

/** The stand-in server in a test folder, with the plug-in loaded from the test class path. */
class TestServer {
    final Server server;
    final File dataFolder;
    /** What the plug-in's own logger wrote. */
    final List<String> log = new CopyOnWriteArrayList<>();
    AutoTranslate plugin;

    TestServer(File folder, boolean builtIns) {
        server = new Server(folder, builtIns, null);
        dataFolder = new File(folder, "plugins/AutoTranslate");
    }

    TestServer(File folder) {
        this(folder, true);
    }

    /** Sets a value in config.yml (the shipped one, the first time) before the start. */
    TestServer set(String path, Object value) throws IOException {
        File file = new File(dataFolder, "config.yml");
        if (!file.exists()) {
            dataFolder.mkdirs();
            Files.copy(getClass().getResourceAsStream("/config.yml"), file.toPath());
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        config.save(file);
        return this;
    }

    /** Loads and enables the plug-in, then runs the first tick, where it finishes its start. */
    TestServer start() throws Exception {
        Logger logger = Logger.getLogger("AutoTranslateLogger");
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin = (AutoTranslate) server.load(getClass().getClassLoader());
        for (Handler handler : logger.getHandlers()) {
            if (handler instanceof ConsoleHandler) {
                logger.removeHandler(handler);
            }
        }
        server.tick();
        return this;
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /** Ticks until done holds, for ten seconds at most. */
    void tickUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            server.tick();
        }
    }

    YamlConfiguration file(String name) {
        return YamlConfiguration.loadConfiguration(new File(dataFolder, name));
    }
}
