package crc;

/**
 * CRC-16 with the polynomial 0x1021, initial value 0 and no final XOR. Appended big-endian to the
 * data, it makes the CRC over data and CRC together 0.
 */
public class Crc16 {

    public short computeCrc(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xffff;
        }
        return (short) crc;
    }

    public short computeCrc(byte[] data) {
        return computeCrc(data, 0, data.length);
    }
}
