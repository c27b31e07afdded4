// Stand-in for the Simple Voice Chat API's ServerPlayer.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {
    UUID getUuid();
}
