// Stand-in for the Simple Voice Chat API's VoicechatPlugin, the "voicechat" entry point.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();
    void initialize(VoicechatApi api);
    void registerEvents(EventRegistration registration);
}
