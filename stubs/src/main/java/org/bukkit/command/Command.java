/*
 * Stand-in for the Paper API's Command: a registered command under its main name.
 */
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    /** Der Hauptname, auch wenn ein Alias getippt wurde. */
    public String getName() {
        return name;
    }
}
