/*
 * Checks the byte frame exchanged with the booking server, built by the frame() helper with
 * MessagePreparation and read back by ProcessData. Each variable is an id byte, a length byte and
 * its data. addHeaders puts a three-byte start, a type byte, a 16-bit checksum, a 16-bit length
 * and a variable count in front of the variables and the 0xFF end byte. processStream turns a
 * frame into a map from each variable id, as a string, to its value as text. It drops ids the
 * reply type does not read, and it returns an empty map when the checksum fails.
 */
package com.dorleto.cabmaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorleto.cabmaster.comms.MessagePreparation;
import com.dorleto.cabmaster.comms.ProcessData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** Rules: the booking-server frame as MessagePreparation builds it and ProcessData reads it. */
public class CommsFrameTest extends AppTestCase {

    @Test
    public void frameLayoutChecksumAndVariables() {
        // Worked numbers: the 21 bytes from the length field to the end (0x00 + 0x12 + 0x04 + ...
        // + 0x07 + 0xFF) add up to 544 = 0x0220, and the length 0x12 = 18 is the frame's 27 bytes
        // less 9.
        byte[] frame = frame(0xF0, MessagePreparation.intToData(0x01020304, (byte) 1, 4),
                MessagePreparation.stringToData("AB", (byte) 5), MessagePreparation.intToData(300, (byte) 29, 2),
                MessagePreparation.intToData(7, (byte) 30, 1));
        // header, checksum 0x0220 (sum of the bytes after it), length 18, 4 variables, FF
        assertArrayEquals(bytes(0xAA, 0xCC, 0x88, 0xF0, 0x02, 0x20, 0x00, 0x12, 0x04,
                1, 4, 1, 2, 3, 4, 5, 2, 'A', 'B', 29, 2, 0x01, 0x2C, 30, 1, 7, 0xFF), frame);

        // A status reply with variables over 127 bytes long and a checksum past 65535.
        char[] z = new char[200];
        Arrays.fill(z, 'z');
        String car = new String(z);
        frame = frame(0xF2, MessagePreparation.intToData(1001, (byte) 1, 4), MessagePreparation.stringToData(car, (byte) 15),
                MessagePreparation.stringToData(car, (byte) 16), MessagePreparation.stringToData(car, (byte) 5),
                MessagePreparation.intToData(-2, (byte) 13, 2), MessagePreparation.intToData(3, (byte) 9, 1),
                MessagePreparation.intToData(5, (byte) 99, 1));
        // Both 16-bit fields are big-endian. Each byte is masked with 0xFF because a 200 held in a
        // signed Java byte reads as -56, and the sum is cut to 16 bits to match the field.
        int sum = 0;
        for (int i = 6; i < frame.length; i++) sum += frame[i] & 0xFF;
        assertEquals(sum % 65536, ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF));
        assertEquals(frame.length - 9, ((frame[6] & 0xFF) << 8) | (frame[7] & 0xFF));
        // Seven variables go in. Six come back, with the value sent as two bytes read back signed
        // as -2. Variable 5 is counted but its value is not checked.
        Map<String, String> vars = new ProcessData().processStream(frame, (byte) 0xF2);
        assertEquals("1001", vars.get("1"));
        assertEquals(car, vars.get("15"));
        assertEquals(car, vars.get("16"));
        assertEquals("-2", vars.get("13"));
        assertEquals("3", vars.get("9"));
        assertEquals(6, vars.size()); // 99 is no status field

        // Booking and fare replies: flag and error code one byte, ref and fares four.
        vars = new ProcessData().processStream(frame(0xF0, MessagePreparation.intToData(1, (byte) 1, 1),
                MessagePreparation.intToData(70000, (byte) 3, 4), MessagePreparation.intToData(1250, (byte) 4, 4)), (byte) 0xF0);
        // 70000 does not fit in two bytes, so this passes only if variable 3 is read from all four
        // of its bytes.
        assertEquals(Map.of("1", "1", "3", "70000", "4", "1250"), vars);
        vars = new ProcessData().processStream(frame(0xF0, MessagePreparation.intToData(0, (byte) 1, 1),
                MessagePreparation.intToData(12, (byte) 2, 1)), (byte) 0xF0);
        assertEquals(Map.of("1", "0", "2", "12"), vars);
        vars = new ProcessData().processStream(frame(0xF1, MessagePreparation.intToData(123456, (byte) 1, 4)), (byte) 0xF1);
        assertEquals(Map.of("1", "123456"), vars);

        // A reply with a byte changed on the way gives no values.
        byte[] corrupted = frame(0xF1, MessagePreparation.intToData(123456, (byte) 1, 4));
        // Index 12 is the second data byte of 123456 (00 01 E2 40, after the 8 header bytes, the
        // count, the id and the length), so 01 becomes 02 and the checksum no longer matches.
        corrupted[12]++;
        assertEquals(Map.of(), new ProcessData().processStream(corrupted, (byte) 0xF1));
    }

    /**
     * Appends the 0xFF end byte after the given variables, then lets addHeaders put the header and
     * count in front with the given type.
     */
    static byte[] frame(int type, byte[]... vars) {
        ArrayList<byte[]> list = new ArrayList<byte[]>(Arrays.asList(vars));
        list.add(new byte[] {(byte) 0xFF});
        return MessagePreparation.addHeaders(list, (byte) type);
    }

    /**
     * Takes ints so expected frames can be written as 0xAA and so on without casts; each cast
     * keeps only the low 8 bits.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }
}
