// Stand-in for the Simple Voice Chat API's StaticSoundPacketEvent.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

public interface StaticSoundPacketEvent extends Event {
    StaticSoundPacket getPacket();
    VoicechatConnection getReceiverConnection();
}
