// Stand-in of a Minecraft server's console: starts the stand-in server in the current folder with
// every plugins/*.jar, ticks it 20 times a second and runs one command a line from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.command.CommandSender;

public class Console {
    private static final String USAGE = "Usage: join <name> <locale> [op] [group] | quit <name> | chat <name> <message>"
            + " | cmd <name|console> <command> [args] | tab <name|console> <command> [args] | papi <name> <text> | stop";

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), true, System.out);
        File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            // Jars load in the order listFiles returns, each in its own class loader under this
            // one; unlike Bukkit, dependencies in plugin.yml do not decide the order.
            server.load(new URLClassLoader(new URL[]{jar.toURI().toURL()}, Console.class.getClassLoader()));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.err.println("Standard input: " + e.getMessage());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long next = System.currentTimeMillis() + 50;
            server.tick();
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (!line.isBlank() && !run(server, line.trim())) {
                    server.stop();
                    System.exit(0);
                }
            }
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    /** Runs one console line; false for stop. */
    private static boolean run(Server server, String line) {
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> {
                    boolean op = words.length > 3 && words[3].equals("op");
                    int group = op ? 4 : 3;
                    server.join(words[1], words[2], op, words.length > group ? words[group] : "default");
                }
                case "quit" -> server.quit(words[1]);
                case "chat" -> {
                    ServerPlayer player = server.getOfflinePlayer(words[1]);
                    if (player.isOnline()) {
                        server.chat(player, line.split("\\s+", 3)[2]);
                    } else {
                        System.out.println(words[1] + " is not online");
                    }
                }
                case "cmd" -> server.dispatch(sender(server, words[1]), words[2], Arrays.copyOfRange(words, 3, words.length));
                case "tab" -> System.out.println("[" + words[1] + "] tab: "
                        + server.tabComplete(sender(server, words[1]), words[2], Arrays.copyOfRange(words, 3, words.length)));
                case "papi" -> System.out.println("[" + words[1] + "] papi: "
                        + PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(words[1]), line.split("\\s+", 3)[2]));
                case "stop" -> {
                    return false;
                }
                // Any other first word prints the usage: this console has no server commands of
                // its own, where a real console would run its own or report an unknown command.
                default -> System.out.println(USAGE);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println(USAGE);
        }
        return true;
    }

    private static CommandSender sender(Server server, String name) {
        return name.equalsIgnoreCase("console") ? server.getConsole() : server.getOfflinePlayer(name);
    }
}
