/*
 * Runs the application as a Swing Application Framework singleton holding the shared console
 * viewers, the cfm.ini settings, the main view and the variant and language dialogs. startup
 * builds the view and dialogs, installs the menu bar, shows the window and starts
 * DeviceController; shutdown terminates the controller first. basicView and resourceMap are static
 * and set only in startup, so the status methods work only after it. Those methods post their
 * changes with invokeLater, so any thread may call them.
 */
package cfm;

import cfm.dialog.LanguageDialog;
import cfm.dialog.VariantDialog;
import cfm.viewer.MultiViewer;
import cfm.viewer.TextViewer;

import java.io.File;
import java.io.FileFilter;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The application: its log, settings, main window and dialogs. main() starts it.
 */
public class MasterTask extends SingleFrameApplication {

    public enum PackageStatus { VALID, INVALID }

    public static final String newLine = System.getProperty("line.separator");

    /** Accepts package files, named *.cfm. */
    public static final FileFilter cfmFileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            // Directories are excluded and the suffix test is case-sensitive, so FOO.CFM is not
            // accepted.
            return file.isFile() && file.getName().endsWith(".cfm");
        }
    };

    /** The main window's resources: its texts and icons. */
    public static ResourceMap resourceMap;

    private static BasicView basicView;
    private static JFileChooser fileChooser;

    /** Counts down once for each package folder downloaded. */
    public CountDownLatch downloadLatch = new CountDownLatch(0);

    private final MultiViewer display;
    private final MultiViewer linkDisplay;
    /**
     * Read at construction from cfm.ini in the working directory, over defaults from the
     * cfm/resources/config resource.
     */
    private final FileProperties config = new FileProperties("cfm.ini", "cfm/resources/config");
    private VariantDialog vd;
    private LanguageDialog ld;

    public MasterTask() {
        // One console that prints to standard output serves both displays.
        TextViewer console = new TextViewer() {
            @Override
            protected void write(String s) {
                System.out.print(s);
            }
        };
        display = new MultiViewer(console);
        linkDisplay = new MultiViewer(console);
    }

    public static void main(String[] args) {
        // launch creates the single instance and calls startup on the event thread.
        launch(MasterTask.class, args);
    }

    public static MasterTask getInstance() {
        return Application.getInstance(MasterTask.class);
    }

    @Override
    protected void startup() {
        // Set before the view is built so the status methods below can fetch icons from it.
        resourceMap = getContext().getResourceMap(BasicView.class);
        basicView = new BasicView(this);
        vd = new VariantDialog(getMainFrame());
        ld = new LanguageDialog(getMainFrame());
        // The menu bar is built by BasicView and moved to the frame here.
        getMainFrame().setJMenuBar(basicView.menuBar);
        show(basicView);
        // the device controller opens the device list window
        DeviceController.getInstance();
    }

    @Override
    protected void shutdown() {
        // Device work is stopped before the framework shuts down.
        DeviceController.INSTANCE.terminate();
        super.shutdown();
    }

    public static BasicView getBasicView() {
        return basicView;
    }

    public static ResourceBundle getBasicViewBundle() {
        return ResourceBundle.getBundle("cfm.resources.BasicView");
    }

    /**
     * Created on first use and then shared, so each caller sees the same chooser and its last
     * directory.
     */
    public static synchronized JFileChooser getFileChooser() {
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
        }
        return fileChooser;
    }

    public MultiViewer getDisplay() {
        return display;
    }

    public MultiViewer getLinkDisplay() {
        return linkDisplay;
    }

    /** The program's settings: Variant, Language and the package server's root URL. */
    public FileProperties getConfig() {
        return config;
    }

    public VariantDialog getVd() {
        return vd;
    }

    public LanguageDialog getLd() {
        return ld;
    }

    /** Shows the dialog without waiting for it; the caller polls isVisible(). */
    public void showVariantDialog() {
        // Cleared before showing so the flag reports only a press made during this showing.
        vd.selectButtonPressed = false;
        vd.setVisible(true);
    }

    public void hideVariantDialog() {
        vd.setVisible(false);
    }

    public void showLanguageDialog() {
        ld.selectButtonPressed = false;
        ld.setVisible(true);
    }

    public void hideLanguageDialog() {
        ld.setVisible(false);
    }

    public void displayProgress(final int progress) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                basicView.progressBar.setValue(progress);
            }
        });
    }

    /** Shows whether the downloaded packages are complete and lets the user download again. */
    public void setPackageStatus(final PackageStatus status) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // For INVALID only the icon changes; the text keeps whatever it said before.
                if (status == PackageStatus.VALID) {
                    basicView.internetIconLabel.setIcon(resourceMap.getIcon("internetIconLabel_success.icon"));
                    basicView.internetTextLabel.setText(getBasicViewBundle().getString("ALL_PACKAGES_SUCCESSFULLY_DOWNLOADED"));
                } else {
                    basicView.internetIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
                }
                // Download is enabled again whatever the result.
                basicView.enableDownloadPackageAction(true);
            }
        });
    }

    /** Reports the end of a seek and gives the actions back. */
    public void cleanUpSeekAll(final int deviceCount) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // With 0 the error icon and text are shown; with 3, for example, the text reads 3
                // device(s) found.
                if (deviceCount == 0) {
                    basicView.deviceIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
                    basicView.deviceTextLabel.setText("No device was found.");
                } else {
                    basicView.deviceIconLabel.setIcon(resourceMap.getIcon("deviceIconLabel_success.icon"));
                    basicView.deviceTextLabel.setText(deviceCount + " device(s) found.");
                }
                // Both actions are enabled again after every seek.
                basicView.enableSeekDevicesAction(true);
                basicView.enableUpdateAction(true);
            }
        });
    }
}
