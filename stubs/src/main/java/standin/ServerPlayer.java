// Stand-in of a player connected to the Minecraft server: name, locale, op, permission group, online or left.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.entity.Player;

public class ServerPlayer extends Sender implements Player {
    private final UUID uniqueId;
    private final String locale;
    private final String group;
    private boolean online;

    public ServerPlayer(Server server, String name, String locale, boolean op, String group, boolean online) {
        super(server, name, op);
        // As an offline-mode server makes it, so the same name keeps its UUID across restarts.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.locale = locale;
        this.group = group;
        this.online = online;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public String getClientBrandName() {
        return "vanilla";
    }

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public World getWorld() {
        return () -> "world";
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    /** The permission group that the server's vault placeholder answers. */
    public String getGroup() {
        return group;
    }
}
