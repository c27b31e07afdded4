// Stand-in for the Simple Voice Chat API's PlayerConnectedEvent.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface PlayerConnectedEvent extends Event {
    VoicechatConnection getConnection();
}
