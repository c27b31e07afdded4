/*
 * A player's voice flags: whether voice is disabled and whether muted.
 */
package team.avion.adapter;

import java.util.UUID;

public record VoiceCraftPlayerState(UUID playerId, boolean voiceDisabled, boolean muted) {
}
