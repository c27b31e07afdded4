/*
 * CreateEntityResponseCode travels as its ordinal byte, so reordering constants changes decoding.
 */
package team.avion.protocol;

public final class McProtocolEnums {

    public enum CreateEntityResponseCode {
        OK,
        FAILED
    }
}
