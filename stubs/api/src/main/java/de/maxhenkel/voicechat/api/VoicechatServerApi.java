// Stand-in for the Simple Voice Chat API's VoicechatServerApi.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

public interface VoicechatServerApi extends VoicechatApi {
    VoicechatConnection getConnectionOf(UUID playerUuid);
    void sendEntitySoundPacketTo(VoicechatConnection connection, EntitySoundPacket packet);
    void sendLocationalSoundPacketTo(VoicechatConnection connection, LocationalSoundPacket packet);
    void sendStaticSoundPacketTo(VoicechatConnection connection, StaticSoundPacket packet);

    // An empty packet whose builders start new sound packets.
    MicrophonePacket createPacket();
    Position createPosition(double x, double y, double z);
}
