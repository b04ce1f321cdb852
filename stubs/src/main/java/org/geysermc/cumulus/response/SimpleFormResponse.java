/*
 * Stand-in for Cumulus' SimpleFormResponse: which button the Bedrock player pressed.
 */
package org.geysermc.cumulus.response;

public interface SimpleFormResponse {
    int clickedButtonId();
}
