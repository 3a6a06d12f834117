/*
 * Starts the program once for the class and then checks it from the outside, the way a user first
 * sees it: the main frame is showing, its eight named actions are enabled, and a frame titled
 * "List of Devices" is showing. The second test fills in the Connectivity dialog on the event
 * thread and presses OK. It checks both the text saved to linkConfig.ini and the network link's
 * active portal. It then enters a port that is not a number and expects no active portal, an empty
 * seek and no portals. open fires the showConnectivity action and waits for the dialog by its
 * title.
 */
package cfm;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The program's start: its windows, actions and the connectivity settings.
 */
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.startProgram();
    }

    @Test
    public void startShowsTheMainWindowWithItsActionsAndTheDeviceList() throws Exception {
        assertTrue(MasterTask.getInstance().getMainFrame().isShowing());
        for (String name : new String[]{"downloadPackages", "seekDevices", "update", "showConnectivity",
                "exportCore", "cancelAll", "debugNetwork", "quit"}) {
            assertTrue(name, TestSupport.action(name).isEnabled());
        }
        boolean deviceList = false;
        for (Frame frame : Frame.getFrames()) {
            // The flags are OR-ed together, so any one showing frame with that title sets the
            // result, whatever order getFrames returns.
            deviceList |= frame.isShowing() && "List of Devices".equals(frame.getTitle());
        }
        assertTrue(deviceList);
    }

    @Test
    public void connectivityDialogSavesTheSettingsAndTheLinksReadThem() throws Exception {
        final ConnectivityDialog dialog = open();
        // The fields are set through invokeAndWait because Swing components belong to the event
        // dispatch thread, and the OK click below must see all four values already in place.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                dialog.connectionTypeCB.setSelectedItem("Network");
                dialog.discoveryModeCB.setSelectedItem("Manual");
                dialog.ipAddressTF.setText("127.0.0.1");
                dialog.ipPortTF.setText("2001");
            }
        });
        TestSupport.click(dialog, "OK");
        // ISO-8859-1 maps every byte to one char, so contains() can match the key=value lines
        // whatever other bytes the file holds.
        String saved = new String(Files.readAllBytes(new File("linkConfig.ini").toPath()), "ISO-8859-1");
        assertTrue(saved.contains("ConnectionType=Network"));
        assertTrue(saved.contains("DefaultIpPort=2001"));
        // This is checked right after OK, so pressing OK must both save the settings and have the
        // network link take them up, with no seek in between.
        assertEquals("/127.0.0.1:2001", DeviceController.INSTANCE.networkLink.getActivePortal().getName());

        final ConnectivityDialog again = open();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // "20x1" is not a valid port. The assertions below expect the link to drop its
                // portal rather than keep the earlier 2001 one.
                again.ipPortTF.setText("20x1");
            }
        });
        TestSupport.click(again, "OK");
        assertNull(DeviceController.INSTANCE.networkLink.getActivePortal());
        assertEquals(0, TestSupport.seek().size());
        assertTrue(DeviceController.INSTANCE.networkLink.getPortals().isEmpty());
    }

    static ConnectivityDialog open() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The action is invoked with a null event on the event thread, as a menu press
                // would run it.
                TestSupport.action("showConnectivity").actionPerformed(null);
            }
        });
        // waitForDialog fails the test if no showing dialog has this title within 60 seconds. The
        // cast gives the tests access to the dialog's package-visible fields.
        JDialog dialog = TestSupport.waitForDialog("Connectivity");
        return (ConnectivityDialog) dialog;
    }
}
