/*
 * Stand-in for Cumulus' SimpleForm: a Bedrock form with a title, a text and buttons. A pressed
 * button reaches the valid-result handler with its index.
 */
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.response.SimpleFormResponse;

/**
 * Buttons are plain strings here, whereas in Cumulus SimpleForm is an interface whose buttons are
 * ButtonComponent objects that may carry an image.
 */
public record SimpleForm(String title, String content, List<String> buttons,
                         Consumer<SimpleFormResponse> validResultHandler) {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String title = "";
        private String content = "";
        private final List<String> buttons = new ArrayList<>();
        private Consumer<SimpleFormResponse> handler = response -> {};

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder button(String text) {
            buttons.add(text);
            return this;
        }

        public Builder validResultHandler(Consumer<SimpleFormResponse> handler) {
            this.handler = handler;
            return this;
        }

        public SimpleForm build() {
            return new SimpleForm(title, content, List.copyOf(buttons), handler);
        }
    }
}
