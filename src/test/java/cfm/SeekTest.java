package cfm;

import cfm.device.Device;
import cfm.device.task.DeviceTask;
import cfm.portal.NetworkLink;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Seek devices, by serial and by WiFi, against the device stand-in.
 */
public class SeekTest {

    /** The name the WiFi accessory's module gives in its answer to "ver". */
    static final String ACCESSORY = "wifi:ver=Celestron WiFi 1.0";

    @BeforeClass
    public static void start() throws Exception {
        // Started once for the whole class; every test shares the running program and
        // DeviceController.INSTANCE.
        TestSupport.startProgram();
    }

    /**
     * Serial tests need socat and a writable /dev; otherwise they are skipped instead of failing.
     */
    static void assumeSerial() {
        Assume.assumeTrue("socat and a writable /dev are needed", new File("/usr/bin/socat").exists()
                && new File("/dev").canWrite());
    }

    @Test
    public void serialFindsHandControlAndTheBoardsBehindIt() throws Exception {
        assumeSerial();
        TestSupport.StandIn standIn = new TestSupport.StandIn("9201", "hc:boot=3.1.0,platform=0x11",
                "aux16:app=7.10.5000,model=22", "aux14:app=1.2.3000", "aux180:app=1.5.2000").serial();
        try {
            List<String> found = TestSupport.seek();
            // The hand control is listed first, followed by the boards behind it.
            assertEquals(Arrays.asList("NexStarPlusHC", "AuxStarSenseHC", "Evolution", "SsaCamera"), found);
            Device hc = DeviceController.INSTANCE.getDeviceList().get(0);
            // Boot 3.1.0 prints as 3.1.0000 because PlusVersion pads the build to four digits.
            assertEquals("3.1.0000", hc.getBootVersion().toString());
            assertTrue(((cfm.device.PlusDevice) hc).supportsSerialization);
            assertEquals("7.10.5000", DeviceController.INSTANCE.getDeviceList().get(2).getAppVersion().toString());
            // The label counts every device found, the hand control included.
            assertEquals("4 device(s) found.", TestSupport.text(MasterTask.getBasicView().deviceTextLabel));
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void serialTellsHandControlsByPlatformAndFindsBoardInItsBootLoader() throws Exception {
        assumeSerial();
        // The board on address 16 answers only from its boot loader.
        TestSupport.StandIn standIn = new TestSupport.StandIn("9202", "hc:boot=2.5.0,platform=0x13",
                "aux16:boot=2.1.0,bootmodel=0x16,booting").serial();
        try {
            assertEquals(Arrays.asList("StarSenseHc", "Evolution"), TestSupport.seek());
            Device mc = DeviceController.INSTANCE.getDeviceList().get(1);
            assertEquals("2.1.0000", mc.getBootVersion().toString());
            // A board found in its boot loader has no application version, so the value is 0.
            assertEquals(0, mc.getAppVersion().asInt());
        } finally {
            standIn.stop();
        }
        // Same boot version but a different platform value, which gives a different hand control
        // name.
        standIn = new TestSupport.StandIn("9203", "hc:boot=2.5.0,platform=0x12").serial();
        try {
            assertEquals(Arrays.asList("SkyProdigyHC"), TestSupport.seek());
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void wifiManualFindsAccessoryAndTheBoardsBehindIt() throws Exception {
        TestSupport.StandIn standIn = new TestSupport.StandIn("9204", ACCESSORY,
                "aux13:app=2.3.4000", "aux14:app=1.2.3000", "aux16:app=7.10.5000,model=20", "aux180:app=0.9.0001");
        try {
            TestSupport.link("ConnectionType", "Network", "DiscoveryMode", "Manual",
                    "DefaultIpAddress", "127.0.0.1", "DefaultIpPort", "9204");
            assertEquals(Arrays.asList("WifiAccessory", "AuxNexStarPlusHC", "AuxStarSenseHC", "AdvancedVX",
                    "SkyProdigyCamera"), TestSupport.seek());
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void wifiAutomaticFindsModuleFromItsHeartbeat() throws Exception {
        // The module reports a different "ver" string and sends heartbeats.
        TestSupport.StandIn standIn = new TestSupport.StandIn("9205", "wifi:ver=WiFly Ver 4.41,heartbeat",
                "aux13:app=2.3.4000", "aux14:app=1.2.3000", "aux16:app=7.10.5000,model=22", "aux180:app=1.5.2000");
        try {
            // Port 9299 has nothing listening, so the module can only be found through its
            // heartbeat.
            TestSupport.link("ConnectionType", "Network", "DiscoveryMode", "Automatic",
                    "DefaultIpAddress", "127.0.0.1", "DefaultIpPort", "9299");
            List<String> found = TestSupport.seek();
            assertEquals("SkyQLink", found.get(0));
            // The module plus the four boards behind it.
            assertEquals(5, found.size());
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void networkLinkReopensItsPortalLeavesAnotherUsersConnectionAndSeesTheModuleClose() throws Exception {
        TestSupport.StandIn standIn = new TestSupport.StandIn("9207", ACCESSORY,
                "aux13:app=2.3.4000", "aux14:app=1.2.3000", "aux16:app=7.10.5000,model=20", "aux180:app=0.9.0001");
        try {
            TestSupport.link("ConnectionType", "Network", "DiscoveryMode", "Manual",
                    "DefaultIpAddress", "127.0.0.1", "DefaultIpPort", "9207");
            assertEquals("WifiAccessory", TestSupport.seek().get(0));
            final NetworkLink link = DeviceController.INSTANCE.networkLink;
            link.buildPortalList();
            // A null ErrorCode means no error: acquiring the first portal again succeeds.
            assertNull(link.acquireLink(link.getPortals().get(0)));
            // Acquiring with a null portal also returns no error.
            assertNull(link.acquireLink(null));
            DeviceTask auxSeek = DeviceController.INSTANCE.getDeviceList().get(0)
                    .getSeekAuxDeviceTask(new ArrayList<Device>());
            auxSeek.execute();
            // Blocks until the aux seek has finished.
            auxSeek.get();
            assertTrue(link.isConnected());
            standIn.stop();
            // Polls for up to 5 seconds until the link notices the close.
            TestSupport.waitFor("the link to see the module close", 5000, new Callable<Boolean>() {
                public Boolean call() {
                    return !link.isConnected();
                }
            });
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void seekWithNothingListeningSaysNoDeviceAndGivesActionsBack() throws Exception {
        TestSupport.link("ConnectionType", "Network", "DiscoveryMode", "Manual",
                "DefaultIpAddress", "127.0.0.1", "DefaultIpPort", "9299");
        // A seek with nothing listening finds no devices.
        assertEquals(0, TestSupport.seek().size());
        // Gives the view time to update its label and re-enable its actions.
        Thread.sleep(300);
        BasicView view = MasterTask.getBasicView();
        assertEquals("No device was found.", TestSupport.text(view.deviceTextLabel));
        assertTrue(TestSupport.action("seekDevices").isEnabled());
        assertTrue(TestSupport.action("update").isEnabled());
    }

    @Test
    public void debugNetworkConnectsToFirstPortalAndLetsItGo() throws Exception {
        TestSupport.StandIn standIn = new TestSupport.StandIn("9206", ACCESSORY);
        try {
            TestSupport.link("ConnectionType", "Network", "DiscoveryMode", "Manual",
                    "DefaultIpAddress", "127.0.0.1", "DefaultIpPort", "9206");
            DeviceController.INSTANCE.debug();
            Thread.sleep(300);
            assertTrue(standIn.said("connection from"));
            assertTrue(standIn.said("connection closed"));
            // After debug, the network link is left disconnected.
            assertTrue(!DeviceController.INSTANCE.networkLink.isConnected());
        } finally {
            standIn.stop();
        }
    }
}
