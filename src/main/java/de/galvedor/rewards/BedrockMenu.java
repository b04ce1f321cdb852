/*
 * Checks whether a player is connected through Floodgate and, if so, sends a Cumulus simple form.
 * The index of the clicked button is handed to the caller's IntConsumer. Both methods fetch
 * FloodgateApi.getInstance() on every call and treat a null instance as a non-Bedrock player.
 */
package de.galvedor.rewards;

import java.util.List;
import java.util.UUID;
import java.util.function.IntConsumer;

import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.floodgate.api.FloodgateApi;

/** Cumulus-Formen für Floodgate-Spieler (Bedrock-Edition). */
final class BedrockMenu {
    private BedrockMenu() {}

    /** Ist dieser Spieler ein Floodgate-(Bedrock-)Spieler? False, wenn keine Floodgate-Instanz da ist. */
    static boolean isBedrock(UUID id) {
        FloodgateApi api = FloodgateApi.getInstance();
        return api != null && api.isFloodgatePlayer(id);
    }

    /**
     * Sendet eine Cumulus-SimpleForm an den Bedrock-Spieler.
     *
     * @return false, wenn der Spieler kein Floodgate-Spieler ist; sonst das Ergebnis des Sendens
     */
    static boolean open(UUID id, String title, String intro, List<String> buttons,
                        IntConsumer onPick) {
        FloodgateApi api = FloodgateApi.getInstance();
        if (api == null || !api.isFloodgatePlayer(id)) return false;

        SimpleForm.Builder form = SimpleForm.builder().title(title).content(intro);
        // Buttons are added in list order, so the clicked button id equals the index in buttons.
        buttons.forEach(form::button);
        // Only a valid response reaches onPick, so nothing is called when the player closes the
        // form.
        form.validResultHandler((SimpleFormResponse response) -> onPick.accept(response.clickedButtonId()));
        return api.sendForm(id, form.build());
    }
}
