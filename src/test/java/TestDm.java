import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The tests' side of the client: its load balancer, DM, web server and log, and waits. */
class TestDm {
    static final InetAddress HOST = InetAddress.getLoopbackAddress();
    /**
     * Today's log, as in log/webclnt20261210.log; the date is fixed when the class loads.
     */
    static final Path LOG = Path.of("log", "webclnt" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");

    static int ini(String section, String key) throws Exception {
        FileParser ini = new FileParser();
        ini.open("jmon.ini");
        return Integer.parseInt(ini.get(section, key));
    }

    /** Starts client, a thread that runs StartupMod.StartProc, answers its load balancer request
     *  with a new DM port and returns the DM's end of the connection. */
    static Socket connect(Thread client) throws Exception {
        // Both sockets are bound before the client starts, so its load balancer request cannot
        // arrive unheard; port 0 takes any free port.
        try (ServerSocket dm = new ServerSocket(0, 1, HOST);
             DatagramSocket lb = new DatagramSocket(ini("Config", "LoadBalancePort"), HOST)) {
            client.start();
            lb.setSoTimeout(30000);
            dm.setSoTimeout(30000);
            DatagramPacket req = new DatagramPacket(new byte[26], 26);
            lb.receive(req);
            byte[] resp = ByteBuffer.allocate(26).put("SORSP".getBytes()).put((byte) 0)
                .putInt(dm.getLocalPort()).put(HOST.getHostAddress().getBytes()).array();
            lb.send(new DatagramPacket(resp, resp.length, req.getSocketAddress()));
            Socket s = dm.accept();
            s.setSoTimeout(30000);
            return s;
        }
    }

    /** A web server on stubs/web, as python3's http.server serves it */
    static HttpServer web() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        http.createContext("/", ex -> {
            File f = new File("stubs/web", ex.getRequestURI().getPath());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            // For an empty body, -1 sends no body; a path that is not a file gives 404.
            ex.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        return http;
    }

    /** A frame as DmHndl.run parses it: length, three zeros, code, then the body */
    static byte[] frame(int code, byte[] body) {
        // The length counts its own two bytes: an empty text frame with code 0x05 is 8 bytes, 00
        // 08 00 00 00 05 00 00.
        return ByteBuffer.allocate(6 + body.length).putShort((short) (6 + body.length))
            .put(new byte[3]).put((byte) code).put(body).array();
    }

    static byte[] frame(int code, String data) {
        byte[] b = data.getBytes(StandardCharsets.UTF_8);
        // The text is prefixed by its UTF-8 byte count, so "josé" counts 5.
        return frame(code, ByteBuffer.allocate(2 + b.length).putShort((short) b.length).put(b).array());
    }

    /** Reads the client's frames until one with one of codes; returns its code in hex, a space and its data */
    static String next(Socket s, int... codes) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        while (true) {
            byte[] f = new byte[in.readUnsignedShort()];
            // The body is read in at offset 2, so indexes match the frame: code at 5, text from 8.
            in.readFully(f, 2, f.length - 2);
            for (int code : codes) {
                // Frames with other codes are dropped.
                if (f[5] == code) return String.format("%02X ", code) + new String(f, 8, f.length - 8);
            }
        }
    }

    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Polls every 200 ms and fails after 30 s.
        for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(200)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
        }
    }

    /**
     * A file that does not exist reads as "", so waits keep polling until it appears.
     */
    static String read(Path p) {
        try {
            return Files.readString(p);
        } catch (IOException e) {
            return "";
        }
    }

    /** Waits for text in the day's log after its first mark characters */
    static void waitLog(int mark, String text) throws Exception {
        waitFor(text, () -> read(LOG).indexOf(text, mark) >= 0);
    }

    static String md5(Path p) throws Exception {
        // Uppercase hex, the form compared with the lists' CHECKSUM values.
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(p)));
    }

    /** FILENAME and CHECKSUM of each row of a file list under stubs/web/jmon */
    static Map<String, String> fileList(String list) {
        // Rows are sorted by name; a name listed twice keeps its last checksum.
        Map<String, String> rows = new TreeMap<>();
        Matcher m = Pattern.compile("FILENAME=\"([^\"]+)\" CHECKSUM=\"([^\"]+)\"").matcher(read(Path.of("stubs/web/jmon", list)));
        while (m.find()) rows.put(m.group(1), m.group(2));
        return rows;
    }
}
