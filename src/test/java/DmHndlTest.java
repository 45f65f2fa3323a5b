/*
 * Drives DmHndl as the DM would, through one connection kept in static fields: @BeforeAll starts
 * TestDm's web server on stubs/web, runs StartProc against TestDm's load balancer and DM sockets,
 * and drains the greeting. The numbered tests share state and must keep their order; test 4
 * deletes the logo that test 2 downloads. The unnumbered tests build DownloadTimerTask,
 * DisplayTimer and WebFiles directly, checking locking, page hand-off and download checks.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The DM's commands, on one connection that StartupMod.StartProc makes; the web server comes first. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DmHndlTest {
    static HttpServer web;
    static StartupMod mod;
    static Socket dm;
    static OutputStream out;

    @BeforeAll
    static void connect() throws Exception {
        web = TestDm.web();
        mod = new StartupMod();
        mod.Initialize();
        dm = TestDm.connect(new Thread(mod::StartProc));
        TestDm.next(dm, 0x04);  // its version, after its MAC
        out = dm.getOutputStream();
    }

    @Test
    @Order(1)
    void answersKeepAliveAndVersionFrameByFrame() throws Exception {
        // Log length before this test, so waitLog only matches text this test causes.
        int mark = TestDm.read(TestDm.LOG).length();
        byte[] version = TestDm.frame(0x04, "");
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        first.writeBytes(TestDm.frame(0x0D, "données.xml"));  // no data file shown: unused
        // Code 09 must only be logged as ignored, which waitLog checks below.
        first.writeBytes(TestDm.frame(0x09, "50"));
        first.writeBytes(TestDm.frame(0x05, ""));
        // Only the version frame's first three bytes go out now and the rest after 500 ms, so the
        // reader must join a frame split across two reads.
        first.write(version, 0, 3);
        out.write(first.toByteArray());
        Thread.sleep(500);
        out.write(version, 3, version.length - 3);
        // Replies come in frame order: the keep-alive's 06 with empty data, then the version.
        assertEquals("06 ", TestDm.next(dm, 0x04, 0x06));
        assertEquals("04 1.05.6", TestDm.next(dm, 0x04, 0x06));
        out.write(TestDm.frame(0x05, ""));
        assertEquals("06 ", TestDm.next(dm, 0x04, 0x06));
        TestDm.waitLog(mark, "Code [09], ignored");
        // 28 characters but 29 UTF-8 bytes, since é takes two.
        mod.DmHandler.send(mod.DmHandler.PageShown, "/home/josé/webfile/index.htm");  // PageShown, sized by its bytes
        assertEquals("18 /home/josé/webfile/index.htm", TestDm.next(dm, 0x18));
    }

    @Test
    @Order(2)
    void syncsTheWebServersFilesThenReportsStatus() throws Exception {
        // Every listed webfile is deleted and logo.svg altered so each must be fetched again;
        // stray.png is in no list, so it must be removed; client.ini must come back under config.
        Map<String, String> webfiles = TestDm.fileList("webfile/9000.xml");
        Map<String, String> images = TestDm.fileList("images/9001.xml");
        for (String f : webfiles.keySet()) Files.deleteIfExists(Path.of("webfile", f));
        Files.createDirectories(Path.of("images"));
        Files.writeString(Path.of("images", "logo.svg"), "changed");
        Files.writeString(Path.of("images", "stray.png"), "no list names it");
        Files.deleteIfExists(Path.of("config", "client.ini"));
        int mark = TestDm.read(TestDm.LOG).length();
        byte[] ip = ("127.0.0.1:" + web.getAddress().getPort()).getBytes();
        byte[] ini = "client.ini".getBytes();
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frames.writeBytes(TestDm.frame(0x05, ""));
        frames.writeBytes(TestDm.frame(0x11, ByteBuffer.allocate(6 + ip.length + ini.length).putShort((short) ip.length).put(ip)
            .putInt(ini.length).put(ini).array()));
        frames.writeBytes(TestDm.frame(0x04, ""));
        out.write(frames.toByteArray());
        // The keep-alive and version frames around 0x11 must still be answered, so the reader
        // keeps parsing after it.
        assertEquals("06 ", TestDm.next(dm, 0x04, 0x06));
        assertEquals("04 1.05.6", TestDm.next(dm, 0x04, 0x06));
        TestDm.waitLog(mark, "Download complete");
        assertTrue(Files.exists(Path.of("config", "client.ini")));
        for (String f : webfiles.keySet()) assertEquals(webfiles.get(f), TestDm.md5(Path.of("webfile", f)), f);
        assertEquals(images.get("logo.svg"), TestDm.md5(Path.of("images", "logo.svg")));
        assertFalse(Files.exists(Path.of("images", "stray.png")));

        // Two values of at most 100 followed by six zeros, such as 14 37,12,0,0,0,0,0,0.
        Matcher status = Pattern.compile("14 (\\d+),(\\d+),0,0,0,0,0,0").matcher(TestDm.next(dm, 0x14));
        assertTrue(status.matches());
        assertTrue(Integer.parseInt(status.group(1)) <= 100 && Integer.parseInt(status.group(2)) <= 100);
    }

    @Test
    @Order(3)
    void showsAPageWithItsData() throws Exception {
        Path browser = Path.of("stubs", "browser.log");
        // With the browser stub's log deleted first, only a URL written during this test can
        // match.
        Files.deleteIfExists(browser);
        // index.htm with data.xml, 1 and 10, which the URL below carries as Data1, StartRow1 and
        // NumPage1.
        out.write(TestDm.frame(0x15, "1,index.htm,1,data.xml,1,10"));
        String url = "file:///" + Path.of("").toAbsolutePath() + "/webfile/index.htm?Data1:data.xml+StartRow1:1+NumPage1:10";
        TestDm.waitFor(url, () -> TestDm.read(browser).contains(url + "\n"));
    }

    @Test
    @Order(4)
    void refreshSyncsAFileListAgain() throws Exception {
        Path logo = Path.of("images", "logo.svg");
        Files.delete(logo);
        DmHndl client = mod.DmHandler;
        List<DownloadFiles> timersList = client.xmlList;
        AtomicBoolean addedUnderLock = new AtomicBoolean();
        client.xmlList = new ArrayList<>() {  // hands each entry on to the download timer's list
            public boolean add(DownloadFiles d) {
                // Records, for the last add, whether the adding thread holds DmHndl's lock; the
                // test expects it held.
                addedUnderLock.set(client.lock.isHeldByCurrentThread());
                return timersList.add(d);
            }
        };
        // 0x0D names the list 9001.xml, so its files are checked again and the deleted logo
        // fetched.
        out.write(TestDm.frame(0x0D, "9001.xml"));
        String checksum = TestDm.fileList("images/9001.xml").get("logo.svg");
        TestDm.waitFor("logo.svg", () -> Files.exists(logo) && TestDm.md5(logo).equals(checksum));
        assertTrue(addedUnderLock.get());
    }

    @Test
    @Order(5)
    void takesAnUploadAndPowersTheMonitor() throws Exception {
        Path tool = Path.of("stubs", "jmonTool.log");
        Files.deleteIfExists(tool);
        Files.deleteIfExists(Path.of("newjar", "client.ini"));
        // missing.zip must never reach the tool log, while client.ini must be copied into newjar
        // and passed to the tool as update client.ini.
        out.write(TestDm.frame(0x03, "missing.zip"));
        out.write(TestDm.frame(0x03, "client.ini"));
        TestDm.waitFor("update", () -> TestDm.read(tool).contains("update client.ini\n"));
        assertTrue(Files.exists(Path.of("newjar", "client.ini")));
        assertFalse(TestDm.read(tool).contains("missing.zip"));
        // 0x0B with 1 then 0 must reach the tool as setMonitorOn and setMonitorOff; their order is
        // not checked.
        out.write(TestDm.frame(0x0B, "1"));
        out.write(TestDm.frame(0x0B, "0"));
        TestDm.waitFor("monitor", () -> TestDm.read(tool).contains("setMonitorOn") && TestDm.read(tool).contains("setMonitorOff"));
    }

    @Test
    @Order(6)
    void switchesServerLoggingOnAndRefusesOtherFlags() throws Exception {
        // Bound to jmon.ini's LG port on loopback, so the client's log packets arrive here once
        // 0x13 with 1 turns logging on.
        try (DatagramSocket lg = new DatagramSocket(TestDm.ini("LG", "Port"), TestDm.HOST)) {
            lg.setSoTimeout(10000);
            out.write(TestDm.frame(0x13, "1"));
            out.write(TestDm.frame(0x05, ""));
            // 1124 bytes is a 100-byte header plus 1024 bytes of text; earlier packets are skipped
            // until the one logging the 05 frame.
            DatagramPacket pkt = new DatagramPacket(new byte[1124], 1124);
            do {
                lg.receive(pkt);
            } while (!new String(pkt.getData(), 100, 1024).contains("Received HEX Code [05]"));
        }
        int mark = TestDm.read(TestDm.LOG).length();
        // Flag 5 is refused and logged, and LogFlag keeps the 1 set above.
        out.write(TestDm.frame(0x13, "5"));
        TestDm.waitLog(mark, "Invalid flag [5]");
        assertEquals(1, LogMgr.LogFlag);
    }

    @Test
    void downloadTimerTakesItsListUnderTheLock() throws Exception {
        // The test's own lock, handed to the task, so the list below can check who holds it.
        ReentrantLock lock = new ReentrantLock();
        List<Boolean> held = new ArrayList<>();
        // get and remove each record whether the calling thread holds the lock.
        List<DownloadFiles> list = new ArrayList<>() {
            public DownloadFiles get(int i) {
                held.add(lock.isHeldByCurrentThread());
                return super.get(i);
            }
            public boolean remove(Object o) {
                held.add(lock.isHeldByCurrentThread());
                return super.remove(o);
            }
        };
        DownloadFiles d = new DownloadFiles();
        d.type = d.xmlFileType;
        d.setXmlFile("http://127.0.0.1:" + web.getAddress().getPort() + "/jmon/webfile/data.xml", "timer.xml", "./target/dl/");
        list.add(d);
        Files.createDirectories(Path.of("target", "dl"));
        new DownloadTimerTask(list, lock).run();
        // Exactly one get and one remove, both under the lock; the entry is gone and its file
        // saved as timer.xml.
        assertEquals(List.of(true, true), held);
        assertTrue(list.isEmpty() && Files.exists(Path.of("target", "dl", "timer.xml")));
    }

    @Test
    void aPageSetWhileAnotherIsShownIsShownNext() throws Exception {
        DisplayTimer[] timer = new DisplayTimer[1];
        Thread dmThread = new Thread(() -> timer[0].setDisplayPage("b.htm"));
        // Overrides setURLString to start dmThread from inside the first run() and wait up to 500
        // ms for it.
        timer[0] = new DisplayTimer(new BrowserDisplay() {
            void setURLString(String url) {
                super.setURLString(url);
                if (!url.equals("a.htm")) return;
                dmThread.start();  // the DM's next page arrives while a.htm is being shown
                try {
                    dmThread.join(500);
                } catch (InterruptedException e) {
                }
            }
        });
        timer[0].setDisplayPage("a.htm");
        timer[0].setTime(0);
        timer[0].run();
        dmThread.join();
        // The second run must show b.htm rather than drop it; UrlString is static, so it holds the
        // last URL shown.
        timer[0].setTime(0);
        timer[0].run();
        assertEquals("b.htm", BrowserDisplay.UrlString);
    }

    @Test
    void downloadRefusesEscapingNamesAndInstallsOnlyCompleteXml() throws Exception {
        String site = "http://127.0.0.1:" + web.getAddress().getPort() + "/jmon/";
        Path dir = Files.createDirectories(Path.of("target", "dl"));
        // ../x would land in target; the call returns 1 and writes nothing there.
        assertEquals(1, WebFiles.downloadFile(site + "webfile/data.xml", "../x", "./target/dl/"));
        assertFalse(Files.exists(Path.of("target", "x")));

        // The time stamp makes the name unique, so the backup match below cannot hit an earlier
        // run's file.
        String name = "rule" + System.currentTimeMillis() + ".xml";
        WebFiles.downloadFile(site + "client.ini", name, "./target/dl/");  // its last line has no '>'
        assertFalse(Files.exists(dir.resolve(name)));
        assertEquals(0, WebFiles.downloadFile(site + "webfile/data.xml", name, "./target/dl/"));
        assertEquals(TestDm.read(Path.of("stubs/web/jmon/webfile/data.xml")), TestDm.read(dir.resolve(name)));
        // A backup of the installed xml must appear under webfile/hisxml in today's yyMMdd folder,
        // its name ending in _ and the file name.
        try (Stream<Path> backups = Files.list(Path.of("webfile", "hisxml", new SimpleDateFormat("yyMMdd").format(new Date())))) {
            assertTrue(backups.anyMatch(p -> p.toString().endsWith("_" + name)));
        }
    }
}
