/*
 * Static shared state and helpers: the root layer, worker thread slots, a scratch buffer, and
 * routines for keyframe tracks, strings, random numbers and browser launch. A keyframe track is a
 * short[] laid out as count, channels, bytes per sample, shift, interpolation flag, loop period
 * and cached segment index (-1 for none). After those come count key times from index 7, then the
 * packed sample data. findSegment picks the key for a time, loadSamples and storeSamples unpack
 * and pack its samples, and clampIndex wraps or clamps key indices for them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class GameCore {

    public static Layer currentLayer;
    public static Layer overlayLayer;
    public static Controller controller;

    public static boolean ready = true;
    public static boolean running = true;

    public static short cellSize;
    public static Font bigFont;

    public static Bejeweled app;

    static {
        new Object();
        bigFont = Font.getFont(64, 0, 0);
        int cellW = 16;
        int cellH = 16;
        // Evaluates to 16; the outer max of 1 keeps it positive.
        cellSize = (short) Math.max(Math.max(Math.max(cellW, cellH), 16), 1);
        // unused sine table for 0..90 degrees, scaled by 1024
        int[] sineTable = new int[]{
                0, 18, 36, 54, 71, 89, 107, 125, 143, 160,
                178, 195, 213, 230, 248, 265, 282, 299, 316, 333,
                350, 367, 384, 400, 416, 433, 449, 465, 481, 496,
                512, 527, 543, 558, 573, 587, 602, 616, 630, 644,
                658, 672, 685, 698, 711, 724, 737, 749, 761, 773,
                784, 796, 807, 818, 828, 839, 849, 859, 868, 878,
                887, 896, 904, 912, 920, 928, 935, 943, 949, 956,
                962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005,
                1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024,
                1024};
    }
    /**
     * Keeps idx in 0..count-1. With 4 keys, 4 becomes 0 on a looping track (seg[5] nonzero) and 3
     * otherwise, while -1 becomes 3 or 0.
     */
    public static int clampIndex(int idx, short[] seg) {
        int n = seg[0];
        if (idx < 0) {
            if (seg[5] != 0) idx = n - 1; else idx = 0;
        } else if (idx >= n) {
            if (seg[5] != 0) idx = 0; else idx = n - 1;
        }
        return idx;
    }
    public static int activeCount = 0;

    /**
     * Writes each char as two bytes, high byte first, and returns the next free position; buf
     * needs 2 * length bytes from pos. For example, 'A' writes 0x00, 0x41.
     */
    public static int writeChars(String s, byte[] buf, int pos) {
        int len = s.length();
        int i;
        char c;
        int hi;
        int lo;
        
        for (i=0;i<len;i++) {
            c = s.charAt(i);
            hi = c >>> 8;
            buf[pos++] = (byte) hi; // High byte
            lo = c;
            buf[pos++] = (byte) lo;
        }
        
        return pos;
    }

    public static short[] makeQuad(short a, short b, short c, short d) {
        short[] arr = new short[4];
        arr[0] = a;
        arr[1] = b;
        arr[2] = c;
        arr[3] = d;
        
        return arr;
    }

    public static Layer rootLayer;

    public static short[] copyPair(short[] src) {
        short[] dst = new short[2];
        dst[0] = src[0];
        dst[1] = src[1];
        return dst;
    }

    /**
     * Follows parentTable links from node until it meets target (true) or a -1 link (false); node
     * must index the table.
     */
    public static boolean reachesNode(byte node, byte target) {
        byte[] links = parentTable;

        while (node != target) {
            if (node == -1) {
                // Reached the root node without meeting `target`.
                return false;
            }
            node = links[node];
        }
        return true;
    }

    /**
     * Only slots 1 and 0 are compared; 2 is returned when neither matches.
     */
    public static int indexOfThread(Thread t) {
        int i = 2;
        i--;

        while (i >= 0) {
            if (t == workers[i]) {
                return i;
            }
            i--;
        }
        return 2;
    }

    public static int findSegment(int time, short[] seg) {

        int hintIdx;
        int nextIdx;
        int start;
        int mid;
        int stepSize;
        int limit;
        int end;
        short val;
        // Fast path: checks whether the cached segment, or the one after it (wrapping to 0 after
        // the last), still contains time.
        if (seg[6] != -1) {
            hintIdx = seg[6];
            nextIdx = 0;
            
            if (hintIdx < seg[0] - 1) {
                int nextHint = hintIdx;
                nextIdx = nextHint + 1;
            }
            
            // Check if result is at the hinted segment
            start = seg[hintIdx + 7];
            end = nextIdx;
            
            // A nextIdx of 0 stands for no following key, so the last key covers all later times.
            if (start <= time && (end == 0 || seg[end + 7] > time)) {
                return hintIdx;
            }
            
            // Also check if result is at the next segment
            start = nextIdx;
            end = 0;
            
            if (start < seg[0] - 1) {
                end = start + 1;
            }
            
            if (seg[start + 7] <= time && (end == 0 || seg[end + 7] > time)) {
                seg[6] = (short) start;
                return start;
            }
        }

        limit = seg[0];
        stepSize = limit >> 1;
        mid = stepSize;
        start = 0;
        end = limit - 1;
        
        // Example: keys 0, 10, 20, 30 and time 25 give mid 2, then start 2 and mid 3, then end 2,
        // leaving segment 2.
        while (start != end) {
            val = seg[7 + mid];
            
            // Binary search over the key times
            if (val < time) {
                start = mid;
                
                mid += (end - mid >> 1) > 0 ? end - mid >> 1 : 1;
            } else if (val > time) {
                end = mid - 1;
                mid = end - (end - start >> 1);
            } else {
                // Cache result
                seg[6] = (short) mid;
                
                return mid;
            }
        }
        
        // Before the first key, a looping track retries with time set to its loop period;
        // otherwise -1 is returned.
        if (start == 0 && seg[7] > time) {
            // Before the first key: wrap around for looping tracks
            seg[6] = -1;
            if (seg[5] != 0 && seg[5] != time) {
                return findSegment(seg[5], seg);
            }
            return -1;
        }
        
        seg[6] = (short) start;
        return start;
    }

    /**
     * InterpolatedLayer loads the current key's samples at 0..3 and the next key's at 4..7.
     */
    public static int[] scratch = new int[8];

    public static boolean openLink(ByteString url, boolean force, Layer session) {
        if (url.bytes[0] == 0) {
            // No destination
            return false;
        }

        String urlStr = CoreUtil.toText(url, 0, CoreUtil.zeroTermLength(url.bytes));
        Bejeweled mid = midlet;
        boolean opened = false;
        // The launch only happens when this property reads exactly "1"; otherwise false is
        // returned.
        ByteString enabledFlag = StorageUtil.readProperty(CoreUtil.toBytes("Browser-Launch-Enabled"));
        String enabled;
        if ((enabled = CoreUtil.toText(enabledFlag, 0, CoreUtil.zeroTermLength(enabledFlag.bytes))).equals("1")) {
            try {
                // With force, the URL is left on the MIDlet for it to handle while exiting.
                // Otherwise platformRequest runs now, and the app exits when it returns true,
                // which MIDP uses to say the MIDlet must exit first. Any exception leaves opened
                // false.
                if (force) {
                    mid.launchPending = true;
                    mid.launchUrl = urlStr;
                    mid.exitApp();
                } else if (((MIDlet) mid).platformRequest(urlStr)) {
                    mid.exitApp();
                }
                opened = true;
            } catch (Throwable e) {
            }
        }

        return opened;
    }

    public static void storeSamples(int index, short count, int[] src, short[] seg) {

        // Stores the key time (the count parameter), then right-shifts the caller's src values in
        // place by -seg[3]. Java uses only the low five bits of that count, so a seg[3] of -4
        // shifts by 4.
        seg[7 + index] = count;
        for (int i = 0; i < seg[1]; i++) {
            src[i] >>= -seg[3];
        }

        int dataOff = 7 + seg[0];
        int bpp = seg[2];
        // This is the sample offset in bytes; for 2 and 4 bytes per sample it becomes a short
        // index. For example, key 2 with 3 channels at 2 bytes lands at dataOff + 6.
        int idx = index * (bpp * seg[1]);
        if (bpp > 1) {
            idx = dataOff + (idx >> 1);
        }

        for (int i = 0; i < seg[1]; i++) {
            int v = src[i];

            if (bpp == 4) {
                seg[idx++] = (short) (v >> 16);
                seg[idx] = (short) v;

            } else if (bpp == 2) {
                seg[idx] = (short) v;
            } else {
                // two 8-bit samples share one short
                int shift = (idx & 1) << 3;
                int mask = ((v & 255) << ((~idx & 1) << 3) | seg[dataOff + (idx >> 1)] & 255 << shift);
                seg[dataOff + (idx >> 1)] = (short) mask;
            }
            idx++;
        }
    }

    public static void toUpperCase(ByteString str) {
        int len = CoreUtil.zeroTermLength(str.bytes);

        for (int i = 0; i < len; i++) {
            byte ch = str.bytes[i];

            // Check if lowercase letter (a-z)
            if (ch >= 97) {
                if (ch <= 122) {
                    str.bytes[i] = (byte) (ch - 32);
                }
            }
        }
    }

    /**
     * Returns 0..min from a 15-bit value. From seed 0 the next seed is 2531011 and the value is
     * 38, so with min 5 the result is 38 % 6 = 2.
     */
    public static short randomBelow(short max, short min) {
        if (min == 0) {
            return 0;
        }

        int threshold = min + 1;
        // linear congruential generator, state kept in the root layer
        int seed = (rootLayer.params[0] * 214013) + 2531011;
        int result = (seed >> 16) & 32767;
        rootLayer.params[0] = seed;

        return (short) (result % threshold);
    }

    /**
     * Sizes slots[0] for three ints per item without going below its current length, and records
     * the size in params[1].
     */
    public static void ensureSlots(Layer layer, int itemCount) {
        int slotSize = 0;
        if ((int[]) layer.slots[0] != null) {
            slotSize = ((int[]) layer.slots[0]).length;
        }

        int newSize = itemCount * 3;
        if (slotSize > newSize) {
            newSize = slotSize;
        }

        layer.grow(newSize);

        layer.params[1] = newSize;
    }

    public static void loadSamples(int slot, int[] dest, int offset, short[] seg) {
        int count = seg[0];
        int channels = seg[1];
        int bpp = seg[2];
        int dataOff = 7 + count;

        // The index is wrapped or clamped first, so idx + 1 past the last key reads key 0 or the
        // last key.
        int pos = clampIndex(slot, seg) * bpp * channels;

        if (bpp > 1) {
            pos = dataOff + (pos >> 1);
        }

        for (int i = 0; i < channels; i++) {
            int value;
            // Four-byte samples join two shorts, high first, and the mask stops the low half from
            // sign-extending. One-byte samples use the byte placement of storeSamples,
            // sign-extended by the byte cast.
            if (bpp == 4) {
                value = (seg[pos++] << 16 | seg[pos] & '\uffff');
            } else if (bpp == 2) {
                value = seg[pos];
            } else {
                // sign-extended 8-bit sample
                value = (byte) (seg[dataOff + (pos >> 1)] >> ((~pos & 1) << 3));
            }

            pos++;
            dest[i + offset] = value;
        }
    }

    public static short[] copyQuad(short[] src) {
        short[] dst = new short[4];
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
        dst[3] = src[3];
        return dst;
    }

    public static Layer sharedLayer() {
        // rootLayer must be set; the Layer is created once and then reused from slot 5.
        if ((Layer) rootLayer.slots[5] == null) {
            // Lazy create
            Layer ll = rootLayer;
            Layer newLayer = new Layer(68);
            ll.slots[5] = newLayer;
        }
        return (Layer) rootLayer.slots[5];
    }

    /**
     * Writes the middle int of the item's three, so item 2 sets index 7.
     */
    public static void setSlotEntry(Layer layer, int item, int value) {
        ((int[]) layer.slots[0])[item * 3 + 1] = value;
    }

    public static Thread[] workers = new Thread[3];
    public static boolean[] threadDone = new boolean[3];
    public static int[] levels = new int[3];
    public static int[] timers = new int[3];
    public static Bejeweled midlet;

    private static byte[] parentTable = new byte[]{36, -1, -1, 6, 61, -1, 35, -1, -1, -1, -1, -1, 24, 32, -1, -1, -1, 76, 23, 53, -1, -1, -1, 65, 27, -1, 27, 13, -1, -1, -1, -1, -1, 6, 53, 27, -1, -1, -1, 65, -1, -1, 27, -1, 6, -1, -1, -1, -1, 7, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 70, 27, 17, 6, 75, 13, -1, -1, -1, -1, 32, -1, -1, -1, 75, 6, -1, 32, 6};
}
