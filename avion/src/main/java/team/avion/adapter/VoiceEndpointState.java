/*
 * A player's voice endpoint: name, entity id and the transports it is connected through.
 */
package team.avion.adapter;

import java.util.Set;
import java.util.UUID;

public record VoiceEndpointState(UUID playerId, String playerName, int entityId, Set<String> transports) {

    public boolean isConnectedThrough(String transport) {
        return transports.contains(transport);
    }
}
