/*
 * Stand-in for Floodgate's API: which players are Bedrock players, and sending them a form. The
 * stand-in server sets the instance when it loads the floodgate plugin.
 */
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.geysermc.cumulus.form.SimpleForm;

public abstract class FloodgateApi {
    private static FloodgateApi instance;

    public static FloodgateApi getInstance() {
        return instance;
    }

    public static void setInstance(FloodgateApi api) {
        instance = api;
    }

    public abstract boolean isFloodgatePlayer(UUID id);

    /** true, wenn das Formular gesendet wurde. */
    public abstract boolean sendForm(UUID id, SimpleForm form);
}
