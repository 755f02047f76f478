// Stand-in of Bukkit's Command: the type handed to executors.
package org.bukkit.command;

public abstract class Command {
}
