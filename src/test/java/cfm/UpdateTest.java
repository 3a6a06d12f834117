/*
 * Drives the update and core-export flows end to end. Each test writes package files under
 * Packages with TestSupport.writePackage, starts a StandIn process described by its arguments on
 * its own TCP port, and links it over serial. It then seeks, fires the update action, waits for
 * the main window's task line, and inspects what the process printed. Before each test the
 * Packages directory is removed and Variant and Language are reset to AUTO. After each test the
 * process is stopped, so no packages or processes carry over between tests. The class runs only
 * when SeekTest.assumeSerial lets it.
 */
package cfm;

import cfm.constant.PlusConstants.PackageID;
import cfm.device.Device;
import cfm.viewer.TextViewer;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Update and Export core against the device stand-in, over the serial line and once by WiFi.
 */
public class UpdateTest {

    /** App info of an old NexStar+ hand control (byte 10 = 20) for an equatorial mount (byte 0 = 102). */
    static final String OLD_GEM = "mem@0x8000=66000000000000000000140000";
    /** App info of a newer one (byte 10 = 21) for an alt-az mount (byte 13 = 4), Japanese text installed. */
    static final String NEW_AAM_JA = "mem@0x8000=0000000000000000000015000004,mem@0x120000=43464d06";

    /**
     * Relative to the working directory, which the program running in this same JVM shares.
     */
    final File packages = new File("Packages");
    TestSupport.StandIn standIn;

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.startProgram();
        SeekTest.assumeSerial();
    }

    @Before
    public void clean() {
        TestSupport.deleteAll(packages);
        // The reset keeps a test that sets SHOW from making later tests open the mount-type and
        // language dialogs.
        MasterTask.getInstance().getConfig().setProperty("Variant", "AUTO");
        MasterTask.getInstance().getConfig().setProperty("Language", "AUTO");
    }

    @After
    public void stop() throws Exception {
        // standIn is null when a test failed before starting one.
        if (standIn != null) {
            standIn.stop();
        }
    }

    /** One package for each name prefix of the NexStar+ bundles; its version is 1.0.(dbNumber). */
    void plusPackages() throws Exception {
        for (PackageID id : PackageID.values()) {
            // The updater goes at 0x4000 and every other package at 0x10000 times dbNumber:
            // dbNumber 4 gives 0x40000. The two text packages share 0x120000.
            int address = id == PackageID.PLUS_UPDATER ? 0x4000 : 0x10000 * id.dbNumber;
            if (id == PackageID.PLUS_TEXT_ALPHABET || id == PackageID.PLUS_TEXT_JA) {
                address = 0x120000;
            }
            // The version is 0x01000000 | dbNumber, which is 1.0.(dbNumber) in PlusVersion's
            // packing, so it matches the file name. For dbNumber 4 that is 0x01000004 in a file
            // ending "1.0.4.cfm".
            TestSupport.writePackage(new File(packages, "Plus"), id.dbName + "1.0." + id.dbNumber + ".cfm",
                    id.dbNumber, address, 0x01000000 | id.dbNumber, new byte[600]);
        }
    }

    String written(PackageID id) {
        // The build number is padded to four digits, as in PlusVersion's toString, so a dbNumber
        // of 4 expects "receives a package of version 1.0.0004".
        return "receives a package of version 1.0.000" + id.dbNumber;
    }

    void update() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Cleared so waitForTask cannot match text left over from a previous update.
                MasterTask.getBasicView().taskTextLabel.setText("");
            }
        });
        TestSupport.action("update").actionPerformed(null);
    }

    @Test
    public void nexStarPlusFollowsItsAppInfo() throws Exception {
        plusPackages();
        // Each test uses its own port. With the old equatorial app info, only the updater, GEM
        // app, alphabet text and catalog packages are written; the AAM app and Japanese text are
        // not.
        standIn = new TestSupport.StandIn("9301", "hc:boot=3.1.0,platform=0x11," + OLD_GEM).serial();
        assertEquals(Arrays.asList("NexStarPlusHC"), TestSupport.seek());
        update();
        TestSupport.waitForTask("All your devices are up to date", 60000);
        for (PackageID id : new PackageID[]{PackageID.PLUS_UPDATER, PackageID.PLUS_APP_GEM,
                PackageID.PLUS_TEXT_ALPHABET, PackageID.PLUS_CATALOG}) {
            assertTrue(id.toString(), standIn.said(written(id)));
        }
        assertFalse(standIn.said(written(PackageID.PLUS_APP_AAM)));
        assertFalse(standIn.said(written(PackageID.PLUS_TEXT_JA)));
        assertTrue(standIn.said("hand control leaves its boot loader (reset)"));
        // Stopped here so the second process can take over /dev/ttyCFM0 through its own socat.
        standIn.stop();

        // The newer alt-az app info with Japanese installed switches both the app and the text
        // package the update picks.
        standIn = new TestSupport.StandIn("9302", "hc:boot=3.1.0,platform=0x11," + NEW_AAM_JA).serial();
        TestSupport.seek();
        update();
        TestSupport.waitForTask("All your devices are up to date", 60000);
        assertTrue(standIn.said(written(PackageID.PLUS_APP_AAM)));
        assertTrue(standIn.said(written(PackageID.PLUS_TEXT_JA)));
        assertFalse(standIn.said(written(PackageID.PLUS_TEXT_ALPHABET)));
    }

    @Test
    public void nexStarPlusAsksWhenSetToShowAndClosingADialogAborts() throws Exception {
        plusPackages();
        // SHOW makes the update ask for the mount type and the language instead of taking them
        // from the app info.
        MasterTask.getInstance().getConfig().setProperty("Variant", "SHOW");
        MasterTask.getInstance().getConfig().setProperty("Language", "SHOW");
        standIn = new TestSupport.StandIn("9303", "hc:boot=3.1.0,platform=0x11," + OLD_GEM).serial();
        TestSupport.seek();
        update();
        JDialog variant = TestSupport.waitForDialog("Mount type");
        TestSupport.click(variant, "Alt-azimuth");
        TestSupport.click(variant, "Select");
        final JDialog language = TestSupport.waitForDialog("Languages");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // A WINDOW_CLOSING event is what the title-bar close sends. It is dispatched on
                // the event thread so the dialog handles it as a user's close.
                language.dispatchEvent(new WindowEvent(language, WindowEvent.WINDOW_CLOSING));
            }
        });
        TestSupport.waitForTask("NexStar+ did not update successfully.", 60000);
        // Closing the language dialog aborts the update before any package is sent.
        assertFalse(standIn.said("receives a package"));
    }

    @Test
    public void nexStarPlusStopsWhenAPackageIsMissing() throws Exception {
        plusPackages();
        // The hard-coded "1.0.4" must match the name plusPackages gives PLUS_CATALOG, or nothing
        // is deleted and the update succeeds.
        new File(packages, "Plus/" + PackageID.PLUS_CATALOG.dbName + "1.0.4.cfm").delete();
        standIn = new TestSupport.StandIn("9304", "hc:boot=3.1.0,platform=0x11," + OLD_GEM).serial();
        TestSupport.seek();
        update();
        TestSupport.waitForTask("NexStar+ did not update successfully.", 60000);
        // A missing package stops the whole update before any other package is written.
        assertFalse(standIn.said("receives a package"));

        // Second pass, with no Plus directory at all. A TextViewer attached to the display
        // collects its text so the message naming the catalog can be checked.
        TestSupport.deleteAll(new File(packages, "Plus"));
        final StringBuffer log = new StringBuffer();
        TextViewer viewer = new TextViewer() {
            protected void write(String s) {
                log.append(s);
            }
        };
        MasterTask.getInstance().getDisplay().addDisplay(viewer);
        TestSupport.seek();
        update();
        TestSupport.waitForTask("NexStar+ did not update successfully.", 60000);
        // The viewer is removed before the assertion, so a failing assertion does not leave it
        // attached.
        MasterTask.getInstance().getDisplay().removeDisplay(viewer);
        assertTrue(log.indexOf("Required package:" + PackageID.PLUS_CATALOG.dbName + " was not found") >= 0);
    }

    @Test
    public void auxBoardTakesOnlyANewerApplication() throws Exception {
        File evolution = new File(packages, "Evolution");
        // 0x070B13EC packs 7.11.5100, newer than the board's 7.10.5000. The boot image is written
        // at 0x0 and the app at 0x4000.
        TestSupport.writePackage(evolution, "Evolution_BOOT_7.11.5100.cfm", 0, 0x0, 0x070B13EC, new byte[300]);
        TestSupport.writePackage(evolution, "Evolution_APP_7.11.5100.cfm", 0, 0x4000, 0x070B13EC, new byte[300]);
        standIn = new TestSupport.StandIn("9305", "hc:boot=2.5.0,platform=0x12",
                "aux16:app=7.10.5000,model=22").serial();
        assertEquals(Arrays.asList("SkyProdigyHC", "Evolution"), TestSupport.seek());
        update();
        TestSupport.waitForTask("All your devices are up to date", 60000);
        assertTrue(standIn.said("aux board 16 receives a package of version 7.11.5100 at 0x0"));
        assertTrue(standIn.said("aux board 16 receives a package of version 7.11.5100 at 0x4000"));
        // The second seek reads the new version back. The second update then finds nothing newer,
        // so the board ends up UP_TO_DATE without another write.
        TestSupport.seek();
        Device evolutionBoard = DeviceController.INSTANCE.getDeviceList().get(1);
        assertEquals("7.11.5100", evolutionBoard.getAppVersion().toString());
        update();
        TestSupport.waitForTask("All your devices are up to date", 60000);
        assertEquals(Device.Status.UP_TO_DATE, evolutionBoard.getStatus());
    }

    @Test
    public void starSenseHandControlInstallsTheStarSensePackages() throws Exception {
        // 0x01030064 packs 1.3.100, which is printed as 1.3.0100. The address 0x08010000 is
        // printed without its leading zero, as 0x8010000.
        TestSupport.writePackage(new File(packages, "SS"), "StarSense_APP_1.3.0100.cfm", 0, 0x08010000, 0x01030064,
                new byte[700]);
        standIn = new TestSupport.StandIn("9306", "hc:boot=2.5.0,platform=0x13").serial();
        TestSupport.seek();
        update();
        TestSupport.waitForTask("All your devices are up to date", 60000);
        assertTrue(standIn.said("hand control receives a package of version 1.3.0100 at 0x8010000"));
    }

    @Test
    public void cameraTakesFirmwareThroughItsDrive() throws Exception {
        File drive = new File("/Volumes/CELESTRON_TEST");
        // Skipped unless /Volumes exists or can be created.
        Assume.assumeTrue(drive.getParentFile().isDirectory() || drive.getParentFile().mkdirs());
        // ByteBuffer defaults to big-endian, so the image starts with the bytes 01 06 30 00, the
        // same version as the header: 1.6.12288, since 0x3000 is 12288.
        byte[] image = ByteBuffer.allocate(2000).putInt(0x01063000).array();
        TestSupport.writePackage(new File(packages, "SSA"), "SSA_APP_1.6.12288.cfm", 0, 0, 0x01063000, image);
        standIn = new TestSupport.StandIn("9307", "hc:boot=2.5.0,platform=0x12",
                "aux180:app=1.5.2000,drive=" + drive).serial();
        assertEquals(Arrays.asList("SkyProdigyHC", "SsaCamera"), TestSupport.seek());
        String os = System.getProperty("os.name");
        // os.name reads Mac OS X for the update, matching the /Volumes drive path. The finally
        // block restores it even if a wait fails.
        System.setProperty("os.name", "Mac OS X");
        try {
            update();
            TestSupport.waitFor("the camera's drive", 30000, new java.util.concurrent.Callable<Boolean>() {
                public Boolean call() {
                    return standIn.said("USB drive on");
                }
            });
            // While the camera update runs, neither update nor seek may be started.
            assertFalse(TestSupport.action("update").isEnabled() || TestSupport.action("seekDevices").isEnabled());
            TestSupport.waitForTask("All your devices are up to date", 60000);
        } finally {
            System.setProperty("os.name", os);
        }
        assertTrue(standIn.said("aux board 180 reboots into version 1.6.12288"));
        assertEquals("1.6.12288", DeviceController.INSTANCE.getDeviceList().get(1).getAppVersion().toString());
    }

    @Test
    public void exportCoreSavesTheMemoryAnUpdateWrote() throws Exception {
        plusPackages();
        // mem@0x10=0102030405 seeds five bytes at 0x10 that the update leaves alone, so the
        // exported core must still hold them next to the updater written at 0x4000.
        standIn = new TestSupport.StandIn("9308", "hc:boot=3.1.0,platform=0x11,mem@0x10=0102030405," + OLD_GEM).serial();
        TestSupport.seek();
        update();
        TestSupport.waitForTask("All your devices are up to date", 60000);
        TestSupport.seek();
        File saved = new File("core.bin").getAbsoluteFile();
        saved.delete();
        // Cancelling the file chooser must write no file.
        exportCore(null);
        assertFalse(saved.exists());
        exportCore(saved);
        // The export finishes in the background, so the test polls until the file holds the full
        // 32768 bytes (0x8000). length() is 0 while the file is missing.
        TestSupport.waitFor("the core file", 60000, new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return saved.length() == 32768;
            }
        });
        byte[] core = Files.readAllBytes(saved.toPath());
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Arrays.copyOfRange(core, 0x10, 0x15));
        byte[] updater = Files.readAllBytes(new File(packages, "Plus/PlusUpdater_1.0.1.cfm").toPath());
        // The whole package file, header included, is expected at 0x4000 in the core.
        assertArrayEquals(updater, Arrays.copyOfRange(core, 0x4000, 0x4000 + updater.length));
    }

    /** Picks the hand control and its internal memory, then saves to the file, or cancels with null. */
    void exportCore(final File file) throws Exception {
        // The action runs on its own thread while this thread answers the dialogs it opens one
        // after another. join waits for the action to finish once the chooser closes.
        Thread user = new Thread(new Runnable() {
            public void run() {
                TestSupport.action("exportCore").actionPerformed(null);
            }
        });
        user.start();
        TestSupport.click(TestSupport.waitForDialog("Select a device from the list"), "OK");
        TestSupport.click(TestSupport.waitForDialog("Memory selection"), "Internal");
        JDialog save = TestSupport.waitForDialog("Save");
        // The chooser is the first component in the save dialog's content pane, which is where
        // JFileChooser puts itself in the dialogs it creates.
        final JFileChooser chooser = (JFileChooser) save.getContentPane().getComponent(0);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                if (file == null) {
                    chooser.cancelSelection();
                } else {
                    chooser.setSelectedFile(file);
                    chooser.approveSelection();
                }
            }
        });
        user.join();
    }

    @Test
    public void cancelStopsAnUpdate() throws Exception {
        // The 400000-byte image keeps the write going long enough to cancel it partway through.
        TestSupport.writePackage(new File(packages, "SS"), "StarSense_APP_1.3.0100.cfm", 0, 0x08010000, 0x01030064,
                new byte[400000]);
        standIn = new TestSupport.StandIn("9309", "hc:boot=2.5.0,platform=0x13").serial();
        TestSupport.seek();
        update();
        TestSupport.waitFor("the first block", 30000, new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return standIn.said("receives a package");
            }
        });
        TestSupport.action("cancelAll").actionPerformed(null);
        TestSupport.waitForTask("Update cancelled.", 30000);
        // After a cancel, both actions must become enabled again.
        TestSupport.waitFor("the actions", 30000, new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.action("update").isEnabled() && TestSupport.action("seekDevices").isEnabled();
            }
        });
    }
}
