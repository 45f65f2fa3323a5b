import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientTest {

    @Test
    void startsFromJmonIni() {
        assertEquals(0, new StartupMod().Initialize());
        assertTrue(Files.exists(TestDm.LOG));
        // A file that cannot be opened gives 1 rather than an exception.
        assertEquals(1, new FileParser().open("missing.ini"));
    }

    @Test
    void reopeningTheLogFileClosesThePreviousHandle() throws Exception {
        // Twenty reopenings must leave fewer than five descriptors linked to the log, so each call
        // has to close the handle it replaces; the count comes from /proc/self/fd, which exists
        // only on Linux.
        for (int i = 0; i < 20; i++) LogMgr.createNewFile();
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            assertTrue(fds.filter(fd -> TestDm.LOG.toAbsolutePath().toString().equals(link(fd))).count() < 5);
        }
    }

    static String link(Path fd) {
        try {
            return Files.readSymbolicLink(fd).toString();
        } catch (IOException e) {
            // A descriptor closed between listing and reading gives an empty string, which never
            // equals the log path, so it is not counted.
            return "";
        }
    }

    @Test
    void findsTheDmIntroducesItselfAndReturnsWhenItDrops() throws Exception {
        StartupMod mod = new StartupMod();
        mod.Initialize();
        Thread client = new Thread(mod::StartProc);
        try (Socket dm = TestDm.connect(client)) {
            // Six upper-case hex pairs joined by hyphens, such as 19 00-1A-2B-3C-4D-5E.
            assertTrue(TestDm.next(dm, 0x19).matches("19 ([0-9A-F]{2}-){5}[0-9A-F]{2}"));
            assertEquals("04 1.05.6", TestDm.next(dm, 0x04));
        }
        // The DM socket is closed on leaving the try block, and StartProc must then return within
        // 20 s.
        client.join(20000);
        assertFalse(client.isAlive());
    }

    @Test
    void sendsAMacAddressWhenTheHostNameIsOnLoopback(@TempDir Path dir) throws Exception {
        // Debian's own hosts line for the machine's name
        Path hosts = Files.writeString(dir.resolve("hosts"), "127.0.1.1 " + InetAddress.getLocalHost().getHostName() + "\n");
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Djdk.net.hosts.file=" + hosts, "-cp", "target/classes", "Client").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // connect starts this empty thread, which does nothing, because the client already runs as
        // a process.
        try (Socket dm = TestDm.connect(new Thread())) {  // its first request comes 10 s after its start
            assertTrue(TestDm.next(dm, 0x19).matches("19 ([0-9A-F]{2}-){5}[0-9A-F]{2}"));
        } finally {
            client.destroy();
        }
    }

    @Test
    void iniKeysAreFoundOnlyInTheirOwnSection() throws Exception {
        FileParser ini = new FileParser();
        ini.open("jmon.ini");
        assertEquals("127.0.0.1", ini.get("LG", "Broadcast"));
        // Broadcast exists only under LG and MulticastIP under neither section, so each lookup
        // outside its own section throws.
        assertThrows(Exception.class, () -> ini.get("Config", "Broadcast"));
        assertThrows(Exception.class, () -> ini.get("LG", "MulticastIP"));
        assertThrows(Exception.class, () -> ini.get("Server", "MulticastIP"));
    }

    @Test
    void cleanupKeepsTheNewestLogFileMaxLogs(@TempDir Path dir) throws Exception {
        // With LogFileMax=2 and four dated logs, only the two newest dates may remain.
        Files.writeString(dir.resolve("jmon.ini"), "[Config]\nLogDirectory=logs\nLogFileMax=2\n");
        Path logs = Files.createDirectory(dir.resolve("logs"));
        for (String day : new String[] {"20261207", "20261208", "20261209", "20261210"}) {
            Files.createFile(logs.resolve("webclnt" + day + ".log"));
        }
        // The script runs in the scratch directory, so it reads that jmon.ini and its logs folder.
        Process cleanup = new ProcessBuilder(Path.of("bin/cleanup.sh").toAbsolutePath().toString()).directory(dir.toFile()).start();
        assertEquals(0, cleanup.waitFor());
        assertEquals(Set.of("webclnt20261209.log", "webclnt20261210.log"), Set.of(logs.toFile().list()));
    }
}
