// Stand-in for the Simple Voice Chat API's PlayerStateChangedEvent.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public interface PlayerStateChangedEvent extends Event {
    UUID getPlayerUuid();
    boolean isDisabled();
}
