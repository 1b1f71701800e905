package com.google.zxing.aztec.encoder;

import com.google.zxing.common.BitArray;

import java.util.LinkedList;

/**
 * One immutable step of the encoder's search: the token chain so far, the current mode, the bytes
 * held in an open binary shift, and the bits spent.
 */
final class EncodingState {
    /**
     * Mode 0, no held bytes and no bits, with an empty token chain.
     */
    static final EncodingState INITIAL_STATE = new EncodingState(Token.EMPTY, 0, 0, 0);
    private final Token token;
    final int mode;
    final int binaryShiftByteCount;
    final int bitCount;

    private EncodingState(Token token, int mode, int bytes, int bits) {
        this.token = token;
        this.mode = mode;
        this.binaryShiftByteCount = bytes;
        this.bitCount = bits;
    }

    /**
     * Builds a state in mode newMode with no held bytes; the latch cost from HighLevelEncoder.LATCH_TABLE is added only when
     * newMode differs from the current mode.
     */
    final EncodingState latchAndAppend(int newMode, int value) {
        Token token = this.token;
        int bits = this.bitCount;
        if (newMode != this.mode) {
            // low 16 bits hold the latch code, high 16 bits its bit length
            int v = HighLevelEncoder.LATCH_TABLE[this.mode][newMode];
            token = token.add(65535 & v, v >> 16);
            bits += v >> 16;
        }
        // Mode 2 writes 4-bit codes; every other mode writes 5 bits.
        int bitCount = newMode == 2 ? 4 : 5;
        token = token.add(value, bitCount);
        // The new state holds no bytes, so an open byte run must be closed with endBinaryShift
        // first or those bytes are lost.
        return new EncodingState(token, newMode, 0, bits + bitCount);
    }

    /**
     * A one-character shift: the mode stays the same. From mode 2 it costs 4 + 5 = 9 bits, from
     * the other modes 5 + 5 = 10.
     */
    final EncodingState shiftAndAppend(int newMode, int value) {
        Token token;
        int bits;
        token = this.token;
        int v = HighLevelEncoder.SHIFT_TABLE[this.mode][newMode];
        bits = 5;
        if (this.mode == 2) bits = 4;
        token = token.add(v, bits);
        token = token.add(value, 5);
        return new EncodingState(token, this.mode, 0, this.bitCount + bits + 5);
    }

    final EncodingState addBinaryShiftChar(int index) {
        Token token = this.token;
        int mode = this.mode;
        int bits = this.bitCount;
        // From modes 4 and 2 the byte run starts only after a latch to mode 0.
        if (this.mode == 4 || this.mode == 2) {
            int v = HighLevelEncoder.LATCH_TABLE[mode][0];
            token = token.add(65535 & v, v >> 16);
            bits += v >> 16;
            mode = 0;
        }
        // extra bits added for this byte depend on how many bytes the shift already holds
        int extraBits = ((this.binaryShiftByteCount == 0 || this.binaryShiftByteCount == 31) ? 18 : (this.binaryShiftByteCount == 62) ? 9 : 8);
        // Example from mode 0: three bytes cost 18 + 8 + 8 = 34 bits. The 32nd byte costs 18
        // again, and the 63rd costs 9.
        EncodingState next = new EncodingState(token, mode, this.binaryShiftByteCount + 1, bits + extraBits);
        // At 2078 held bytes the run is closed at once; passing index + 1 makes it start at index - 2077.
        return next.binaryShiftByteCount == 2078?next.endBinaryShift(index + 1):next;
    }

    final EncodingState endBinaryShift(int index) {
        // With no held bytes the same instance comes back, so ending a run twice is harmless.
        if (this.binaryShiftByteCount == 0) {
            return this;
        }
        // Assumes index is the position just past the held bytes, so the run starts at index - binaryShiftByteCount.
        return new EncodingState(new BinaryShiftToken(this.token, index - this.binaryShiftByteCount, this.binaryShiftByteCount), this.mode, 0, this.bitCount);
    }

    /**
     * True when this state, after latching to other's mode and paying 10 more bits when other's
     * byte run would cost extra, is still no longer than other.
     */
    final boolean isBetterThanOrEqualTo(EncodingState other) {
        int newModeBitCount = this.bitCount + (HighLevelEncoder.LATCH_TABLE[this.mode][other.mode] >> 16);
        if (other.binaryShiftByteCount > 0 && (this.binaryShiftByteCount == 0 || this.binaryShiftByteCount > other.binaryShiftByteCount)) {
            newModeBitCount += 10;
        }
        return newModeBitCount <= other.bitCount;
    }

    final BitArray toBitArray(byte[] text) {
        // Held bytes are closed at the end of the text; links run back through getPrevious(), so addFirst puts
        // them in writing order.
        Token token = endBinaryShift(text.length).token;
        // Tokens link only backwards, so the chain is reversed before writing.
        LinkedList symbols = new LinkedList();
        while (token != null) {
            symbols.addFirst(token);
            token = token.getPrevious();
        }
        BitArray bitArray = new BitArray();
        java.util.Iterator it = symbols.iterator();
        while (it.hasNext()) {
            ((Token) it.next()).appendTo(bitArray, text);
        }
        return bitArray;
    }

    /**
     * Gives the mode name, the bit count and the held bytes.
     */
    public final String toString() {
        return String.format("%s bits=%d bytes=%d", HighLevelEncoder.MODE_NAMES[this.mode], this.bitCount, this.binaryShiftByteCount);
    }
}
