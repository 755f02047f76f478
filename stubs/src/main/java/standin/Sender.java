// Stand-in of a Minecraft server's command sender (the console, or the base of a player): records,
// and prints where the server prints, every message it receives.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;

public class Sender implements CommandSender {
    private final Server server;
    private final String name;
    private final boolean op;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public Sender(Server server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The console and op players have every permission; other players none. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.print(name, message);
    }

    @Override
    public Spigot spigot() {
        return new Spigot(this);
    }

    /** Every message received so far, components as their legacy text. */
    public List<String> getMessages() {
        return messages;
    }
}
