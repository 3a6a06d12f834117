/*
 * Checks that NexStar+ packets and AUX bus frames built for sending parse back from their bytes,
 * both in one piece and split across two appendData calls. It also checks that a corrupted CRC or
 * checksum is refused.
 */
package cfm.message;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Packets built for sending are parsed back from what the link receives.
 */
public class MessageTest {

    @Test
    public void plusPacketArrivingInTwoPiecesParsesBack() {
        byte[] sent = new PlusMessage(new byte[]{4, 0, (byte) 0x80, 0, 0, 32, 0}).getData();
        assertEquals(11, sent[0]);
        PlusMessage received = new PlusMessage();
        // The first four bytes alone report INSUFFICIENT_DATA. Appending the rest returns null,
        // which the test takes as a complete, valid packet.
        assertEquals(Message.INSUFFICIENT_DATA, received.appendData(Arrays.copyOf(sent, 4)).toString());
        assertNull(received.appendData(Arrays.copyOfRange(sent, 4, sent.length)));
        assertTrue(received.isValid);
        assertEquals(4, received.type);
        assertArrayEquals(new byte[]{0, (byte) 0x80, 0, 0, 32, 0}, received.getParameters());
        assertTrue(received.equals(new PlusMessage(new byte[]{4, 0, (byte) 0x80, 0, 0, 32, 0})));
    }

    @Test
    public void plusPacketWithABadCrcIsRefused() {
        byte[] sent = new PlusMessage(new byte[]{2, 2}).getData();
        // Flipping the low bit of the last byte breaks the CRC, so the parse must fail with
        // INVALID_CRC.
        sent[sent.length - 1] ^= 1;
        PlusMessage received = new PlusMessage();
        assertEquals(Message.INVALID_CRC, received.appendData(sent).toString());
        assertFalse(received.isValid);
    }

    @Test
    public void auxFrameParsesBackAndABadChecksumIsRefused() {
        byte[] sent = new AuxBusMessage(new byte[]{(byte) 0xFE}, 16).getData();
        // The checksum makes the sum of every byte after 0x3B come to zero in its low byte:
        // 3+32+16+254 = 305, and adding 0xCF (207) gives 512.
        assertArrayEquals(new byte[]{0x3B, 3, 0x20, 16, (byte) 0xFE, (byte) 0xCF}, sent);
        byte[] answer = {0x3B, 7, 16, 0x20, (byte) 0xFE, 7, 11, 0x13, (byte) 0xEC, 0};
        int sum = 0;
        // The same rule is applied to the answer: sum index 1 through the second-to-last byte,
        // then store the negation as the last byte.
        for (int i = 1; i < answer.length - 1; i++) {
            sum += answer[i] & 0xff;
        }
        answer[answer.length - 1] = (byte) -sum;
        AuxBusMessage received = new AuxBusMessage();
        received.appendData(Arrays.copyOf(answer, 3));
        assertNull(received.appendData(Arrays.copyOfRange(answer, 3, answer.length)));
        assertArrayEquals(new byte[]{7, 11, 0x13, (byte) 0xEC}, received.getParameters());

        // Changing one parameter byte from 11 to 12 shifts the sum by 1 without updating the
        // checksum, so the frame must be refused.
        answer[6] = 12;
        AuxBusMessage bad = new AuxBusMessage();
        assertEquals(Message.INVALID_CRC, bad.appendData(answer).toString());
    }
}
