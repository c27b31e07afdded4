/*
 * Turns packet lists into length-prefixed frames and back. encode writes a placeholder length, the
 * count and each packet, then patches the real length in; decode reads one whole frame off the
 * stream before parsing it. Each packet class states its layout once in io, and the Io record runs
 * that same method for reading or writing, so the statement order in io is the wire order. A
 * packet's type byte is its position in TYPES, and decoding builds the matching class from that
 * byte by reflection.
 */
package team.avion.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import team.avion.protocol.McProtocolEnums.CreateEntityResponseCode;
import team.avion.protocol.McProtocolTypes.Vector2;
import team.avion.protocol.McProtocolTypes.Vector3;

/**
 * Packets of the voice server protocol and their codec. The wire is this project's own: every
 * exchange is one frame each way, an int32 length and then the payload: an int16 packet count,
 * then each packet as its type byte followed by its fields in declaration order. Strings are
 * DataOutput UTF (null as empty), ints and floats as DataOutput writes them, booleans as a byte,
 * vectors as their floats (null as zeros), byte arrays as an int32 length and the bytes, enums as
 * an ordinal byte, and a nested packet (Event, Effect) as its own type byte and fields. The server
 * answers every frame with one frame: its direct replies, then every event queued since the last
 * frame, each wrapped in an EventRequestPacket. Type bytes (the index in TYPES):
 * 0 LoginRequest, 1 LogoutRequest, 2 PingRequest, 3 AcceptResponse, 4 DenyResponse,
 * 5 CreateEntityRequest, 6 CreateEntityResponse, 7 DestroyEntityRequest, 8 SetEntityNameRequest,
 * 9 SetEntityDescriptionRequest, 10 SetEntityWorldIdRequest, 11 SetEntityEffectBitmaskRequest,
 * 12 SetEntityPositionRequest, 13 SetEntityRotationRequest, 14 ClearEffectsRequest,
 * 15 SetEffectRequest, 16 ProximityEffect, 17 EntityAudioRequest, 18 EventRequest,
 * 19 OnNetworkEntityCreated, 20 OnEntityDestroyed, 21 OnEntityAudioDataReceived.
 */
public final class McPackets {
    /**
     * Reordering or inserting entries shifts the type byte of every later class. Each class needs
     * a public no-argument constructor for decoding; a class missing from the list gets indexOf -1
     * on encode, written as byte 255, which decode rejects as unknown.
     */
    private static final List<Class<? extends McApiPacket>> TYPES = List.of(LoginRequestPacket.class,
            LogoutRequestPacket.class, PingRequestPacket.class, AcceptResponsePacket.class, DenyResponsePacket.class,
            CreateEntityRequestPacket.class, CreateEntityResponsePacket.class, DestroyEntityRequestPacket.class,
            SetEntityNameRequestPacket.class, SetEntityDescriptionRequestPacket.class, SetEntityWorldIdRequestPacket.class,
            SetEntityEffectBitmaskRequestPacket.class, SetEntityPositionRequestPacket.class,
            SetEntityRotationRequestPacket.class, ClearEffectsRequestPacket.class, SetEffectRequestPacket.class,
            ProximityEffect.class, EntityAudioRequestPacket.class, EventRequestPacket.class,
            OnNetworkEntityCreatedPacket.class, OnEntityDestroyedPacket.class, OnEntityAudioDataReceivedPacket.class);

    static byte[] encode(List<McApiPacket> packets) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Io io = new Io(null, new DataOutputStream(buffer));
        // Placeholder for the length prefix, overwritten once the frame size is known.
        io.out.writeInt(0);
        // writeShort keeps only the low 16 bits and decode reads them unsigned, so only counts up
        // to 65535 survive the round trip.
        io.out.writeShort(packets.size());
        for (McApiPacket packet : packets) {
            io.packet(packet);
        }
        byte[] frame = buffer.toByteArray();
        // The prefix excludes its own four bytes: a single PingRequest makes a 7-byte array whose
        // prefix reads 3, two count bytes plus one type byte. ByteBuffer writes big-endian,
        // matching DataOutputStream.
        ByteBuffer.wrap(frame).putInt(frame.length - 4);
        return frame;
    }

    static List<McApiPacket> decode(DataInputStream in) throws IOException {
        byte[] frame = new byte[in.readInt()];
        // Reads the full payload first, blocking until it arrives or EOFException, so a malformed
        // packet can only spoil this frame and never consumes bytes of the next one from the
        // socket.
        in.readFully(frame);
        Io io = new Io(new DataInputStream(new ByteArrayInputStream(frame)), null);
        List<McApiPacket> packets = new ArrayList<>();
        // Bytes left after the counted packets are ignored.
        for (int count = io.in.readUnsignedShort(); count > 0; count--) {
            packets.add(io.packet(null));
        }
        return packets;
    }

    /**
     * One codec for both directions: it reads when in is set and writes otherwise. Each call
     * returns the value read, or the value given when writing.
     */
    record Io(DataInputStream in, DataOutputStream out) {
        String string(String v) throws IOException {
            if (in != null) {
                return in.readUTF();
            }
            // Null goes out as an empty string and reads back as empty, not null; writeUTF throws
            // UTFDataFormatException above 65535 encoded bytes.
            out.writeUTF(v == null ? "" : v);
            return v;
        }

        int int32(int v) throws IOException {
            if (in != null) {
                return in.readInt();
            }
            out.writeInt(v);
            return v;
        }

        float float32(float v) throws IOException {
            if (in != null) {
                return in.readFloat();
            }
            out.writeFloat(v);
            return v;
        }

        boolean bool(boolean v) throws IOException {
            if (in != null) {
                return in.readBoolean();
            }
            out.writeBoolean(v);
            return v;
        }

        byte[] bytes(byte[] v) throws IOException {
            // When reading, the argument is ignored and the length comes from the stream; when
            // writing, null becomes a zero-length array.
            byte[] data = in != null ? new byte[in.readInt()] : v == null ? new byte[0] : v;
            if (in != null) {
                in.readFully(data);
                return data;
            }
            out.writeInt(data.length);
            out.write(data);
            // Returns the original argument, so a null Data field stays null after encoding.
            return v;
        }

        Vector3 vector3(Vector3 v) throws IOException {
            // Substituting zeros also covers reading, where the freshly built packet's field is
            // still null.
            Vector3 value = v == null ? new Vector3(0, 0, 0) : v;
            // Goes through float32 so one line serves both directions: on read the components come
            // from the stream, on write the rebuilt vector is thrown away and v is returned.
            value = new Vector3(float32(value.x()), float32(value.y()), float32(value.z()));
            return in != null ? value : v;
        }

        Vector2 vector2(Vector2 v) throws IOException {
            Vector2 value = v == null ? new Vector2(0, 0) : v;
            value = new Vector2(float32(value.x()), float32(value.y()));
            return in != null ? value : v;
        }

        CreateEntityResponseCode code(CreateEntityResponseCode v) throws IOException {
            if (in != null) {
                // A byte beyond the number of constants throws ArrayIndexOutOfBoundsException.
                return CreateEntityResponseCode.values()[in.readUnsignedByte()];
            }
            // ResponseCode has to be set before encoding, since a null code fails on ordinal().
            out.writeByte(v.ordinal());
            return v;
        }

        McApiPacket packet(McApiPacket v) throws IOException {
            if (in == null) {
                // v has to be non-null when writing, which also holds for the nested Event and
                // Effect fields.
                out.writeByte(TYPES.indexOf(v.getClass()));
            } else {
                int type = in.readUnsignedByte();
                // Valid type bytes run from 0 to 21; anything higher ends decoding with an
                // IOException.
                if (type >= TYPES.size()) {
                    throw new IOException("Unknown packet type " + type);
                }
                try {
                    // The argument is discarded when reading; a new instance of the listed class
                    // is filled in by io below.
                    v = TYPES.get(type).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException exception) {
                    throw new IOException(exception);
                }
            }
            v.io(this);
            return v;
        }
    }

    /**
     * The empty default io makes field-less packets such as Logout, Ping and ClearEffects a single
     * type byte on the wire.
     */
    public abstract static class McApiPacket {
        // Reads or writes this packet's fields in declaration order.
        void io(Io io) throws IOException {
        }
    }

    public static final class LoginRequestPacket extends McApiPacket {
        public String LoginToken;

        @Override
        void io(Io io) throws IOException {
            LoginToken = io.string(LoginToken);
        }
    }

    public static final class LogoutRequestPacket extends McApiPacket {
    }

    public static final class PingRequestPacket extends McApiPacket {
    }

    public static final class AcceptResponsePacket extends McApiPacket {
        public String SessionToken;

        @Override
        void io(Io io) throws IOException {
            SessionToken = io.string(SessionToken);
        }
    }

    public static final class DenyResponsePacket extends McApiPacket {
        public String Reason;

        @Override
        void io(Io io) throws IOException {
            Reason = io.string(Reason);
        }
    }

    /**
     * With all three strings empty its body is 40 bytes: three 2-byte string lengths, two boolean
     * bytes, three 4-byte ints, 12 bytes of Position and 8 of Rotation.
     */
    public static final class CreateEntityRequestPacket extends McApiPacket {
        public String RequestId;
        public String WorldId;
        public String Name;
        public boolean Muted;
        public boolean Deafened;
        public int TalkBitmask;
        public int ListenBitmask;
        public int EffectBitmask;
        public Vector3 Position;
        public Vector2 Rotation;

        @Override
        void io(Io io) throws IOException {
            RequestId = io.string(RequestId);
            WorldId = io.string(WorldId);
            Name = io.string(Name);
            Muted = io.bool(Muted);
            Deafened = io.bool(Deafened);
            TalkBitmask = io.int32(TalkBitmask);
            ListenBitmask = io.int32(ListenBitmask);
            EffectBitmask = io.int32(EffectBitmask);
            Position = io.vector3(Position);
            Rotation = io.vector2(Rotation);
        }
    }

    public static final class CreateEntityResponsePacket extends McApiPacket {
        public String RequestId;
        public CreateEntityResponseCode ResponseCode;
        public int Id;

        @Override
        void io(Io io) throws IOException {
            RequestId = io.string(RequestId);
            // One byte holding the constant's ordinal: OK is 0, FAILED is 1.
            ResponseCode = io.code(ResponseCode);
            Id = io.int32(Id);
        }
    }

    public static final class DestroyEntityRequestPacket extends McApiPacket {
        public String RequestId;
        public int Id;

        @Override
        void io(Io io) throws IOException {
            RequestId = io.string(RequestId);
            Id = io.int32(Id);
        }
    }

    // Shared layout of the three string setters
    public abstract static class SetEntityStringRequestPacket extends McApiPacket {
        public int Id;
        public String Value;

        @Override
        void io(Io io) throws IOException {
            Id = io.int32(Id);
            Value = io.string(Value);
        }
    }

    /**
     * The three setters share one layout and differ on the wire only by type byte, 8, 9 or 10,
     * since TYPES lists the concrete classes and not their abstract parent.
     */
    public static final class SetEntityNameRequestPacket extends SetEntityStringRequestPacket {
    }

    public static final class SetEntityDescriptionRequestPacket extends SetEntityStringRequestPacket {
    }

    public static final class SetEntityWorldIdRequestPacket extends SetEntityStringRequestPacket {
    }

    public static final class SetEntityEffectBitmaskRequestPacket extends McApiPacket {
        public int Id;
        public int Value;

        @Override
        void io(Io io) throws IOException {
            Id = io.int32(Id);
            Value = io.int32(Value);
        }
    }

    public static final class SetEntityPositionRequestPacket extends McApiPacket {
        public int Id;
        public Vector3 Value;

        @Override
        void io(Io io) throws IOException {
            Id = io.int32(Id);
            Value = io.vector3(Value);
        }
    }

    public static final class SetEntityRotationRequestPacket extends McApiPacket {
        public int Id;
        public Vector2 Value;

        @Override
        void io(Io io) throws IOException {
            Id = io.int32(Id);
            Value = io.vector2(Value);
        }
    }

    public static final class ClearEffectsRequestPacket extends McApiPacket {
    }

    public static final class SetEffectRequestPacket extends McApiPacket {
        public int Bitmask;
        public McApiPacket Effect;

        @Override
        void io(Io io) throws IOException {
            Bitmask = io.int32(Bitmask);
            // Effect carries its own type byte, so a ProximityEffect goes out as 16 followed by
            // three floats; decoding accepts any listed type in this slot.
            Effect = io.packet(Effect);
        }
    }

    public static final class ProximityEffect extends McApiPacket {
        public float MinRange;
        public float MaxRange;
        public float WetDry;

        @Override
        void io(Io io) throws IOException {
            MinRange = io.float32(MinRange);
            MaxRange = io.float32(MaxRange);
            WetDry = io.float32(WetDry);
        }
    }

    public static final class EntityAudioRequestPacket extends McApiPacket {
        public int Id;
        public int Timestamp;
        public float FrameLoudness;
        /**
         * Sent as its own int, apart from the 4-byte length that bytes writes before Data; nothing
         * here ties the two together.
         */
        public int Length;
        public byte[] Data;

        @Override
        void io(Io io) throws IOException {
            Id = io.int32(Id);
            Timestamp = io.int32(Timestamp);
            FrameLoudness = io.float32(FrameLoudness);
            Length = io.int32(Length);
            Data = io.bytes(Data);
        }
    }

    public static final class EventRequestPacket extends McApiPacket {
        public McApiPacket Event;

        @Override
        void io(Io io) throws IOException {
            // A queued OnEntityDestroyed for entity 7 arrives as type byte 18, then 20, then the
            // int 7.
            Event = io.packet(Event);
        }
    }

    public static final class OnNetworkEntityCreatedPacket extends McApiPacket {
        public int Id;

        @Override
        void io(Io io) throws IOException {
            Id = io.int32(Id);
        }
    }

    public static final class OnEntityDestroyedPacket extends McApiPacket {
        public int Id;

        @Override
        void io(Io io) throws IOException {
            Id = io.int32(Id);
        }
    }

    /**
     * Same layout as EntityAudioRequestPacket without the Length field.
     */
    public static final class OnEntityAudioDataReceivedPacket extends McApiPacket {
        public int Id;
        public int Timestamp;
        public float FrameLoudness;
        public byte[] Data;

        @Override
        void io(Io io) throws IOException {
            Id = io.int32(Id);
            Timestamp = io.int32(Timestamp);
            FrameLoudness = io.float32(FrameLoudness);
            Data = io.bytes(Data);
        }
    }
}
