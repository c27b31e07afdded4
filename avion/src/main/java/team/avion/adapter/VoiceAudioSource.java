package team.avion.adapter;

import java.util.Optional;
import java.util.UUID;

/**
 * Where a stream comes from. A voiceCraftEntityId of 0 means no VoiceCraft entity yet. A null
 * category becomes empty, since readers call isBlank on it.
 */
public record VoiceAudioSource(UUID streamId, VoiceAudioSourceType type, int voiceCraftEntityId, UUID playerId,
        UUID minecraftEntityId, String worldId, double x, double y, double z, float distance, String category,
        boolean whispering) {

    public VoiceAudioSource {
        category = category == null ? "" : category;
    }

    public static VoiceAudioSource player(int entityId, UUID playerId, float distance) {
        return new VoiceAudioSource(playerId, VoiceAudioSourceType.PLAYER, entityId, playerId, playerId, "", 0, 0, 0, distance, "", false);
    }

    public VoiceAudioSource withVoiceCraftEntityId(int id) {
        return new VoiceAudioSource(streamId, type, id, playerId, minecraftEntityId, worldId, x, y, z, distance, category, whispering);
    }

    public Optional<UUID> playerIdentity() {
        return Optional.ofNullable(playerId);
    }
}
