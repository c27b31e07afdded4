// Stand-in for the Simple Voice Chat API's EntitySoundPacket.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public interface EntitySoundPacket extends SoundPacket {
    UUID getEntityUuid();
    float getDistance();

    interface Builder {
        Builder channelId(UUID channelId);
        Builder sender(UUID sender);
        Builder entityUuid(UUID entityUuid);
        Builder opusEncodedData(byte[] data);
        Builder sequenceNumber(long sequenceNumber);
        Builder category(String category);
        Builder whispering(boolean whispering);
        Builder distance(float distance);
        EntitySoundPacket build();
    }
}
