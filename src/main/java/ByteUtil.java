/**
 * Static helpers over zero-terminated ByteStrings and Actor data: text conversion, decimal
 * formatting, upper-casing and bounded byte copying. It also covers a table of three ints per
 * entry held in an Actor's refs[0], reading RGB bytes from a reader Actor, CRC-32, a rectangle
 * overlap test, walking GameGlobals.parentTable, and a recursive walk along two getNext chains.
 */
public final class ByteUtil {

    /**
     * Reads three bytes from the reader's position, each unsigned 0–255, which advances the
     * reader's ints[0] by 3.
     */
    public static void readRgb(Actor reader, short[] rgb) {
        rgb[0] = (short) (reader.readByte() & 0xFF);
        rgb[1] = (short) (reader.readByte() & 0xFF);
        rgb[2] = (short) (reader.readByte() & 0xFF);
    }

    /**
     * Classifies a byte. Zero and a few separator bytes share one result, CR and LF share another,
     * and byte 31 has its own. Digits, ASCII letters and bytes 192–255 get their own results, and
     * every other byte falls to the common remaining value.
     */
    public static int glyphIndex(byte ch) {
        int uch = ch & 0xFF;
        int result;
        if (ch == 0) {
            result = 14;
        } else if (ch == -83 || ch == 32 || ch == 9 || ch == 29) {
            result = 14;
        } else if (ch == 13 || ch == 10) {
            result = 30;
        } else if (ch == 31) {
            result = 32;
        } else if (uch <= 47) {
            result = 2180;
        } else if (uch <= 57) {
            result = 1156;
        } else if (uch <= 64) {
            result = 2180;
        } else if (uch <= 90) {
            result = 644;
        } else if (uch <= 96) {
            result = 2180;
        } else if (uch <= 122) {
            result = 644;
        } else if (uch <= 191) {
            result = 2180;
        } else if (uch <= 255) {
            result = 644;
        } else {
            result = 2180;
        }
        return result;
    }

    /**
     * Entries are three ints wide. The capacity is count × 3 but never drops below the current
     * array length: count 5 with length 9 gives 15, and count 2 with length 9 keeps 9. ints[1]
     * records the capacity in ints, and resize keeps the existing content.
     */
    public static void ensureCapacity(Actor cursor, int count) {
        int currentCap;
        if (cursor.refs[0] == null) {
            currentCap = 0;
        } else {
            currentCap = ((int[]) cursor.refs[0]).length;
        }
        int cap = count * 3;
        if (currentCap > cap) {
            cap = currentCap;
        }
        cursor.resize(cap);
        cursor.ints[1] = cap;
    }

    /**
     * Standard CRC-32 with the reflected polynomial and all-ones initial and final values; the
     * 256-entry table is rebuilt on every call.
     */
    public static long crc32(byte[] data, int off, int len) {
        long[] t = new long[256];

        for (int i = 0; i < 256; i++) {
            long c = i;
            for (int k = 0; k < 8; k++) {
                c = (c & 1L) != 0L ? 0xedb88320L ^ (c >> 1) : c >> 1;
            }
            t[i] = c;
        }

        long crc = 0xffffffffL;
        for (int j = off; j < off + len; j++) {
            // The & 255 keeps only the low eight bits of the XOR, so the sign extension of the
            // byte does not affect the table index.
            crc = t[(int) (crc ^ data[j]) & 255] ^ (crc >> 8);
        }
        return crc ^ 0xffffffffL;

    }

    /**
     * Each step with aux ≤ 0 disables mover, moves it to its getNext and raises aux by one. Each
     * step with aux ≥ 0 moves destRoot to its getNext, lowers aux, and re-enables the node passed
     * over once the recursion returns, so those nodes come back in reverse order. An aux of 0
     * advances both chains and stays 0. The walk ends when the two meet.
     */
    public static void reposition(Actor mover, Actor destRoot, int aux) {
        if (mover == destRoot) {
            return;
        }
        int next = aux;
        Actor saved = null;

        if (aux <= 0) {
            mover.setEnabled(false);
            mover = mover.getNext();
            next = aux + 1;
            if (mover == destRoot) {
                destRoot.setEnabled(true);
            }
        }
        if (aux >= 0) {
            saved = destRoot;
            destRoot = destRoot.getNext();
            next--;
        }
        reposition(mover, destRoot, next);
        if (saved != null) {
            saved.setEnabled(true);
        }
    }

    /**
     * Ids 0 to 2 give a file name; any other id gives an empty string.
     */
    public static ByteString loadResource(byte id) {
        ByteString data = new ByteString();
        switch (id) {
            case 0: {
                data.append(fromString("app.bin").bytes);
                break;
            }
            case 1: {
                data.append(fromString("n.bin").bytes);
                break;
            }
            case 2: {
                data.append(fromString("t.bin").bytes);
                break;
            }
            default:
                break;
        }
        return data;
    }

    /**
     * Upper-cases only ASCII a–z, in place; all other bytes are left unchanged.
     */
    public static void toUpperCase(ByteString bs) {
        int length = StoreUtil.lengthOf(bs.bytes);

        for (int i = 0; i < length; ++i) {
            byte b = bs.bytes[i];

            if (b >= 97 && b <= 122) {
                bs.bytes[i] = (byte) (b - 32);
            }
        }
    }

    /**
     * Writes slot 0 of entry index, in the three-int layout sized by ensureCapacity.
     */
    public static void setFirst(Actor cursor, int index, int value) {
        ((int[]) cursor.refs[0])[index * 3 + 0] = value;
    }

    public static int getFirst(Actor cursor, int index) {
        return ((int[]) cursor.refs[0])[index * 3 + 0];
    }

    /**
     * Each byte becomes the char with the same 0–255 value; exactly length bytes are read, zeros
     * included.
     */
    public static String bytesToString(ByteString source, int offset, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; ++i) {
            chars[i] = (char) (source.bytes[offset++] & 255);
        }
        return new String(chars);
    }

    /**
     * Writes the digits right to left before a terminator at index 15 and returns the start index,
     * so buf needs 16 bytes; 0 still gives "0" because the loop body runs at least once.
     */
    public static int formatInt(byte[] buf, int n) {
        int negative = 0;
        if (n < 0) {
            negative = 1;
            n = -n;
        }
        int at = 15;
        buf[at] = 0;
        while (true) {
            --at;
            buf[at] = (byte) (48 + n % 10);
            n /= 10;
            if (n == 0)
                break;
        }

        if (negative != 0) {
            --at;
            buf[at] = 45;
        }
        return at;
    }

    /**
     * Stops right after copying a zero, so at most len bytes are copied and never any past the
     * source terminator.
     */
    public static void copyBytes(byte[] dst, byte[] src, int dstOff, int srcOff, int len) {
        for (int i = 0; i < len; ++i) {
            dst[dstOff + i] = src[srcOff + i];
            if (src[srcOff + i] == 0) {
                break;
            }
        }
    }

    /**
     * Uses strict comparisons, so rectangles that only touch do not count; a at (0,0,10,10) and b
     * at (10,0,5,5) give false because 0 + 10 > 10 fails.
     */
    public static boolean rectsIntersect(short ax, short ay, short aw, short ah,
                                         short bx, short by, short bw, short bh) {
        return bx + bw > ax
                && by + bh > ay
                && ax + aw > bx
                && ay + ah > by;
    }

    /**
     * The two-byte array keeps a terminator after ch; a ch of 0 gives the empty string.
     */
    public static ByteString ofByte(byte ch) {
        byte[] arr = {0, 0};
        arr[0] = ch;
        return new ByteString(arr);
    }

    /**
     * Follows parent entries from `from` until it reaches `to` or -1; equal arguments return true
     * at once.
     */
    public static boolean reachable(byte from, byte to) {
        byte[] table = GameGlobals.parentTable;

        while (from != to) {
            if (from == -1) {
                return false;
            }
            from = table[from];
        }
        return true;
    }

    public static short[] pair(short a, short b) {
        short[] arr = new short[2];
        arr[0] = a;
        arr[1] = b;
        return arr;
    }

    /**
     * Uses the platform default encoding of getBytes, and the text ends at its first zero byte
     * because copyBytes stops there.
     */
    public static ByteString fromString(String text) {
        byte[] bytes = text.getBytes();
        ByteString bs = new ByteString();
        bs.assign(bytes, 0, bytes.length);
        return bs;
    }

}
