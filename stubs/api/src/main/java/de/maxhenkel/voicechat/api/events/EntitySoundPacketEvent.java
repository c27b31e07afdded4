// Stand-in for the Simple Voice Chat API's EntitySoundPacketEvent.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;

public interface EntitySoundPacketEvent extends Event {
    EntitySoundPacket getPacket();
    VoicechatConnection getReceiverConnection();
}
