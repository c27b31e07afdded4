package team.avion.protocol;

/**
 * Value types carried in packets.
 */
public final class McProtocolTypes {

    public record Vector3(float x, float y, float z) {
    }

    public record Vector2(float x, float y) {
    }
}
