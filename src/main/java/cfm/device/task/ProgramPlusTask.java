package cfm.device.task;

import cfm.device.PlusDevice;
import cfm.message.PlusMessage;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;

import util.ErrorCode;
import util.Unsigned;

/**
 * Writes one package file into a device through its boot loader. The file is a 16-byte header,
 * then the image; the header, little-endian, holds the text CFM, the package id, the address the
 * package goes to, its version and the image length. The whole file is written from that address
 * in blocks, each acknowledged by a reply of type 6. The link is neither acquired nor released
 * here: CollectionTask does that.
 */
public class ProgramPlusTask extends PlusTask<ErrorCode, Integer> {

    static final int HEADER_LENGTH = 16;

    private final File packageFile;

    public ProgramPlusTask(PlusDevice device, File packageFile) {
        this.device = device;
        this.packageFile = packageFile;
        display = device.getDisplay();
        link = device.getLink();
    }

    @Override
    protected ErrorCode doInBackground() {
        byte[] data;
        try {
            data = Files.readAllBytes(packageFile.toPath());
        } catch (IOException ex) {
            return fail("Unable to read package " + packageFile + ": " + ex);
        }
        if (data.length < HEADER_LENGTH
                || !"CFM".equals(new String(data, 0, 3, Charset.forName("US-ASCII")))) {
            return fail("Not a package file: " + packageFile);
        }
        int address = Unsigned.toIntLE(data, 4, 4);
        int imageLength = Unsigned.toIntLE(data, 12, 4);
        if (imageLength < 0 || data.length - HEADER_LENGTH < imageLength) {
            return fail("Package image is shorter than its header says: " + packageFile);
        }
        int blockSize = device.requiresSmallPackets() ? 128 : 256;
        display.println("Writing " + packageFile.getName() + ": " + data.length + " bytes at 0x"
                + Integer.toHexString(address));
        setProgress(0);
        link.addMessageListener(this);
        try {
            for (int offset = 0; offset < data.length; offset += blockSize) {
                if (isCancelled()) {
                    return fail("Package write cancelled: " + packageFile);
                }
                int count = Math.min(blockSize, data.length - offset);
                ByteBuffer block = ByteBuffer.allocate(5 + count).order(ByteOrder.LITTLE_ENDIAN);
                block.put((byte) 3).putInt(address + offset).put(data, offset, count);
                request = new PlusMessage(block.array());
                messageQueue.clear();
                link.sendMessage(request);
                ErrorCode writeError = waitForReply(1000);
                if (writeError != null || reply.type != 6) {
                    ErrorCode result = new ErrorCode("Block at 0x" + Integer.toHexString(address + offset)
                            + " of " + packageFile.getName() + " was not acknowledged.");
                    result.add(writeError);
                    return fail(result.toString());
                }
                setProgress(100 * (offset + count) / data.length);
            }
        } finally {
            link.removeMessageListener(this);
        }
        display.println("Package written: " + packageFile.getName());
        return null;
    }

    private ErrorCode fail(String s) {
        display.println(s);
        return new ErrorCode(s);
    }
}
