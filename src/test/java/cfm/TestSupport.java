/*
 * Helpers shared by the program's tests. startProgram launches the program through its main method
 * at most once per JVM: the check on getBasicView turns later calls into no-ops. The other helpers
 * reach into the running program's singletons. action looks up the main view's actions, link and
 * seek drive DeviceController directly, and the dialog helpers find windows by title and press
 * buttons by text on the event thread. waitFor is the polling loop under every wait: it checks a
 * condition every 100 ms and fails the test once the time is up. StandIn runs the device program
 * as a child Java process, mirrors its output, and can bridge it to a serial pty through socat.
 */
package cfm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import static org.junit.Assert.fail;

/**
 * Starts the program once for all tests, runs the stand-ins and works the windows as a user would.
 */
public final class TestSupport {

    /**
     * The project root, used to find stubs/DeviceStandIn.java. It comes from the basedir system
     * property when set, otherwise two directories up from the working directory.
     */
    static final File PROJECT = new File(System.getProperty("basedir", "../.."));

    private TestSupport() {
    }

    /** Starts the program through its main method, once. */
    public static synchronized void startProgram() throws Exception {
        // Being synchronized and checking for an existing view lets every test class call this
        // freely: only the first call starts the program, and later ones return at once.
        if (MasterTask.getBasicView() == null) {
            MasterTask.main(new String[0]);
            waitFor("the main window", 20000, new Callable<Boolean>() {
                public Boolean call() {
                    return MasterTask.getBasicView() != null && MasterTask.getBasicView().isShowing();
                }
            });
        }
    }

    /** The main window's action of the given name. */
    static javax.swing.Action action(String name) {
        // The lookup is by name in BasicView's action map for the live view. An unknown name gives
        // null, so a mistyped name surfaces as a NullPointerException in the caller.
        return MasterTask.getInstance().getContext().getActionMap(BasicView.class, MasterTask.getBasicView()).get(name);
    }

    static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception {
        // The deadline is tested only after a false check, so the condition always gets at least
        // one look, even with ms of 0. fail throws an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    static String text(final JLabel label) throws Exception {
        // A Runnable cannot return a value, so the text read on the event thread is handed back
        // through the AtomicReference.
        final AtomicReference<String> result = new AtomicReference<String>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                result.set(label.getText());
            }
        });
        return result.get();
    }

    /** Waits until the main window's task line shows text containing the given part. */
    static void waitForTask(final String part, long ms) throws Exception {
        waitFor("task line '" + part + "'", ms, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return text(MasterTask.getBasicView().taskTextLabel).contains(part);
            }
        });
    }

    /** Sets link settings as the connectivity dialog does and has the links read them. */
    static void link(String... keysAndValues) {
        // Arguments come in pairs: even index is the key, odd index is its value. An odd count
        // throws ArrayIndexOutOfBoundsException on the last key. For example,
        // link("ConnectionType", "Serial") sets one property.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            DeviceController.INSTANCE.config.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        // This runs only after every pair is set, so the links read the whole new set at once.
        DeviceController.INSTANCE.updateConnectivity();
    }

    /** Seeks devices as the main window's action does and waits for the seek to end. */
    static List<String> seek() throws Exception {
        DeviceController.INSTANCE.seekAll();
        // The pause gives the seek started above time to begin before awaitSeekTask is asked to
        // wait on it.
        Thread.sleep(200);
        DeviceController.INSTANCE.awaitSeekTask();
        List<String> names = new ArrayList<String>();
        // Returns the simple class names in device-list order, for example [SkyProdigyHC,
        // Evolution], which the tests compare as lists.
        for (Object device : DeviceController.INSTANCE.getDeviceList()) {
            names.add(device.getClass().getSimpleName());
        }
        return names;
    }

    /** The device stand-in, its output kept for the test to read. */
    static final class StandIn {
        final Process process;
        final StringBuffer output = new StringBuffer();
        /**
         * The first argument, taken as the TCP port that serial() points socat at.
         */
        final String port;
        /**
         * Stays null unless serial() was called; stop() checks for that.
         */
        Process socat;

        StandIn(String... args) throws Exception {
            port = args[0];
            List<String> command = new ArrayList<String>();
            // Runs the stub source file directly with the current JVM's java launcher, so no
            // separate compile step is needed.
            command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
            command.add(new File(PROJECT, "stubs/DeviceStandIn.java").getPath());
            for (String arg : args) {
                command.add(arg);
            }
            // Standard error is merged into standard output, so one reader sees both and said()
            // can match either.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Copies each line to the console and to output until the process closes its stream.
            // output is a StringBuffer because this thread appends while the test thread reads it
            // through said().
            Thread reader = new Thread(new Runnable() {
                public void run() {
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        String line;
                        while ((line = in.readLine()) != null) {
                            System.out.println(line);
                            output.append(line).append('\n');
                        }
                    } catch (IOException ex) {
                        // the stand-in stopped
                    }
                }
            });
            // A daemon thread, so a reader still blocked on a live process cannot keep the JVM
            // from exiting.
            reader.setDaemon(true);
            reader.start();
            waitFor("the stand-in", 30000, new Callable<Boolean>() {
                public Boolean call() {
                    // A process that exits early also ends the wait, so a failed start shows up in
                    // later assertions rather than as a timeout here.
                    return output.indexOf("listening") >= 0 || !process.isAlive();
                }
            });
        }

        /** Links /dev/ttyCFM0 to the stand-in, as the README says. */
        StandIn serial() throws Exception {
            // socat makes a raw pty, without echo, reachable as /dev/ttyCFM0 and forwards its
            // bytes to the process's TCP port. inheritIO sends socat's own messages to the
            // console.
            socat = new ProcessBuilder("socat", "pty,link=/dev/ttyCFM0,raw,echo=0",
                    "tcp:127.0.0.1:" + port).inheritIO().start();
            // The link path exists only once socat has set up the pty. The settings are applied
            // after this, so the serial link can find the device path when it reads them.
            waitFor("/dev/ttyCFM0", 10000, new Callable<Boolean>() {
                public Boolean call() {
                    return new File("/dev/ttyCFM0").exists();
                }
            });
            link("ConnectionType", "Serial", "DiscoveryMode", "Automatic");
            return this;
        }

        boolean said(String s) {
            // Searches all output so far, with lines joined by '\n', so a match can come from any
            // earlier line.
            return output.indexOf(s) >= 0;
        }

        void stop() throws Exception {
            // socat is stopped first, then the process. Each waitFor makes sure both are gone
            // before the next test links /dev/ttyCFM0 to its own process.
            if (socat != null) {
                socat.destroy();
                socat.waitFor();
            }
            process.destroy();
            process.waitFor();
        }
    }

    /** Writes a package: the 16-byte header, then the image. */
    static File writePackage(File directory, String name, int id, int address, int version, byte[] image)
            throws IOException {
        directory.mkdirs();
        // Header layout, little-endian: "CFM", a one-byte id, then address, version and image
        // length as 4-byte ints, 3+1+4+4+4 = 16 bytes. A 600-byte image gives a 616-byte file
        // whose length field is 58 02 00 00.
        ByteBuffer bb = ByteBuffer.allocate(16 + image.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("CFM".getBytes("US-ASCII")).put((byte) id).putInt(address).putInt(version).putInt(image.length);
        bb.put(image);
        File file = new File(directory, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bb.array());
        out.close();
        return file;
    }

    static void deleteAll(File file) {
        // listFiles returns null for a plain file or a missing path, so the recursion ends there.
        // Failed deletes are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    /** The visible dialog whose title is given, or null. */
    static JDialog dialog(String title) {
        // Returns the first match in getWindows order. A dialog with that title that is hidden
        // does not count.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                return (JDialog) w;
            }
        }
        return null;
    }

    static JDialog waitForDialog(final String title) throws Exception {
        waitFor("dialog " + title, 60000, new Callable<Boolean>() {
            public Boolean call() {
                return dialog(title) != null;
            }
        });
        return dialog(title);
    }

    /** Clicks the button with the given text in a window, as a user would. */
    static void click(final Container window, final String buttonText) throws Exception {
        // The lookup and the click both run on the event thread. A missing button throws
        // IllegalStateException there, which invokeAndWait rethrows wrapped in an
        // InvocationTargetException and which fails the test.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                AbstractButton button = find(window, buttonText);
                if (button == null) {
                    throw new IllegalStateException("no button " + buttonText);
                }
                button.doClick();
            }
        });
    }

    static AbstractButton find(Container container, String text) {
        // A depth-first search in component order that returns the first button whose text matches
        // exactly. Every Swing component is a Container, so labels and panels are searched too.
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            if (c instanceof Container) {
                AbstractButton found = find((Container) c, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
