/*
 * Part of the camera stand-in (see README, "Stand-ins"): the camera's Bluetooth LE side, reached
 * over a loopback TCP socket by the FastBle stand-in (its file describes the lines). The camera
 * advertises its name, address and service, and speaks one of two protocols:
 *  - "RXT" (service ffe0, notify ffe4, write ffe9): the text protocol. BT_Key_On is answered with
 *    SSID, then PSWD (or PSWE, the key bytes as the native cipher stand-in expects them), then the
 *    phone's ID turns the access point on (named RxtSsid plus the ID) and APOK follows. A camera
 *    that cannot serve answers BATL (battery low), NOWF (no Wi-Fi) or NWF1 (another phone).
 *  - "KEY" (service ff00, write ff01): BT_Key_On turns the access point on; nothing is answered.
 * Notifications go out in 20-byte packets, as over the air.
 */
package cameradevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

final class BluetoothSide {
    static final String RXT_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    static final String RXT_NOTIFY = "0000ffe4-0000-1000-8000-00805f9b34fb";
    static final String RXT_WRITE = "0000ffe9-0000-1000-8000-00805f9b34fb";
    static final String KEY_SERVICE = "0000ff00-0000-1000-8000-00805f9b34fb";
    static final String KEY_WRITE = "0000ff01-0000-1000-8000-00805f9b34fb";

    private final CameraDevice camera;
    private final ServerSocket server;

    BluetoothSide(CameraDevice camera, String host, int port) throws IOException {
        this.camera = camera;
        server = new ServerSocket(port, 8, InetAddress.getByName(host));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket), "camera-ble");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "camera-ble-accept");
        accept.setDaemon(true);
        accept.start();
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private String setting(String key) {
        return camera.deviceSetting(key).getAsString();
    }

    private boolean rxt() {
        return setting("BleModel").equals("RXT");
    }

    /** Flags, the complete name and the complete list of 128-bit service UUIDs. */
    private byte[] scanRecord() {
        byte[] name = setting("BleName").getBytes(StandardCharsets.UTF_8);
        String uuid = (rxt() ? RXT_SERVICE : KEY_SERVICE).replace("-", "");
        byte[] record = new byte[3 + 2 + name.length + 18 + 4];
        int i = 0;
        record[i++] = 2;
        record[i++] = 0x01;
        record[i++] = 0x06;
        record[i++] = (byte) (name.length + 1);
        record[i++] = 0x09;
        for (byte b : name) record[i++] = b;
        record[i++] = 17;
        record[i++] = 0x07;
        for (int k = 15; k >= 0; k--) record[i++] = (byte) Integer.parseInt(uuid.substring(2 * k, 2 * k + 2), 16);
        return Arrays.copyOf(record, i);
    }

    private void serve(Socket socket) {
        Session session = new Session(socket);
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null && camera.isPoweredOn()) {
                String[] parts = line.split(" ");
                switch (parts[0]) {
                    case "SCAN":
                        session.send("ADV " + setting("BleName") + "\t" + setting("BleAddress") + "\t" + hex(scanRecord()));
                        session.send("END");
                        break;
                    case "CONNECT":
                        session.send(parts.length > 1 && parts[1].equalsIgnoreCase(setting("BleAddress")) ? "OK" : "FAIL");
                        break;
                    case "NOTIFY":
                        session.send(rxt() && parts[1].equals(RXT_SERVICE) && parts[2].equals(RXT_NOTIFY) ? "OK" : "FAIL");
                        break;
                    case "WRITE":
                        boolean writable = rxt() ? parts[1].equals(RXT_SERVICE) && parts[2].equals(RXT_WRITE)
                                : parts[1].equals(KEY_SERVICE) && parts[2].equals(KEY_WRITE);
                        session.send(writable ? "OK" : "FAIL");
                        if (writable) session.received(new String(fromHex(parts.length > 3 ? parts[3] : ""), StandardCharsets.UTF_8));
                        break;
                    default:
                        session.send("FAIL");
                }
            }
        } catch (IOException e) {
            // the phone went away
        }
    }

    /** One phone's link: the text received so far and where the key exchange stands. */
    private final class Session {
        private final Socket socket;
        private final StringBuilder text = new StringBuilder();
        private int step;

        Session(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(String line) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        void notifyPhone(byte[] data) throws IOException {
            for (int i = 0; i < data.length; i += 20) {
                send("DATA " + RXT_SERVICE + " " + RXT_NOTIFY + " " + hex(Arrays.copyOfRange(data, i, Math.min(data.length, i + 20))));
            }
        }

        void notifyPhone(String message) throws IOException {
            notifyPhone(message.getBytes(StandardCharsets.UTF_8));
        }

        void received(String data) throws IOException {
            if (!rxt()) {
                if (data.equals("BT_Key_On")) camera.accessPointOn();
                return;
            }
            text.append(data);
            while (true) {
                String message;
                int end = text.indexOf("\r\n");
                if (text.toString().startsWith("BT_Key_On")) {
                    message = "BT_Key_On";
                    text.delete(0, message.length());
                } else if (end >= 0) {
                    message = text.substring(0, end);
                    text.delete(0, end + 2);
                } else {
                    return;
                }
                answer(message);
            }
        }

        private void answer(String message) throws IOException {
            if (message.equals("BT_Key_On")) {
                if (camera.deviceSetting("BatteryLevel").getAsInt() <= 0) {
                    notifyPhone("BATL\r\n");
                } else if (!camera.deviceSetting("WifiSupported").getAsBoolean()) {
                    notifyPhone("NOWF\r\n");
                } else if (camera.otherPhoneJoined()) {
                    notifyPhone("NWF1\r\n");
                } else {
                    step = 1;
                    notifyPhone("SSID:" + setting("RxtSsid") + "\r\n");
                }
            } else if (message.equals("$OK$") && step == 1) {
                step = 2;
                String key = CameraDevice.decode(camera.value("WifiKey"));
                if (camera.deviceSetting("BlePswEncrypted").getAsBoolean()) {
                    byte[] head = "PSWE ".getBytes(StandardCharsets.UTF_8);
                    byte[] body = key.getBytes(StandardCharsets.UTF_8);
                    byte[] tail = "\r\n".getBytes(StandardCharsets.UTF_8);
                    byte[] all = new byte[head.length + body.length + tail.length];
                    System.arraycopy(head, 0, all, 0, head.length);
                    System.arraycopy(body, 0, all, head.length, body.length);
                    System.arraycopy(tail, 0, all, head.length + body.length, tail.length);
                    notifyPhone(all);
                } else {
                    notifyPhone("PSWD:" + key + "\r\n");
                }
            } else if (message.startsWith("ID") && step == 2) {
                step = 3;
                camera.setValue("ESSID", setting("RxtSsid") + message.substring(2).toUpperCase(Locale.ROOT));
                camera.accessPointOn();
                notifyPhone("APOK\r\n");
            }
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
