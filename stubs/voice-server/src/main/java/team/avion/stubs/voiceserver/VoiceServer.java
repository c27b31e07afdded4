// Stand-in for the voice server the mod logs in to: a console program speaking the mod's TCP
// protocol on loopback. Its codec covers its own side of the wire; type bytes mirror the table at
// the top of the mod's McPackets.
package team.avion.stubs.voiceserver;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.UUID;

public final class VoiceServer {
    private final ServerSocket server;
    private final String loginToken;
    private final PrintStream out;
    private final Map<Integer, Entity> entities = new TreeMap<>();
    // Proximity effects by bitmask: min range, max range, wet/dry
    private final Map<Integer, float[]> effects = new TreeMap<>();
    // Encoded EventRequest packets, sent after the replies of the logged-in link's next frame
    private final List<byte[]> events = new ArrayList<>();
    private int nextId = 1;
    private int talkTimestamp;
    private Socket link;

    public VoiceServer(int port, String loginToken, PrintStream out) {
        try {
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.loginToken = loginToken;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        VoiceServer server = new VoiceServer(Integer.parseInt(args[0]), args[1], System.out);
        server.start();
        System.out.println("voice server on 127.0.0.1:" + server.port());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            server.command(line);
        }
        Thread.currentThread().join(); // no console left: serve until killed
    }

    public int port() {
        return server.getLocalPort();
    }

    public void start() {
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    // A connection taken while close() was running is dropped, not served.
                    if (server.isClosed()) {
                        socket.close();
                        return;
                    }
                    daemon(() -> serve(socket));
                }
            } catch (IOException closed) {
            }
        });
    }

    public synchronized void close() {
        try {
            server.close();
            if (link != null) {
                link.close();
            }
        } catch (IOException ignored) {
        }
    }

    public synchronized String command(String line) {
        String[] args = line.trim().split("\\s+");
        String result;
        try {
            result = switch (args[0]) {
                case "client" -> {
                    entities.put(nextId, new Entity());
                    events.add(packet(18, (byte) 19, nextId));
                    yield "client " + nextId++;
                }
                case "talk" -> {
                    int id = known(args[1]);
                    events.add(packet(18, (byte) 21, id, talkTimestamp++, 1f, new byte[Integer.parseInt(args[2])]));
                    yield "talk " + id;
                }
                case "remove" -> {
                    destroy(known(args[1]));
                    yield "removed " + args[1];
                }
                case "list" -> list();
                case "kick" -> {
                    if (link != null) {
                        link.close();
                    }
                    link = null;
                    yield "kicked";
                }
                default -> "unknown command";
            };
        } catch (IOException | RuntimeException e) {
            result = "bad arguments: talk <id> <byte count>, remove <id>";
        }
        if (!result.isEmpty()) {
            out.println(result);
        }
        return result;
    }

    private int known(String id) {
        if (!entities.containsKey(Integer.parseInt(id))) {
            throw new IllegalArgumentException(id);
        }
        return Integer.parseInt(id);
    }

    private String list() {
        StringJoiner lines = new StringJoiner("\n");
        entities.forEach((id, e) -> lines.add("entity " + id + " name=" + e.name + " description=" + e.description
                + " world=" + e.world + " position=" + e.position[0] + "," + e.position[1] + "," + e.position[2]
                + " rotation=" + e.rotation[0] + "," + e.rotation[1] + " effects=" + e.effects));
        effects.forEach((bits, f) -> lines.add("effect " + bits + " proximity min=" + f[0] + " max=" + f[1] + " wetdry=" + f[2]));
        return lines.toString();
    }

    private void destroy(int id) throws IOException {
        if (entities.remove(id) != null) {
            events.add(packet(18, (byte) 20, id));
        }
    }

    // One link at a time: a socket that is not the logged-in link may only log in, and is closed
    // after any frame that leaves it without the link.
    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream reply = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                synchronized (this) {
                    answer(socket, new DataInputStream(new ByteArrayInputStream(frame)), reply);
                    if (link != socket) {
                        return;
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    private void answer(Socket socket, DataInputStream in, DataOutputStream reply) throws IOException {
        boolean wasLinked = link == socket;
        List<byte[]> replies = new ArrayList<>();
        for (int count = in.readUnsignedShort(); count > 0; count--) {
            int type = in.readUnsignedByte();
            if (type == 0) {
                if (in.readUTF().equals(loginToken)) {
                    if (link != null && link != socket) {
                        link.close();
                    }
                    link = socket;
                    replies.add(packet(3, UUID.randomUUID().toString()));
                    out.println("login accepted");
                } else {
                    replies.add(packet(4, "wrong login token"));
                    out.println("login refused");
                }
                continue;
            }
            if (link != socket) {
                throw new IOException("not logged in");
            }
            switch (type) {
                case 1 -> {
                    link = null;
                    out.println("logout");
                }
                case 2 -> {
                }
                case 14 -> effects.clear();
                case 5 -> {
                    String requestId = in.readUTF();
                    Entity e = new Entity();
                    e.world = in.readUTF();
                    e.name = in.readUTF();
                    in.skipBytes(10); // muted, deafened, talk and listen bits go unused
                    e.effects = in.readInt();
                    e.position = floats(in, 3);
                    e.rotation = floats(in, 2);
                    entities.put(nextId, e);
                    replies.add(packet(6, requestId, (byte) 0, nextId++));
                }
                case 7 -> {
                    in.readUTF();
                    destroy(in.readInt());
                }
                case 8 -> entity(in).name = in.readUTF();
                case 9 -> entity(in).description = in.readUTF();
                case 10 -> entity(in).world = in.readUTF();
                case 11 -> entity(in).effects = in.readInt();
                case 12 -> entity(in).position = floats(in, 3);
                case 13 -> entity(in).rotation = floats(in, 2);
                case 15 -> {
                    int bitmask = in.readInt();
                    if (in.readUnsignedByte() != 16) {
                        throw new IOException("unknown effect");
                    }
                    effects.put(bitmask, floats(in, 3));
                }
                case 17 -> {
                    int id = in.readInt();
                    int timestamp = in.readInt();
                    float loudness = in.readFloat();
                    in.readInt(); // the Length field repeats the data's length
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    events.add(packet(18, (byte) 21, id, timestamp, loudness, data));
                }
                default -> throw new IOException("unknown packet type " + type);
            }
        }
        if (wasLinked && link == socket) {
            replies.addAll(events);
            events.clear();
        }
        int size = 2;
        for (byte[] r : replies) {
            size += r.length;
        }
        reply.writeInt(size);
        reply.writeShort(replies.size());
        for (byte[] r : replies) {
            reply.write(r);
        }
        reply.flush();
    }

    // Unknown ids get a throwaway entity, so their set requests change nothing.
    private Entity entity(DataInputStream in) throws IOException {
        return entities.getOrDefault(in.readInt(), new Entity());
    }

    private static float[] floats(DataInputStream in, int count) throws IOException {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readFloat();
        }
        return values;
    }

    // A packet as its type byte and fields; a Byte field is a raw byte (an ordinal or nested type).
    private static byte[] packet(int type, Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(type);
        for (Object field : fields) {
            if (field instanceof String s) {
                data.writeUTF(s);
            } else if (field instanceof Integer i) {
                data.writeInt(i);
            } else if (field instanceof Float f) {
                data.writeFloat(f);
            } else if (field instanceof Byte b) {
                data.writeByte(b);
            } else {
                data.writeInt(((byte[]) field).length);
                data.write((byte[]) field);
            }
        }
        return bytes.toByteArray();
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private static final class Entity {
        String name = "";
        String description = "";
        String world = "";
        int effects;
        float[] position = new float[3];
        float[] rotation = new float[2];
    }
}
