// Stand-in of Bukkit's CommandSender: a player or the console, who receives messages.
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

public interface CommandSender {
    String getName();

    boolean hasPermission(String permission);

    void sendMessage(String message);

    Spigot spigot();

    /** Component messages, delivered as their legacy text. */
    class Spigot {
        private final CommandSender sender;

        public Spigot(CommandSender sender) {
            this.sender = sender;
        }

        public void sendMessage(BaseComponent component) {
            sender.sendMessage(component.toLegacyText());
        }
    }
}
