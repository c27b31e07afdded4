// Stand-in for the Simple Voice Chat API's PlayerDisconnectedEvent.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public interface PlayerDisconnectedEvent extends Event {
    UUID getPlayerUuid();
}
