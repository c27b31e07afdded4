// Stand-in for the Simple Voice Chat API's VoicechatConnection.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    ServerPlayer getPlayer();
    boolean isConnected();
    void setConnected(boolean connected);
    boolean isDisabled();
    void setDisabled(boolean disabled);
    boolean isInstalled();
}
