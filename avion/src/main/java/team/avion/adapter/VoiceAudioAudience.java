package team.avion.adapter;

import java.util.Set;
import java.util.UUID;

public record VoiceAudioAudience(Mode mode, Set<UUID> players) {

    public static final VoiceAudioAudience PROXIMITY = new VoiceAudioAudience(Mode.PROXIMITY, Set.of());

    public enum Mode {
        INCLUDE, PROXIMITY
    }

    // Proximity allows everyone: distance is left to the voice clients.
    public boolean allows(UUID playerId) {
        return mode == Mode.PROXIMITY || players.contains(playerId);
    }
}
