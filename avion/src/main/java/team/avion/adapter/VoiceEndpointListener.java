/*
 * Notified when a player's voice endpoint changes or is removed.
 */
package team.avion.adapter;

import java.util.UUID;

public interface VoiceEndpointListener {

    void endpointUpdated(VoiceEndpointState endpoint);

    void endpointRemoved(UUID playerId, String playerName);
}
