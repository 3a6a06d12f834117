/*
 * Builds the main window's status rows, progress bar, buttons and File menu, and holds the @Action
 * methods they run. Buttons and menu items are bound by name to entries of an ActionMap, so each
 * name used must match an action the map resolves. Downloading disables its own action, arms
 * MasterTask's latch with one count per package folder and starts one DownloadTask thread per
 * folder. The device actions hand work to DeviceController, either directly, on its executor or on
 * a daemon thread. Other classes turn actions back on through the enable methods and write to the
 * public labels and the progress bar.
 */
package cfm;

import cfm.device.Device;

import java.util.concurrent.CountDownLatch;

import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.jdesktop.application.Action;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.layout.GroupLayout;

/**
 * The main window's content: the packages, device and task lines, a progress bar and the
 * actions, with their menu.
 */
public class BasicView extends JPanel {

    /** The package folders of the server that the programmers read. */
    static final String[] PACKAGE_DIRECTORIES = {"Plus/", "SS/", "SSA/", "Evolution/", "AdvancedVX/"};

    private final ActionMap actionMap;

    public BasicView(SingleFrameApplication app) {
        // Must be set before initComponents, which reads the actions from it.
        actionMap = app.getContext().getActionMap(BasicView.class, this);
        initComponents(app.getContext().getResourceMap(BasicView.class));
    }

    /** Builds the labels, buttons, menu and layout of the window. */
    private void initComponents(ResourceMap resourceMap) {

        internetIconLabel = new JLabel();
        internetTextLabel = new JLabel();
        deviceIconLabel = new JLabel();
        deviceTextLabel = new JLabel();
        taskIconLabel = new JLabel();
        taskTextLabel = new JLabel();
        progressBar = new JProgressBar();
        downloadButton = new JButton();
        seekButton = new JButton();
        updateButton = new JButton();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();

        setName("mainPanel"); // NOI18N
        internetIconLabel.setName("internetIconLabel"); // NOI18N
        internetTextLabel.setName("internetTextLabel"); // NOI18N
        deviceIconLabel.setName("deviceIconLabel"); // NOI18N
        deviceTextLabel.setName("deviceTextLabel"); // NOI18N
        taskIconLabel.setName("taskIconLabel"); // NOI18N
        taskTextLabel.setName("taskTextLabel"); // NOI18N
        internetTextLabel.setText(resourceMap.getString("internetTextLabel.text"));
        deviceTextLabel.setText(resourceMap.getString("deviceTextLabel.text"));
        taskTextLabel.setText(resourceMap.getString("taskTextLabel.text"));
        progressBar.setName("progressBar"); // NOI18N
        progressBar.setStringPainted(true);

        // setAction copies the action's text, icon and enabled state, so disabling
        // "downloadPackages" also disables this button.
        downloadButton.setAction(actionMap.get("downloadPackages"));
        downloadButton.setName("downloadButton"); // NOI18N
        seekButton.setAction(actionMap.get("seekDevices"));
        seekButton.setName("seekButton"); // NOI18N
        updateButton.setAction(actionMap.get("update"));
        updateButton.setName("updateButton"); // NOI18N

        fileMenu.setText(resourceMap.getString("fileMenu.text"));
        fileMenu.setName("fileMenu"); // NOI18N
        // The array order is the menu order; each item is named after its action, such as
        // quitMenuItem.
        String[] menuActions = {"showConnectivity", "exportCore", "cancelAll", "debugNetwork", "quit"};
        for (String name : menuActions) {
            JMenuItem item = new JMenuItem(actionMap.get(name));
            item.setName(name + "MenuItem"); // NOI18N
            fileMenu.add(item);
        }
        menuBar.add(fileMenu);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Each icon is fixed at 32 pixels and its text starts at 460 and may stretch, so the
        // progress bar's 492 matches an icon plus its text and all rows line up; the buttons sit
        // side by side.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(internetIconLabel, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                        .add(internetTextLabel, GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE))
                    .add(layout.createSequentialGroup()
                        .add(deviceIconLabel, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                        .add(deviceTextLabel, GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE))
                    .add(layout.createSequentialGroup()
                        .add(taskIconLabel, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                        .add(taskTextLabel, GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE))
                    .add(progressBar, GroupLayout.DEFAULT_SIZE, 492, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(downloadButton)
                        .add(seekButton)
                        .add(updateButton)))
                .addContainerGap())
        );
        // Each icon row is centred vertically, the progress bar has a fixed 12-pixel gap above and
        // below, the buttons share a baseline, and the last gap takes any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.CENTER)
                    .add(internetIconLabel, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                    .add(internetTextLabel))
                .add(layout.createParallelGroup(GroupLayout.CENTER)
                    .add(deviceIconLabel, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                    .add(deviceTextLabel))
                .add(layout.createParallelGroup(GroupLayout.CENTER)
                    .add(taskIconLabel, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                    .add(taskTextLabel))
                .add(12, 12, 12)
                .add(progressBar)
                .add(12, 12, 12)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(downloadButton)
                    .add(seekButton)
                    .add(updateButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /** Downloads each package folder from the package server, each in its own thread. */
    @Action
    public void downloadPackages() {
        // Disabled first so another click cannot start a second set of downloads;
        // MasterTask.setPackageStatus enables it again.
        enableDownloadPackageAction(false);
        MasterTask mt = MasterTask.getInstance();
        // Replaces the shared latch with a new one counting 5, one per folder listed.
        mt.downloadLatch = new CountDownLatch(PACKAGE_DIRECTORIES.length);
        // Null if the key is in neither the settings file nor the defaults.
        String sourceRoot = mt.getConfig().getProperty("PackageServer");
        for (String directory : PACKAGE_DIRECTORIES) {
            DownloadTask task = new DownloadTask(directory, sourceRoot);
            // Thread names take the folder, for example Download_Plus/.
            Thread thread = new Thread(task, "Download_" + directory);
            // The task is its own uncaught-exception handler, so an exception that ends a download
            // thread goes to that task.
            thread.setUncaughtExceptionHandler(task);
            thread.start();
        }
    }

    @Action
    public void seekDevices() {
        // Runs on the calling thread, which for an action is the event thread.
        DeviceController.INSTANCE.seekAll();
    }

    /** Updates every device found; runs on the device controller's executor. */
    @Action
    public void update() {
        // Queued rather than run here, so programming does not block the event thread.
        DeviceController.execute(new Runnable() {
            @Override
            public void run() {
                DeviceController.INSTANCE.programAll();
            }
        });
    }

    @Action
    public void showConnectivity() {
        DeviceController.INSTANCE.showConnectivityDialog();
    }

    /** Saves the memory of a device the user picks to a file. */
    @Action
    public void exportCore() {
        // Null when no device was chosen, in which case nothing is exported.
        Device device = DeviceController.INSTANCE.selectDevice();
        if (device != null) {
            device.exportCore();
        }
    }

    @Action
    public void cancelAll() {
        inBackground("Cancel", new Runnable() {
            @Override
            public void run() {
                DeviceController.INSTANCE.cancelAll();
            }
        });
    }

    @Action
    public void debugNetwork() {
        inBackground("Debug_Network", new Runnable() {
            @Override
            public void run() {
                DeviceController.INSTANCE.debug();
            }
        });
    }

    /** Runs work that may wait on a device away from the event thread. */
    private static void inBackground(String name, Runnable work) {
        // Daemon, so a thread still waiting does not keep the JVM alive; each call starts a new
        // thread, so repeated clicks can run the work in parallel.
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
    }

    public void enableSeekDevicesAction(boolean enabled) {
        actionMap.get("seekDevices").setEnabled(enabled);
    }

    public void enableUpdateAction(boolean enabled) {
        actionMap.get("update").setEnabled(enabled);
    }

    /**
     * Called with false by downloadPackages and with true by MasterTask.setPackageStatus.
     */
    public void enableDownloadPackageAction(boolean enabled) {
        actionMap.get("downloadPackages").setEnabled(enabled);
    }

    // Variables declaration
    public JLabel internetIconLabel;
    /**
     * These status labels are public; MasterTask sets their icons and texts through invokeLater.
     */
    public JLabel internetTextLabel;
    public JLabel deviceIconLabel;
    public JLabel deviceTextLabel;
    public JLabel taskIconLabel;
    public JLabel taskTextLabel;
    /**
     * Set by MasterTask.displayProgress on the event thread.
     */
    JProgressBar progressBar;
    private JButton downloadButton;
    private JButton seekButton;
    private JButton updateButton;
    /**
     * MasterTask.startup installs this menu bar on the main frame.
     */
    JMenuBar menuBar;
    private JMenu fileMenu;
    // End of variables declaration
}
