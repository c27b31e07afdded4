/*
 * Immutable per-player record of identity, dimension, position, rotation and two status flags.
 */
package team.avion.proxy;

public record ProxyPlayerSnapshot(String playerId, String playerName, String dimensionId, double x, double y, double z,
        double rotation, double pitch, boolean underWater, boolean dead) {
}
