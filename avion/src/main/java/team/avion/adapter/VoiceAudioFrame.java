/*
 * One Opus audio frame tagged with route, origin, source, audience and sequence.
 */
package team.avion.adapter;

import java.util.UUID;

public record VoiceAudioFrame(UUID routeId, String originAdapter, VoiceAudioSource source, VoiceAudioAudience audience,
        long sequenceNumber, int timestamp, float loudness, byte[] opusFrame) {
}
