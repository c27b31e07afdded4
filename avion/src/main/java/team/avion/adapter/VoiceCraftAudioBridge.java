/*
 * Sends audio frames, registers and unregisters sinks, and gets or creates a virtual entity per
 * source.
 */
package team.avion.adapter;

import java.util.Optional;

public interface VoiceCraftAudioBridge {

    void sendAudioFrame(VoiceAudioFrame frame);

    void registerAudioSink(VoiceCraftAudioSink sink);

    void unregisterAudioSink(VoiceCraftAudioSink sink);

    Optional<VoiceAudioSource> getOrCreateVirtualEntity(VoiceAudioSource source, String origin);
}
