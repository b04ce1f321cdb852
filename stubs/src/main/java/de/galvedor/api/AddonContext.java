/*
 * Stand-in for the GalveDor-Core addon API: what the core plugin offers an addon. The stand-in
 * server (de.galvedor.standin.StandInServer) implements it.
 */
package de.galvedor.api;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.Listener;

public interface AddonContext {
    /** Die config.yml im Datenordner, beim ersten Start aus der config.yml des Addons kopiert. */
    ConfigurationSection config();

    Table table(String name);

    /** everyone: jeder Spieler hat sie; sonst nur Operatoren und die Konsole. */
    void registerPermission(String name, boolean everyone);

    /** Ohne die Berechtigung weist der Server den Absender ab, bevor der Executor laeuft. */
    void registerCommand(String name, String permission, CommandExecutor executor, String... aliases);

    void registerListener(Listener listener);

    void runTimer(long delayTicks, long periodTicks, Runnable task);

    void runLater(long delayTicks, Runnable task);

    /** Fuehrt die Aufgabe auf dem Haupt-Thread aus. */
    void runSync(Runnable task);

    Logger logger();

    File dataFolder();

    boolean pluginPresent(String name);
}
