// Stand-in for the Simple Voice Chat API's SoundPacket.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public interface SoundPacket {
    UUID getChannelId();
    UUID getSender();
    byte[] getOpusEncodedData();
    long getSequenceNumber();
    String getCategory();
}
