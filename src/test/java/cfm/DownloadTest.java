/*
 * Runs the download action against a local nginx server that serves a temporary package tree. The
 * test checks which files land in each local folder, what size they are, and what the status label
 * says. It then serves a large package and an unreadable one, stops the server, and downloads
 * again to get the unreachable message. download() waits for the action to be enabled again, which
 * marks each run as finished.
 */
package cfm;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Download packages from the package server stand-in (nginx).
 */
public class DownloadTest {

    @BeforeClass
    public static void start() throws Exception {
        // Without nginx the whole class is skipped rather than failed.
        Assume.assumeTrue("nginx is needed", new File("/usr/sbin/nginx").exists());
        TestSupport.startProgram();
    }

    static void nginx(File prefix, String... signal) throws Exception {
        String[] command = {"/usr/sbin/nginx", "-p", prefix.getPath(), "-c",
            new File(TestSupport.PROJECT, "stubs/nginx.conf").getAbsolutePath(), "-s", ""};
        // Without a signal, the command stops before "-s" and starts the server; with one, such as
        // "stop", it keeps all seven elements.
        int length = signal.length == 0 ? 5 : 7;
        command[6] = signal.length == 0 ? "" : signal[0];
        ProcessBuilder builder = new ProcessBuilder(java.util.Arrays.copyOf(command, length)).inheritIO();
        // Each nginx call must exit with status 0.
        assertEquals(0, builder.start().waitFor());
    }

    @Test
    public void downloadKeepsEachFolderLikeTheServerAndReportsAnUnreachableServer() throws Exception {
        File prefix = Files.createTempDirectory("cfm-packages").toFile();
        // Read and execute permission for every user on the prefix, so a server process running as
        // another user can still reach the files.
        prefix.setReadable(true, false);
        prefix.setExecutable(true, false);
        for (String directory : BasicView.PACKAGE_DIRECTORIES) {
            // Two versions per directory, with payloads of 100 and 200 bytes.
            for (int i = 1; i <= 2; i++) {
                TestSupport.writePackage(new File(prefix, "packages/" + directory), directory.replace("/", "")
                        + "_APP_1.0." + i + ".cfm", 0, 0, i, new byte[100 * i]);
            }
        }
        File local = new File("Packages");
        TestSupport.deleteAll(local);
        // This file is not on the server; the last assertion checks that it is gone.
        TestSupport.writePackage(new File(local, "Plus"), "Stale_1.0.1.cfm", 0, 0, 1, new byte[1]);
        // Same name as the server's 1.0.1 package but with a 3-byte payload. Its length after the
        // download shows it was not fetched again.
        File present = TestSupport.writePackage(new File(local, "SS"), "SS_APP_1.0.1.cfm", 0, 0, 7, new byte[3]);
        MasterTask.getInstance().getConfig().setProperty("PackageServer", "http://127.0.0.1:8080/");
        nginx(prefix);
        try {
            download();
            assertEquals("All packages successfully downloaded.",
                    TestSupport.text(MasterTask.getBasicView().internetTextLabel));
            for (String directory : BasicView.PACKAGE_DIRECTORIES) {
                String[] names = new File(local, directory).list();
                java.util.Arrays.sort(names);
                String prefixName = directory.replace("/", "") + "_APP_1.0.";
                assertEquals(directory, java.util.Arrays.asList(prefixName + "1.cfm", prefixName + "2.cfm"),
                        java.util.Arrays.asList(names));
            }
            // 200 payload bytes plus 16 bytes that writePackage adds, as 3 + 16 for the present
            // file also shows.
            assertEquals(200 + 16, new File(local, "Evolution/Evolution_APP_1.0.2.cfm").length());
            assertEquals(3 + 16, present.length());

            // a package larger than the download buffer, and one the server refuses to send
            final File large = TestSupport.writePackage(new File(prefix, "packages/SS"), "SS_APP_1.0.3.cfm", 0, 0, 3,
                    new byte[5 << 20]);
            File refused = TestSupport.writePackage(new File(prefix, "packages/Plus"), "Plus_APP_1.0.3.cfm", 0, 0, 3,
                    new byte[10]);
            // No read permission, so the server refuses to send this file.
            refused.setReadable(false, false);
            download();
            // Polls for up to 60 seconds until the local copy is as long as the source.
            TestSupport.waitFor("the large package", 60000, new Callable<Boolean>() {
                public Boolean call() {
                    return new File(local, "SS/SS_APP_1.0.3.cfm").length() == large.length();
                }
            });
            assertFalse(new File(local, "Plus/Plus_APP_1.0.3.cfm").exists());
            Thread.sleep(500);
            // After the refusal, the label must no longer say that every package arrived.
            assertFalse(TestSupport.text(MasterTask.getBasicView().internetTextLabel).startsWith("All packages"));
        } finally {
            // Stopped in finally so the server never outlives the test.
            nginx(prefix, "stop");
        }
        Thread.sleep(500);
        download();
        // With the server stopped, the download must report that it cannot reach it.
        assertTrue(TestSupport.text(MasterTask.getBasicView().internetTextLabel).startsWith("Can not reach the package server"));
        assertFalse(new File(local, "Plus/Stale_1.0.1.cfm").exists());
    }

    static void download() throws Exception {
        // Fires the action directly; the null event is not read in this test.
        TestSupport.action("downloadPackages").actionPerformed(null);
        TestSupport.waitFor("the download", 60000, new Callable<Boolean>() {
            public Boolean call() {
                // The action becomes enabled again once the download has ended.
                return TestSupport.action("downloadPackages").isEnabled();
            }
        });
        // An extra second for the label to be updated.
        Thread.sleep(1000);
    }
}
