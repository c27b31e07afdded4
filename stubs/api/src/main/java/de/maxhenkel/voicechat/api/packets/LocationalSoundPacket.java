// Stand-in for the Simple Voice Chat API's LocationalSoundPacket.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

import de.maxhenkel.voicechat.api.Position;

public interface LocationalSoundPacket extends SoundPacket {
    Position getPosition();
    float getDistance();

    interface Builder {
        Builder channelId(UUID channelId);
        Builder sender(UUID sender);
        Builder position(Position position);
        Builder opusEncodedData(byte[] data);
        Builder sequenceNumber(long sequenceNumber);
        Builder category(String category);
        Builder distance(float distance);
        LocationalSoundPacket build();
    }
}
