/*
 * Receives audio frames and end-of-audio notices for an entity's stream.
 */
package team.avion.adapter;

public interface VoiceCraftAudioSink {

    void receiveAudioFrame(VoiceAudioFrame frame);

    void receiveEntityAudioEnd(int entityId, long sequenceNumber);
}
