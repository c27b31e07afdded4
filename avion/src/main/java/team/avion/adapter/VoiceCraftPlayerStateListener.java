/*
 * Callback for updates to a player's voice-disabled and muted state.
 */
package team.avion.adapter;

public interface VoiceCraftPlayerStateListener {

    void playerVoiceStateUpdated(VoiceCraftPlayerState state);
}
