/*
 * Pairs an entity id with the player id it belongs to.
 */
package team.avion.adapter;

import java.util.UUID;

public record VoiceCraftEntityIdentity(int entityId, UUID playerId) {
}
