/**
 * Static helpers over the shared GameCore root: byte-to-string conversion, integer formatting,
 * CRC-32, a per-character cost table, and lazily created root slots. enterLock and releaseLock
 * must be paired; they share GameCore.timers, levels and threadDone as a re-entrant ticket lock
 * across three thread slots. queueSend and removeFromList maintain a list headed at
 * main.children[5] and chained through each node's children[4].
 */
public final class CoreUtil {
    private CoreUtil() {
    }

    public static String decodeString(ByteString src, int start, int len) {
        char[] output = new char[len];
        for (int i = 0; i < len; i++) {
            // Masking to 0xFF widens each byte to a char from 0 to 255, so byte 0xE9 becomes char
            // 233 rather than a negative value.
            int value = (short)((short)src.bytes[start++] & 0xFF);
            output[i] = (char)value;
        }
        return new String(output);
    }

    public static int formatInt(byte[] buffer, int value) {
        boolean negative = false;
        if (value < 0) {
            negative = true;
            value = -value;
        }
        // The buffer must hold at least 16 bytes; digits are written right to left ending before a
        // NUL at index 15. For -42: [15]=0, [14]='2', [13]='4', [12]='-', and 12 is returned.
        int pos = 16;
        buffer[--pos] = 0;
        do {
            buffer[--pos] = (byte)(48 + value % 10);
        } while ((value /= 10) != 0);
        if (negative) {
            buffer[--pos] = 45;
        }
        return pos;
    }

    public static void copyBytesUntilNul(byte[] dst, byte[] src, int dstOff, int srcOff, int len) {
        for (int i = 0; i < len; i++) {
            dst[dstOff + i] = src[srcOff + i];
            // The zero byte is copied before returning, so dst stays NUL-terminated when src ends
            // within len.
            if (src[srcOff + i] == 0) {
                return;
            }
        }
    }

    public static ByteString toByteString(String text) {
        byte[] buffer = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            buffer[i] = (byte)text.charAt(i);
        }
        ByteString result = new ByteString();
        result.assign(buffer, 0, buffer.length);
        return result;
    }

    public static ByteString byteString(byte value) {
        return new ByteString(new byte[] { value, 0 });
    }

    public static Layer mainLayer() {
        return (Layer)GameCore.rootLayer.children[1];
    }

    public static void releaseLock() {
        int idx = GameCore.indexOfThread(Thread.currentThread());
        int[] depth = GameCore.timers;
        int next = depth[idx] - 1;
        depth[idx] = next;
        if (next <= 0) {
            GameCore.levels[idx] = 0;
        }
    }

    public static int nullTermLength(byte[] bytes) {
        int i;
        // Requires a zero byte in the array; the scan has no length bound.
        for (i = 0; bytes[i] != 0; i++) {
        }
        return i;
    }

    public static void enterLock() {
        // Only the outermost entry takes a ticket; nested calls by the same thread just raise its
        // depth in timers.
        int currentIdx = GameCore.indexOfThread(Thread.currentThread());
        if (GameCore.timers[currentIdx] <= 0) {
            // threadDone marks this slot as still choosing a ticket, so other threads wait until
            // the ticket is published.
            GameCore.threadDone[currentIdx] = true;
            int maxLevel = 0;
            for (int i = 3; --i >= 0; ) {
                if (GameCore.levels[i] > maxLevel) {
                    maxLevel = GameCore.levels[i];
                }
            }
            GameCore.levels[currentIdx] = maxLevel + 1;
            GameCore.threadDone[currentIdx] = false;
            for (int j = 0; j < 3; j++) {
                while (GameCore.threadDone[j]) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException ex) {
                    }
                }
                // Waits while another slot holds a smaller nonzero ticket, or an equal one with a
                // lower index. For j equal to currentIdx both tests are false, so a thread never
                // waits on itself.
                while (GameCore.levels[j] > 0 && (GameCore.levels[j] < GameCore.levels[currentIdx] || (GameCore.levels[j] == GameCore.levels[currentIdx] && j < currentIdx))) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        GameCore.timers[currentIdx]++;
    }

    public static int charCost(byte c) {
        // Digits 0x30 to 0x39 return 1156; ASCII letters and bytes 0xC0 to 0xFF return 644; bytes
        // not listed fall through to 2180.
        int value = (short)(short)c & 0xFF;
        switch(c) {
            case 0:
                return 14;
            case 9:
            case 0x1d:
            case 0x20:
            case (byte) 0xad:
                return 14;
            case 10:
            case 0xd:
                return 30;
            case 0x1f:
                return 32;
        }
        if(value > 0x2f && value <= 0x39) return 1156;
        if(value > 0x40 && value <= 0x5a) return 644;
        if(value > 0x60 && value <= 0x7a) return 644;
        if(value > 0xbf && value <= 0xff) return 644;
        return 2180;
    }

    public static void queueSend(byte kind, Layer target, int param) {
        Layer main = mainLayer();
        // With param -2, target is pushed onto the front of the list, its children[4] pointing at
        // the old head.
        if (param == -2) {
            target.children[4] = main.children[5];
            main.children[5] = target;
        }
        main.flags[5] = kind;
        mainLayer().link(main);
        target.send((Layer)main.children[5], -117, param);
    }

    public static long crc32(byte[] data, int offset, int len) {
        long[] table = new long[256];
        int k;
        int j;

        int i = 0;
        do {
            long r = (long) i;

            for (j = 0; j < 8; ++j) {
                if ((r & 1L) != 0L) {
                    r = (r >> 1) ^ 0xEDB88320L;
                } else {
                    r >>= 1;
                }
            }

            table[i] = r;
        } while (++i < 256);

        long crc = 0xFFFFFFFFL;

        // Masking with 255 drops the sign extension of data[k], so negative bytes index the table
        // correctly.
        for(k = offset; k < len + offset; ++k) {
            int index = (int)(crc ^ (long)data[k]) & 255;
            crc = (crc >> 8) ^ table[index];
        }

        return crc ^ 0xFFFFFFFFL;
    }

    public static void removeFromList(int param) {
        Layer main = mainLayer();
        Layer marker = (Layer)main.children[5];
        // If the head has a successor, that successor is queued with kind 1; otherwise the list
        // head is cleared and the old head detached.
        Layer next = (Layer)marker.children[4];
        if (next != null) {
            queueSend((byte)1, next, param);
            return;
        }
        mainLayer().link(main);
        main.children[5] = null;
        marker.setParent(null);
    }

    public static Layer getOverlay() {
        // Created on first call and cached in root slot 4, so later calls return the same
        // instance.
        if ((Layer)GameCore.rootLayer.children[4] == null) {
            GameCore.rootLayer.children[4] = new Layer(46);
        }
        return (Layer)GameCore.rootLayer.children[4];
    }

    public static Layer getHud() {
        if ((Layer)GameCore.rootLayer.children[2] == null) {
            GameCore.rootLayer.children[2] = new Layer(55);
        }
        return (Layer)GameCore.rootLayer.children[2];
    }

    public static void setIntAt(Layer layer, int index, int value) {
        ((int[])layer.children[0])[index * 3] = value;
    }
}
