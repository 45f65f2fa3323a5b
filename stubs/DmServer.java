// Stand-in for the site's servers that command the signage PCs: the load balancer (UDP), the
// device manager (DM, TCP) and the log gatherer (LG, UDP), written from the client's side of
// each exchange. Run from the project root: java stubs/DmServer.java
// It listens on 127.0.0.1 on jmon.ini's LoadBalancePort and [LG] Port, and on a TCP port of
// its own for the DM; it prints what the client sends and sends the commands typed on stdin.
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class DmServer {
    // DmHndl's constants, by code
    static final String[] NAMES = {"UnknownCMD", "RestartPC", "RestartSW", "UploadFile", "ProgVersion",
        "KeepAlive", "KeepAliveAck", "DownloadOK", "DownloadFail", "SetBrightness", "SetContrast",
        "SetDevice", "DisplayPage", "RefreshData", "SyncDisplay", "ReqIniFile", "RefreshFile",
        "SetWebServer", "SetIniFileLoc", "SetLogging", "MonitorStat", "DisplayPage2", "RefreshPage",
        "ShutdownPC", "PageShown", "SetMacAddr", "PowerTime"};
    static final String USAGE = "usage: webserver HOST:PORT INI | display HTML [FILE STARTROW NUMPAGE]... | send CODE [TEXT]";
    static final InetAddress HOST = InetAddress.getLoopbackAddress();
    static volatile Socket client;

    public static void main(String[] args) throws Exception {
        Properties ini = new Properties();
        ini.load(new FileReader("jmon.ini"));
        DatagramSocket lb = new DatagramSocket(Integer.parseInt(ini.getProperty("LoadBalancePort")), HOST);
        DatagramSocket lg = new DatagramSocket(Integer.parseInt(ini.getProperty("Port")), HOST);
        ServerSocket dm = new ServerSocket(0, 1, HOST);
        System.out.println("load balancer on udp " + lb.getLocalPort() + ", DM on tcp " + dm.getLocalPort() + ", LG on udp " + lg.getLocalPort());
        System.out.println(USAGE);
        daemon(() -> loadBalancer(lb, dm.getLocalPort()));
        daemon(() -> logGatherer(lg));
        daemon(() -> deviceManager(dm));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) command(line.trim().split("\\s+", 3));
        }
        System.exit(0);
    }

    interface Loop { void run() throws Exception; }

    static void daemon(Loop loop) {
        Thread t = new Thread(() -> {
            try { loop.run(); } catch (Exception e) { System.out.println(e); }
        });
        t.setDaemon(true);
        t.start();
    }

    // Answers LoadBalHndl.sendReqLoc: type, 0, the DM's port (4 bytes), the DM's address (16 bytes)
    static void loadBalancer(DatagramSocket lb, int dmPort) throws Exception {
        while (true) {
            DatagramPacket req = new DatagramPacket(new byte[26], 26);
            lb.receive(req);
            System.out.println("LB <- " + text(req.getData(), 0, 5) + " from " + text(req.getData(), 10, 16)
                + " port " + ByteBuffer.wrap(req.getData(), 6, 4).getInt());
            byte[] resp = new byte[26];
            System.arraycopy("SORSP".getBytes(), 0, resp, 0, 5);
            ByteBuffer.wrap(resp, 6, 4).putInt(dmPort);
            byte[] ip = HOST.getHostAddress().getBytes();
            System.arraycopy(ip, 0, resp, 10, ip.length);
            lb.send(new DatagramPacket(resp, resp.length, req.getSocketAddress()));
        }
    }

    // Prints the message of each LogMgr.log packet: a 100-byte header, then the text
    static void logGatherer(DatagramSocket lg) throws Exception {
        while (true) {
            DatagramPacket pkt = new DatagramPacket(new byte[2048], 2048);
            lg.receive(pkt);
            System.out.println("LG <- " + text(pkt.getData(), 100, pkt.getLength() - 100));
        }
    }

    // One client at a time; prints each frame: bytes 0-1 length, 5 code, 6-7 data length, then the data
    static void deviceManager(ServerSocket dm) throws Exception {
        while (true) {
            try (Socket s = dm.accept()) {
                client = s;
                System.out.println("DM: client connected from " + s.getRemoteSocketAddress());
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    byte[] frame = new byte[in.readUnsignedShort()];
                    in.readFully(frame, 2, frame.length - 2);
                    int code = frame[5] & 0xFF;
                    System.out.println("DM <- " + name(code) + " " + text(frame, 8, frame.length - 8));
                }
            } catch (Exception e) {
                System.out.println("DM: client gone (" + e + ")");
            }
            client = null;
        }
    }

    static void command(String[] cmd) {
        try {
            if (cmd[0].equals("webserver") && cmd.length == 3 && cmd[1].contains(":")) {
                byte[] ip = cmd[1].getBytes(), ini = cmd[2].getBytes();
                // [ip length, 2 bytes][ip][ini length, 4 bytes][ini]
                send(0x11, ByteBuffer.allocate(6 + ip.length + ini.length).putShort((short) ip.length).put(ip)
                    .putInt(ini.length).put(ini).array());
            } else if (cmd[0].equals("display") && cmd.length > 1) {
                String[] files = cmd.length > 2 ? cmd[2].split("\\s+") : new String[0];
                if (files.length % 3 != 0) throw new IllegalArgumentException();
                String data = "1," + cmd[1] + "," + files.length / 3 + ",";
                for (String f : files) data += f + ",";
                send(0x15, data(data));
            } else if (cmd[0].equals("send") && cmd.length > 1) {
                send(Integer.parseInt(cmd[1], 16), data(cmd.length > 2 ? cmd[2] : ""));
            } else {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException e) {
            System.out.println(USAGE);
        } catch (Exception e) {
            System.out.println("not sent: " + e);
        }
    }

    static byte[] data(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(2 + b.length).putShort((short) b.length).put(b).array();
    }

    static void send(int code, byte[] body) throws Exception {
        if (code < 0 || code > 0xFF) throw new IllegalArgumentException();
        Socket s = client;
        if (s == null) throw new Exception("no client connected");
        byte[] frame = ByteBuffer.allocate(6 + body.length).putShort((short) (6 + body.length))
            .put(new byte[3]).put((byte) code).put(body).array();
        OutputStream out = s.getOutputStream();
        out.write(frame);
        System.out.println("DM -> " + name(code));
    }

    static String name(int code) {
        return String.format("%02X ", code) + (code < NAMES.length ? NAMES[code] : "?");
    }

    static String text(byte[] b, int from, int len) {
        String s = new String(b, from, Math.max(len, 0), StandardCharsets.UTF_8);
        int end = s.indexOf(0);
        return end < 0 ? s : s.substring(0, end);
    }
}
