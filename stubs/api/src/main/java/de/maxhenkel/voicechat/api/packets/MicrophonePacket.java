// Stand-in for the Simple Voice Chat API's MicrophonePacket.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket {
    byte[] getOpusEncodedData();

    // Each builder starts from this packet's audio and sequence number.
    EntitySoundPacket.Builder entitySoundPacketBuilder();
    LocationalSoundPacket.Builder locationalSoundPacketBuilder();
    StaticSoundPacket.Builder staticSoundPacketBuilder();
}
