// Stand-in for the Simple Voice Chat API's LocationalSoundPacketEvent.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;

public interface LocationalSoundPacketEvent extends Event {
    LocationalSoundPacket getPacket();
    VoicechatConnection getReceiverConnection();
}
