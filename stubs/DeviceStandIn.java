/*
 * Device stand-in: plays the telescope hardware that this machine lacks, for trying and testing
 * the program. It is not the real firmware of any device. Run with the JDK's single-file launch:
 *
 *   java stubs/DeviceStandIn.java PORT BOARD...
 *
 * It listens on TCP 127.0.0.1:PORT and plays either a hand control on a serial line (reach it
 * through socat, see README.md) or a WiFi module with the aux bus behind it. Each BOARD is
 * NAME:key=value,... (versions as major.minor.build, numbers decimal or 0x hex):
 *   hc:boot=3.1.0,platform=0x11             the hand control on the serial line (serial role)
 *   wifi:ver=TEXT,heartbeat                 the WiFi module (WiFi role): TEXT answers "ver";
 *                                           heartbeat sends its UDP heartbeat to port 55555
 *   auxN:app=7.10.5000,model=22,...         a board at aux bus address N (13, 14, 16, 180)
 * More keys of any board: boot=V, platform=N and bootmodel=N (BootInfo bytes 12 and 13),
 * model=N (answer to the aux model command), booting (stuck in its boot loader),
 * mem@ADDR=HEX (memory content), drive=FOLDER (a camera's USB drive, present while on).
 * Memory not set reads 0xFF. A write changes memory; when a board is reset its application
 * version becomes the version in the header of the last package written to it. A camera takes
 * the version of the firmware copied to its drive from the file's first 4 bytes (big-endian).
 */

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each accepted TCP connection gets its own reader thread and Connection, which appends incoming
 * bytes to a buffer and calls step until more bytes are needed. All connections share the boards
 * and the pass-through flag, and each batch of bytes is handled while holding the lock on this
 * object, so their state changes one batch at a time. step routes the buffer to the WiFi command
 * parser, to the hand control's boot-loader check, to the Plus handler for packets whose length
 * word and CRC check out, or to auxCommand for aux frames whose bytes sum to zero, and drops one
 * byte when nothing matches. Boards keep their memory in 4096-byte pages created on first write. A
 * board's boot loader stores the last Plus reply it sent, so a type 8 request makes it send that
 * reply again.
 */
public class DeviceStandIn {

    /** One board: the hand control on the line, or a board on the aux bus. */
    static class Board {
        final String name;
        final int address;          // aux bus address, -1 for the hand control on the line
        int app;
        int boot;
        int platform;
        int bootModel;
        Integer model;
        boolean inBoot;
        int lastWritten = -1;       // version in the header of the last package written
        int readAddress;
        int readLength;
        byte[] lastReply;
        File drive;
        int driveVersion = -1;
        long silentUntil;
        final Map<Integer, byte[]> pages = new HashMap<>();

        Board(String name, int address) {
            this.name = name;
            this.address = address;
        }

        byte[] read(int address, int length) {
            byte[] result = new byte[length];
            for (int i = 0; i < length; i++) {
                byte[] page = pages.get((address + i) >>> 12);
                result[i] = page == null ? (byte) 0xFF : page[(address + i) & 0xFFF];
            }
            return result;
        }

        void write(int address, byte[] data, int offset, int length) {
            for (int i = 0; i < length; i++) {
                byte[] page = pages.computeIfAbsent((address + i) >>> 12, k -> {
                    byte[] p = new byte[4096];
                    Arrays.fill(p, (byte) 0xFF);
                    return p;
                });
                page[(address + i) & 0xFFF] = data[offset + i];
            }
        }

        void leaveBoot(String why) {
            inBoot = false;
            if (lastWritten != -1) {
                app = lastWritten;
                lastWritten = -1;
            }
            log(name + " leaves its boot loader (" + why + "), app version " + version(app));
        }
    }

    final int port;
    Board lineHc;
    final Map<Integer, Board> aux = new HashMap<>();
    String wifiVersion;
    boolean heartbeat;
    boolean passThrough;

    DeviceStandIn(String[] args) {
        port = Integer.parseInt(args[0]);
        for (int i = 1; i < args.length; i++) {
            String[] nameAndKeys = args[i].split(":", 2);
            String name = nameAndKeys[0];
            Board board = null;
            if (name.equals("hc")) {
                board = lineHc = new Board("hand control", -1);
            } else if (name.startsWith("aux")) {
                int address = number(name.substring(3));
                board = new Board("aux board " + address, address);
                aux.put(address, board);
            } else if (!name.equals("wifi")) {
                throw new IllegalArgumentException("unknown board " + name);
            }
            String keys = nameAndKeys.length > 1 ? nameAndKeys[1] : "";
            for (String pair : keys.split(",")) {
                String[] kv = pair.split("=", 2);
                String key = kv[0];
                String value = kv.length > 1 ? kv[1] : "";
                if (key.isEmpty()) {
                    continue;
                } else if (board == null && key.equals("ver")) {
                    wifiVersion = value;
                } else if (board == null && key.equals("heartbeat")) {
                    heartbeat = true;
                } else if (board == null) {
                    throw new IllegalArgumentException("unknown key " + key);
                } else if (key.equals("app")) {
                    board.app = parseVersion(value);
                } else if (key.equals("boot")) {
                    board.boot = parseVersion(value);
                } else if (key.equals("platform")) {
                    board.platform = number(value);
                } else if (key.equals("bootmodel")) {
                    board.bootModel = number(value);
                } else if (key.equals("model")) {
                    board.model = number(value);
                } else if (key.equals("booting")) {
                    board.inBoot = true;
                } else if (key.equals("drive")) {
                    board.drive = new File(value);
                } else if (key.startsWith("mem@")) {
                    byte[] data = hex(value);
                    board.write(number(key.substring(4)), data, 0, data.length);
                } else {
                    throw new IllegalArgumentException("unknown key " + key);
                }
            }
        }
        if ((lineHc == null) == (wifiVersion == null)) {
            throw new IllegalArgumentException("give either hc or wifi");
        }
    }

    static int number(String s) {
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    static int parseVersion(String s) {
        String[] p = s.split("\\.");
        return Integer.parseInt(p[0]) << 24 | Integer.parseInt(p[1]) << 16 | Integer.parseInt(p[2]);
    }

    static String version(int v) {
        return String.format("%d.%d.%04d", v >>> 24, (v >> 16) & 0xff, v & 0xffff);
    }

    static byte[] hex(String s) {
        byte[] result = new byte[s.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    static void log(String s) {
        System.out.println("[stand-in] " + s);
        System.out.flush();
    }

    // ---------------------------------------------------------------- framing

    static int crc16(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xffff;
        }
        return crc;
    }

    static byte[] plusPacket(byte[] raw) {
        ByteBuffer bb = ByteBuffer.allocate(raw.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) (raw.length + 4)).put(raw);
        bb.order(ByteOrder.BIG_ENDIAN).putShort((short) crc16(bb.array(), 0, raw.length + 2));
        return bb.array();
    }

    static byte[] auxFrame(int source, int destination, int command, byte[] params) {
        byte[] frame = new byte[params.length + 6];
        frame[0] = 0x3B;
        frame[1] = (byte) (params.length + 3);
        frame[2] = (byte) source;
        frame[3] = (byte) destination;
        frame[4] = (byte) command;
        System.arraycopy(params, 0, frame, 5, params.length);
        int sum = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            sum += frame[i] & 0xff;
        }
        frame[frame.length - 1] = (byte) -sum;
        return frame;
    }

    // ---------------------------------------------------------------- one connection

    class Connection {
        final OutputStream out;
        byte[] buffer = new byte[0];
        long lastData;
        boolean commandMode;

        Connection(OutputStream out) {
            this.out = out;
        }

        void send(byte[] data) throws IOException {
            out.write(data);
            out.flush();
        }

        void received(byte[] data) throws IOException {
            long now = System.currentTimeMillis();
            if (now - lastData > 150 && !commandMode) {
                buffer = new byte[0];        // a stale partial packet
            }
            lastData = now;
            int old = buffer.length;
            buffer = Arrays.copyOf(buffer, old + data.length);
            System.arraycopy(data, 0, buffer, old, data.length);
            while (buffer.length > 0 && step()) {
            }
        }

        void consume(int n) {
            buffer = Arrays.copyOfRange(buffer, n, buffer.length);
        }

        /** Handles what starts the buffer; false when more bytes are needed. */
        boolean step() throws IOException {
            if (wifiVersion != null && commandMode) {
                String text = new String(buffer, StandardCharsets.ISO_8859_1);
                int end = text.indexOf('\n');
                if (end < 0) {
                    return false;
                }
                consume(end + 1);
                command(text.substring(0, end).trim());
                return true;
            }
            if (wifiVersion != null) {
                String text = new String(buffer, StandardCharsets.ISO_8859_1);
                if (text.startsWith("$$$")) {
                    consume(3);
                    commandMode = true;
                    send("CMD\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return true;
                }
                if ("$$$".startsWith(text)) {
                    return false;
                }
            } else if (!lineHc.inBoot) {
                for (byte b : buffer) {
                    if (b == (byte) 0x8A) {
                        lineHc.inBoot = true;
                        log("hand control enters its boot loader");
                    }
                }
                buffer = new byte[0];
                return false;
            }
            boolean waiting = false;
            if (buffer.length >= 2) {
                int length = (buffer[0] & 0xff) | (buffer[1] & 0xff) << 8;
                if (length >= 5 && length <= 5005) {
                    if (buffer.length < length) {
                        waiting = true;
                    } else if (crc16(buffer, 0, length) == 0) {
                        byte[] raw = Arrays.copyOfRange(buffer, 2, length - 2);
                        consume(length);
                        plus(raw);
                        return true;
                    }
                }
            }
            boolean auxReachable = lineHc == null || passThrough;
            if (buffer[0] == 0x3B && auxReachable && buffer.length >= 2) {
                int length = buffer[1];
                if (length >= 3 && length <= 13) {
                    if (buffer.length < length + 3) {
                        waiting = true;
                    } else {
                        int sum = 0;
                        for (int i = 1; i < length + 3; i++) {
                            sum += buffer[i] & 0xff;
                        }
                        if ((sum & 0xff) == 0) {
                            byte[] frame = Arrays.copyOf(buffer, length + 3);
                            consume(length + 3);
                            auxCommand(frame);
                            return true;
                        }
                    }
                }
            } else if (buffer[0] == 0x3B && auxReachable) {
                waiting = true;
            }
            if (waiting || buffer.length < 2) {
                return false;
            }
            consume(1);                      // not the start of anything we know
            return true;
        }

        void command(String line) throws IOException {
            String answer;
            if (line.equals("ver")) {
                answer = wifiVersion;
            } else if (line.startsWith("set u i ")) {
                answer = "AOK";
            } else if (line.equals("exit")) {
                answer = "EXIT";
                commandMode = false;
            } else {
                answer = "ERR";
            }
            log("wifi command '" + line + "' answers " + answer);
            send((answer + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }

        /** A Plus packet: for the line's hand control, or in the pass-through for a booting board. */
        void plus(byte[] raw) throws IOException {
            if (lineHc != null && !passThrough) {
                boot(lineHc, raw);
                return;
            }
            if (lineHc != null && raw.length == 7 && raw[0] == 0x20 && raw[1] == 0) {
                int baud = ByteBuffer.wrap(raw, 3, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (baud == 0) {
                    passThrough = false;
                    log("pass-through ends");
                }
                send(plusPacket(new byte[]{6}));
                return;
            }
            for (Board board : aux.values()) {
                if (board.inBoot) {
                    boot(board, raw);
                    return;
                }
            }
        }

        /** The boot loader of a board answers a Plus request. */
        void boot(Board board, byte[] raw) throws IOException {
            ByteBuffer in = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            int type = raw[0] & 0xff;
            byte[] answer = null;
            if (type == 2 && raw.length >= 2) {
                int request = raw[1];
                if (request == 2) {
                    answer = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putInt(board.boot).array();
                } else if (request == 9) {
                    answer = new byte[33];
                    answer[0] = 1;
                    answer[1 + 12] = (byte) board.platform;
                    answer[1 + 13] = (byte) board.bootModel;
                } else if (request == 0x0A) {
                    answer = new byte[]{6};
                } else if (request == 1) {
                    byte[] data = board.read(board.readAddress, board.readLength);
                    answer = new byte[data.length + 1];
                    answer[0] = 1;
                    System.arraycopy(data, 0, answer, 1, data.length);
                } else if (request == 7) {
                    board.leaveBoot("execute code");
                } else if (request == 8 && board == lineHc) {
                    passThrough = true;
                    log("pass-through starts");
                    answer = new byte[]{6};
                }
            } else if (type == 4 && raw.length == 7) {
                board.readAddress = in.getInt(1);
                board.readLength = in.getShort(5) & 0xffff;
                answer = raw;
            } else if (type == 3 && raw.length > 5) {
                int address = in.getInt(1);
                if (raw.length >= 5 + 16 && raw[5] == 'C' && raw[6] == 'F' && raw[7] == 'M') {
                    board.lastWritten = in.getInt(5 + 8);
                    log(board.name + " receives a package of version " + version(board.lastWritten)
                            + " at 0x" + Integer.toHexString(address));
                }
                board.write(address, raw, 5, raw.length - 5);
                answer = new byte[]{6};
            } else if (type == 9) {
                board.leaveBoot("reset");
            } else if (type == 8 && board.lastReply != null) {
                send(board.lastReply);
            }
            if (answer != null) {
                board.lastReply = plusPacket(answer);
                send(board.lastReply);
            }
        }

        /** A frame on the aux bus; the board it is for answers. */
        void auxCommand(byte[] frame) throws IOException {
            int source = frame[2] & 0xff;
            int destination = frame[3] & 0xff;
            int command = frame[4] & 0xff;
            byte[] params = Arrays.copyOfRange(frame, 5, frame.length - 1);
            Board board = aux.get(destination);
            if (board == null || board.inBoot || System.currentTimeMillis() < board.silentUntil) {
                return;
            }
            byte[] answer = null;
            if (command == 0xFE) {
                answer = ByteBuffer.allocate(4).putInt(board.app).array();
            } else if (command == 0x05 && board.model != null) {
                answer = new byte[]{(byte) (int) board.model};
            } else if (command == 0x8A) {
                board.inBoot = true;
                log(board.name + " enters its boot loader");
            } else if (command == 0x50) {
                answer = new byte[0];
            } else if (command == 0xF6 && board.drive != null) {
                if (params.length > 0) {
                    drive(board, params[0] == 1);
                }
                answer = new byte[]{(byte) (board.drive.isDirectory() ? 1 : 0)};
            } else if (command == 0x9E && board.driveVersion != -1) {
                board.app = board.driveVersion;
                board.driveVersion = -1;
                board.silentUntil = System.currentTimeMillis() + 1500;
                log(board.name + " reboots into version " + version(board.app));
            }
            if (answer != null) {
                send(auxFrame(destination, source, command, answer));
            }
        }

        /** Turns a camera's USB drive on or off; off takes in the firmware copied to it. */
        void drive(Board board, boolean on) throws IOException {
            File firmware = new File(board.drive, "starsense");
            if (on) {
                board.drive.mkdirs();
            } else if (board.drive.isDirectory()) {
                if (firmware.length() >= 4) {
                    board.driveVersion = ByteBuffer.wrap(Files.readAllBytes(firmware.toPath())).getInt();
                }
                for (File f : board.drive.listFiles()) {
                    f.delete();
                }
                board.drive.delete();
            }
            log(board.name + " USB drive " + (on ? "on" : "off"));
        }
    }

    // ---------------------------------------------------------------- main

    void serve() throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        log("listening on 127.0.0.1:" + port + (wifiVersion != null ? " as a WiFi module" : " as a serial hand control"));
        if (heartbeat) {
            Thread beat = new Thread(this::heartbeat, "heartbeat");
            beat.setDaemon(true);
            beat.start();
        }
        while (true) {
            Socket socket = server.accept();
            log("connection from " + socket.getRemoteSocketAddress());
            Thread reader = new Thread(() -> read(socket), "connection");
            reader.start();
        }
    }

    void read(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            Connection connection = new Connection(s.getOutputStream());
            byte[] data = new byte[8192];
            int n;
            while ((n = in.read(data)) > 0) {
                synchronized (this) {
                    connection.received(Arrays.copyOf(data, n));
                }
            }
        } catch (IOException ex) {
            log("connection error: " + ex);
        }
        log("connection closed");
    }

    /** Sends the WiFi module's heartbeat from this stand-in's port number, once a second. */
    void heartbeat() {
        try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
            byte[] payload = new byte[16];
            ByteBuffer.wrap(payload).putShort(8, (short) port);
            while (true) {
                socket.send(new DatagramPacket(payload, payload.length, InetAddress.getLoopbackAddress(), 55555));
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException ex) {
            log("heartbeat stops: " + ex);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/DeviceStandIn.java PORT BOARD...  (see the top of this file)");
            System.exit(2);
        }
        new DeviceStandIn(args).serve();
    }
}
