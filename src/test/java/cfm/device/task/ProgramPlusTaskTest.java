/*
 * Runs ProgramPlusTask directly against a NexStarPlusHC on a SerialLink that was never connected,
 * so nothing ever answers it. program writes the given bytes to a temp file, runs the task on the
 * calling thread and returns its result as text. header builds files that are either well formed
 * or broken on purpose. The second test holds the device's executor busy with a latch-blocked task
 * so the queued package task cannot start, releases the device, and only then frees the executor.
 */
package cfm.device.task;

import cfm.NamedThreadFactory;
import cfm.PersistentExecutor;
import cfm.TestSupport;
import cfm.device.NexStarPlusHC;
import cfm.portal.Portal;
import cfm.portal.SerialLink;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * ProgramPlusTask refuses what is not a package and reports a block that is never acknowledged; a
 * device's release cancels one that has not run.
 */
public class ProgramPlusTaskTest {

    static String program(byte[] file) throws Exception {
        NexStarPlusHC device = device(new PersistentExecutor(new NamedThreadFactory("test", true)));
        ProgramPlusTask task = new ProgramPlusTask(device, packageFile(file));
        // The task runs on the calling thread, so get returns the finished result. String.valueOf
        // turns a null result into "null".
        task.run();
        return String.valueOf(task.get());
    }

    /** A NexStar+ hand control on a serial link that is not connected, whose tasks run on the executor. */
    static NexStarPlusHC device(PersistentExecutor executor) throws Exception {
        TestSupport.startProgram();
        SerialLink unconnected = new SerialLink(executor);
        return new NexStarPlusHC(unconnected, new Portal<String>() {
            public String getPortal() {
                return "nowhere";
            }

            public String getName() {
                return "nowhere";
            }

            public PortalType getType() {
                return PortalType.SERIAL_PORT;
            }
        });
    }

    static File packageFile(byte[] file) throws Exception {
        File f = File.createTempFile("package", ".cfm");
        FileOutputStream out = new FileOutputStream(f);
        out.write(file);
        out.close();
        return f;
    }

    static byte[] header(String text, int imageLength, int fileLength) {
        ByteBuffer bb = ByteBuffer.allocate(fileLength).order(ByteOrder.LITTLE_ENDIAN);
        // Layout: the text bytes, a zero id byte, then address 0x1000, version 1 and imageLength
        // as little-endian ints. A 3-character text gives 16 bytes, and the buffer is padded with
        // zeros up to fileLength.
        bb.put(text.getBytes()).put((byte) 0).putInt(0x1000).putInt(1).putInt(imageLength);
        return bb.array();
    }

    @Test
    public void refusesFilesThatAreNotPackagesAndUnacknowledgedBlocks() throws Exception {
        // The first file lacks the CFM magic. The second declares 40 image bytes but only 4 follow
        // its 16-byte header. The third is valid, so the task gets as far as a block that nothing
        // acknowledges.
        assertTrue(program(header("ZIP", 4, 20)).startsWith("Not a package file"));
        assertTrue(program(header("CFM", 40, 20)).startsWith("Package image is shorter than its header says"));
        assertTrue(program(header("CFM", 4, 20)).contains("was not acknowledged"));
    }

    @Test
    public void releaseCancelsAPackageTaskThatHasNotRun() throws Exception {
        PersistentExecutor executor = new PersistentExecutor(new NamedThreadFactory("busy", true));
        final CountDownLatch busy = new CountDownLatch(1);
        // This task occupies the executor's thread until the latch is counted down, so anything
        // submitted later waits in the queue.
        executor.execute(new Runnable() {
            public void run() {
                try {
                    busy.await();
                } catch (InterruptedException ex) {
                    // the test is over
                }
            }
        });
        NexStarPlusHC device = device(executor);
        DeviceTask task = device.loadPackage(packageFile(header("CFM", 4, 20)));
        // release comes before countDown, so the package task is still waiting in the queue when
        // the device is released.
        device.release();
        busy.countDown();
        assertTrue(task.isCancelled());
    }
}
