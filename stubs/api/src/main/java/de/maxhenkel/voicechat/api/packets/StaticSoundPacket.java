// Stand-in for the Simple Voice Chat API's StaticSoundPacket.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public interface StaticSoundPacket extends SoundPacket {
    interface Builder {
        Builder channelId(UUID channelId);
        Builder sender(UUID sender);
        Builder opusEncodedData(byte[] data);
        Builder sequenceNumber(long sequenceNumber);
        Builder category(String category);
        StaticSoundPacket build();
    }
}
