/*
 * Dumps a range of device memory to a file the user picks. The save dialog comes first, so a
 * cancelled choice returns before the device is touched. The task then acquires the device, locks
 * the link, starts the boot loader and reads the range in chunks. The finally block resets the
 * device, unlocks, closes and releases the link. Only after that are the bytes written to the file
 * and the array returned; cancellation or exhausted read retries return null instead.
 */
package cfm.device.task;

import cfm.DeviceController;
import cfm.MasterTask;
import cfm.device.PlusDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class CorePlusTask extends PlusTask<byte[], Integer> {

    private final int maxBytes;
    private final int startAddress;
    private final int length;
    private int retryCount;

    public CorePlusTask(PlusDevice device, int startAddress, int length) {
        this.device = device;
        this.startAddress = startAddress;
        this.length = length;
        this.display = device.getDisplay();
        link = device.getLink();
        setProgress(0);
        // Chunk size for each read: 128 bytes for devices that need small packets, otherwise 256.
        if (device.requiresSmallPackets()) {
            maxBytes = 128;
        } else {
            maxBytes = 256;
        }
    }

    @Override
    protected byte[] doInBackground() throws Exception {

        byte[] data = new byte[length];
        ByteBuffer dataBuffer = ByteBuffer.wrap(data);
        int endAddress = startAddress + length;
        int address = startAddress;

        FileNameExtensionFilter imageFilter = new FileNameExtensionFilter("Image File", "bin", "BIN");
        JFileChooser fc = MasterTask.getFileChooser();
        fc.setFileFilter(imageFilter);
        int status = fc.showSaveDialog(null);

        if (status != JFileChooser.APPROVE_OPTION) {
            display.println("CoreDump operation cancelled by user.");
            return null;
        }

        File file = fc.getSelectedFile();
        display.println("Core Dump in progress for " + device.toString());
        MasterTask.getInstance().displayProgress(0);

        //---------- acquire CONTROL of the DEVICE ----------------------------
        try {
            device.acquire();   //Throws exception if cannot acquire else returns normal
        } catch (IOException ex) {
            display.println("unable to acquire link for Core task.  Returning null.");
            return null;
        }

        retryCount = 0;
        //---------- READ ALL DATA REQUESTED ---------------------------------
        try {
            link.setAcquireLock(true);
            device.startBoot();
            do {
                if (isCancelled() || Thread.currentThread().isInterrupted()) {
                    display.println("corePlusTask was cancelled and returns null");
                    return null;
                }
                // Reads full chunks and then a short tail: for a length of 600 and maxBytes of 256
                // the counts are 256, 256 and 88.
                int count = endAddress - address;
                if (count > maxBytes) {
                    count = maxBytes;
                }

                byte[] newData = device.read(address, count);

                if (newData == null) {
                    // A null read retries the same address; the third consecutive null aborts the
                    // dump because retryCount has reached 2.
                    if (retryCount >= 2) {                  //turn to variable to allow user option on retries
                        display.println("Retries exhaused!  Core Dump aborted");
                        return null;
                    }
                    retryCount++;
                    display.println("Retry of ReadOperation #" + retryCount + ". StartAddress: " + address);
                } else {
                    retryCount = 0;
                    dataBuffer.put(newData);
                    // The address advances by count, not by newData.length, so read is expected to
                    // return exactly count bytes.
                    address += count;
                    // Percent of the range read so far; for example, 512 of 600 bytes gives
                    // 100*512/600 = 85.
                    setProgress(100 * (address - startAddress) / length);
                }
            } while (address < endAddress);
        } finally {
            device.reset(device.getUpdateCode());
            link.setAcquireLock(false);
            link.close();
            link.releaseLink();
        }
        //Post all Data to the file as Bytes;
        FileOutputStream fos = null;
        display.println("Opening: " + file.getName() + ".");
        try {
            // If the file already exists, createNewFile returns false and the stream below
            // replaces its contents; a write error is only printed, and the data is still
            // returned.
            file.createNewFile();
            fos = new FileOutputStream(file);
            fos.write(data);
        } catch (IOException ex) {
            display.println("ERROR creating/opening/writing file: " + file);
        }
        if (fos != null) {
            try {
                fos.close();
                display.println("closed: " + file.getName() + ".");
            } catch (IOException ex) {
                display.println("Unable to close file: " + file);
            }
        }
        return data;
    }

    @Override
    protected void finish() {
    }

    @Override
    public void execute() {
        DeviceController.execute(this);
    }
}
