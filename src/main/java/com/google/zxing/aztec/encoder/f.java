package com.google.zxing.aztec.encoder;

import com.google.zxing.common.BitArray;

import java.util.LinkedList;

final class f {
    static final f a = new f(Token.EMPTY, 0, 0, 0);
    private final Token e;
    final int b;
    final int c;
    final int d_3;

    private f(Token token, int mode, int bytes, int bits) {
        this.e = token;
        this.b = mode;
        this.c = bytes;
        this.d_3 = bits;
    }

    /**
     * Builds a state in mode value with no held bytes; the latch cost from HighLevelEncoder.LATCH_TABLE is added only when
     * value differs from the current mode.
     */
    final f a(int value, int i) {
        Token token = this.e;
        int bits = this.d_3;
        if (value != this.b) {
            // low 16 bits hold the latch code, high 16 bits its bit length
            int v = HighLevelEncoder.LATCH_TABLE[this.b][value];
            token = token.add(65535 & v, v >> 16);
            bits += v >> 16;
        }
        // Mode 2 writes 4-bit codes; every other mode writes 5 bits.
        int bitCount = value == 2 ? 4 : 5;
        token = token.add(i, bitCount);
        return new f(token, value, 0, bits + bitCount);
    }

    final f b(int i, int length) {
        Token token;
        int bits;
        token = this.e;
        int v = HighLevelEncoder.SHIFT_TABLE[this.b][i];
        bits = 5;
        if (this.b == 2) bits = 4;
        token = token.add(v, bits);
        token = token.add(length, 5);
        return new f(token, this.b, 0, this.d_3 + bits + 5);
    }

    final f a(int i) {
        Token state = this.e;
        int mode = this.b;
        int bits = this.d_3;
        // From modes 4 and 2 the byte run starts only after a latch to mode 0.
        if (this.b == 4 || this.b == 2) {
            int v = HighLevelEncoder.LATCH_TABLE[mode][0];
            state = state.add(65535 & v, v >> 16);
            bits += v >> 16;
            mode = 0;
        }
        // extra bits added for this byte depend on how many bytes the shift already holds
        int i3 = ((this.c == 0 || this.c == 31) ? 18 : (this.c == 62) ? 9 : 8);
        f next = new f(state, mode, this.c + 1, bits + i3);
        // At 2078 held bytes the run is closed at once; passing i + 1 makes it start at i - 2077.
        return next.c == 2078?next.b(i + 1):next;
    }

    final f b(int i) {
        if (this.c == 0) {
            return this;
        }
        // Assumes i is the position just past the held bytes, so the run starts at i - c.
        return new f(new BinaryShiftToken(this.e, i - this.c, this.c), this.b, 0, this.d_3);
    }

    /**
     * True when this state, after latching to other's mode and paying 10 more bits when other's
     * byte run would cost extra, is still no longer than other.
     */
    final boolean a(f other) {
        int newModeBitCount = this.d_3 + (HighLevelEncoder.LATCH_TABLE[this.b][other.b] >> 16);
        if (other.c > 0 && (this.c == 0 || this.c > other.c)) {
            newModeBitCount += 10;
        }
        return newModeBitCount <= other.d_3;
    }

    final BitArray a(byte[] text) {
        // Held bytes are closed at the end of the text; links run back through getPrevious(), so addFirst puts
        // them in writing order.
        Token token = b(text.length).e;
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

    public final String toString() {
        return String.format("%s bits=%d bytes=%d", new Object[]{HighLevelEncoder.MODE_NAMES[this.b], Integer.valueOf(this.d_3), Integer.valueOf(this.c)});
    }
}
