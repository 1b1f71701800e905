package com.google.zxing.aztec.encoder;

import com.google.zxing.common.BitArray;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * EncodingState's bit strings against the Aztec code tables: upper-mode letters are 5-bit codes (A = 2), latches are the latch
 * codes of the mode left (U→L 28 and U→D 30 in 5 bits, D→U 14 in 4 bits), digits are 4-bit codes ('0' = 2), and a
 * binary shift is B/S (31) in 5 bits, the byte count in 5 bits, then the bytes.
 */
public class StateBitsTest {

    /**
     * One character per bit, first bit first, so expected values can be written as in the code
     * tables.
     */
    private static String bits(EncodingState state, byte[] text) {
        BitArray array = state.toBitArray(text);
        StringBuilder bits = new StringBuilder();
        for (int i = 0; i < array.getSize(); i++) {
            bits.append(array.get(i) ? '1' : '0');
        }
        return bits.toString();
    }

    @Test
    public void bitStringsFollowTheAztecTables() {
        // "AB", a latch to lower for "c", then the byte 0xE9 in a binary shift
        EncodingState state = EncodingState.INITIAL_STATE.latchAndAppend(0, 2).latchAndAppend(0, 3).latchAndAppend(1, 4).addBinaryShiftChar(3);
        assertEquals("00010" + "00011" + "11100" + "00100" + "11111" + "00001" + "11101001",
                bits(state, new byte[] {'A', 'B', 'c', (byte) 0xE9}));
        // 4 × 5 bits for the letters and latch, plus 5 for B/S, 5 for the count and 8 for the
        // byte: 20 + 10 + 8 = 38.
        assertEquals("LOWER bits=38 bytes=1", state.toString());

        // A latch to digits for "5"; the binary shift latches back to upper first
        state = EncodingState.INITIAL_STATE.latchAndAppend(2, 7).addBinaryShiftChar(1);
        // U→D is 30 (11110) and "5" is 7 (0111) in 4 bits. D→U is 14 (1110), then B/S, the count 1
        // and the byte.
        assertEquals("11110" + "0111" + "1110" + "11111" + "00001" + "11101001",
                bits(state, new byte[] {'5', (byte) 0xE9}));
        // 5 + 4 + 4 + 5 + 5 + 8 = 31. The mode is UPPER because of the latch back.
        assertEquals("UPPER bits=31 bytes=1", state.toString());
    }
}
