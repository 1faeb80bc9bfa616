/*
 * Static game state and helpers: references to the root, scene and running game, a shared random
 * generator, and a screen stack kept in slots of the current screen. findFrame and storeFrame work
 * on one short[] track: a header (data[0] key count, data[1] values per key, data[2] depth,
 * data[3] shift, data[5] fallback time, data[6] cached key index), key times from data[7], then
 * packed values. pushScreen, popScreen, getPool and getScreen all read Game.root, so it must be
 * set before any of them is called.
 */
import javax.microedition.midlet.MIDlet;

public final class Game {

    public static boolean ready = true;
    public static Loader loader;
    public static Bejeweled game;
    public static boolean running = true;
    public static GameObject root;
    public static short cellSize = 16;
    public static GameObject scene;
    public static GameObject overlay;
    public static byte[] nextTable = {
            -1, 33, -1, 47, -1, 3, -1, -1, -1, 62, -1, -1, -1, 33, -1, -1, 41, 3, 33,
            33, 8, -1, -1, 8, -1, 20, -1, 33, -1, 47, -1, -1, -1, 23, -1, -1, -1,
            -1, -1, -1, -1, 7, -1, -1, -1, -1, -1, 13, 19, 47, 8, -1, 31, -1,
            -1, 9, -1, 31, 18, -1, -1, 62, 23, -1, 47, 42, -1, 47, -1, -1, -1,
            -1, -1, 21, -1, -1, 47
    };
    public static Bejeweled midlet;
    public static Object lock = new Object();
    /**
     * seeds[0] is the running state of randomRange.
     */
    public static int[] seeds = new int[8];

    /**
     * Returns the index of the last key whose time is at most a, and caches it in data[6]; key
     * times must be in ascending order.
     */
    public static int findFrame(int a, short[] data) {
        // A fast path checks the cached key and the key after it, so a time at or just past the
        // previous result is found without a search.
        if (data[6] != -1) {
            short nextFrame;
            if (data[6] < data[0] - 1) {
                nextFrame = (short) (data[6] + 1);
            } else {
                nextFrame = 0;
            }
            short nextNextFrame;
            // Key indices wrap to 0 after the last key, so a 0 here means the key checked has no
            // later key and therefore no upper bound.
            nextNextFrame = nextFrame < data[0] - 1 ? (short) (nextFrame + 1) : 0;
            final short currentTimestamp = data[6];
            if (data[7 + currentTimestamp] <= a) {
                if (nextFrame == 0 || data[7 + nextFrame] > a) {
                    return data[6];
                }
            }

            if (data[7 + nextFrame] <= a) {
                if (nextNextFrame == 0 || data[7 + nextNextFrame] > a) {
                    data[6] = nextFrame;
                    return nextFrame;
                }
            }
        }
        // Binary search. Example with keys 0, 10, 20 and a = 15: mid 1 (10 < 15) gives low 1 and
        // mid 2; 20 > 15 gives high 1, so the loop ends at index 1.
        int mid = data[0] >> 1;
        int high = data[0] - 1;
        int low = 0;
        while (high != low) {
            int value = data[7 + mid];

            if (value < a) {
                low = mid;

                int step = (high - mid) >> 1;
                if (step <= 0) {
                    step = 1;
                }

                mid += step;
            } else if (value > a) {
                high = mid - 1;
                mid = high - ((high - low) >> 1);
            } else {
                data[6] = (short) mid;
                return mid;
            }
        }
        // When a lies before the first key, the cache is cleared and the lookup is retried once
        // with data[5]; a data[5] of 0 or equal to a returns -1 instead, which stops the
        // recursion.
        if (low == 0 && data[7] > a) {
            data[6] = -1;
            if (data[5] == 0 || data[5] == a) {
                return -1;
            }
            return findFrame(data[5], data);
        } else {
            data[6] = (short) low;
            return low;
        }
    }

    /**
     * An empty URL returns false. Launching happens only when the app property reads "1";
     * StoreUtil.getAppProperty gives the text "NULL" when the property is absent, so the launch
     * does not happen then.
     */
    public static boolean openLink(ByteString val, boolean hasLayout, GameObject classloaderObject) {
        if (val.bytes[0] == 0) {
            return false;
        }
        String url = ByteUtil.bytesToString(val, 0, StoreUtil.lengthOf(val.bytes));
        Bejeweled ko = game;
        boolean was_launched = false;
        ByteString launchEnabledStr = StoreUtil.getAppProperty(ByteUtil.fromString("Browser-Launch-Enabled"));
        String enabled = ByteUtil.bytesToString(launchEnabledStr, 0, StoreUtil.lengthOf(launchEnabledStr.bytes));
        try {
            if (enabled != null && enabled.equals("1")) {
                // With hasLayout set, the URL is only stored on the game together with
                // launchPending before quitting, and the actual request is left to the code that
                // reads those fields.
                if (hasLayout) {
                    ko.launchPending = true;
                    ko.launchUrl = url;
                    ko.quit();
                } else {
                    // MIDlet.platformRequest returns true when the MIDlet must exit before the
                    // request can be served, so the game quits only in that case.
                    if (((MIDlet) ko).platformRequest(url)) {
                        ko.quit();
                    }
                }

                // This is set after the launch step, so a request that throws leaves the result
                // false; the catch below swallows any Throwable.
                was_launched = true;
            }

        } catch (Throwable _ex) {
        }

        return was_launched;
    }

    /**
     * Writes key i: its time goes to data[7 + i] and one row of values is packed at depth data[2],
     * in the layout that StoreUtil.unpackRow reads back.
     */
    public static void storeFrame(int i, short frameIndex, int[] row, short[] data) {
        data[7 + i] = frameIndex;
        for (int col = 0; col < data[1]; ++col) {
            // Java uses only the low five bits of a shift distance, so shifting by -s is a right
            // shift by 32 - s when s is nonzero (an s of 8 gives >> 24) and no shift when s is 0.
            row[col] = row[col] >> (0 - (data[3] & 31));
        }
        final int pos = 7 + data[0];
        final short depth = data[2];
        int dataIndex = i * (depth * data[1]);
        // For depth 2 and 4 the index becomes a short position after the header; depth 1 keeps a
        // byte index, which is resolved when each value is written.
        if (depth > 1) {
            dataIndex = pos + (dataIndex >> 1);
        }

        for (int col = 0; col < data[1]; ++col) {
            final int value = row[col];
            if (depth == 4) {
                // Depth 4 stores the high 16 bits first, then the low 16 bits.
                data[dataIndex++] = (short) (value >> 16);
                data[dataIndex] = (short) (value & 65535);
            } else if (depth == 2) {
                data[dataIndex] = (short) value;
            } else {
                // An even byte index writes the high byte of its short and an odd index the low
                // byte, and the mask keeps the other byte; index 4, for example, fills the high
                // byte of short pos + 2.
                final short shift = (short) ((dataIndex & 1) << 3);
                data[pos + (dataIndex >> 1)] = (short) ((data[pos + (dataIndex >> 1)] & (255 << shift)) | ((value & 255) << ((~dataIndex & 1) << 3)));
            }
            ++dataIndex;
        }
    }

    /**
     * Returns a value in the inclusive range a..b; when a equals b it returns a without advancing
     * the seed.
     */
    public static short randomRange(short a, short b) {
        if (b == a) {
            return a;
        }
        // A linear congruential step on seeds[0]; bits 16–30 give 0–32767, which is reduced modulo
        // the range size, so a = 1, b = 6 yields 1 to 6.
        seeds[0] = seeds[0] * 214013 + 2531011;
        return (short) (a + ((seeds[0] >> 16) & 32767) % (b - a + 1));

    }

    public static void pushScreen(byte i, GameObject newScreen,
                                  int transitionDir) {
        GameObject oldScreen = getCurrentScreen();

        // Only transitionDir -2 pushes: the new screen keeps the previous top in its slots[4] and
        // becomes the top in slots[5].
        if (transitionDir == -2) {
            newScreen.slots[4] = (GameObject) oldScreen.slots[5];
            oldScreen.slots[5] = newScreen;
        }
        // The byte i is recorded in byteSlots[4] of the current screen.
        oldScreen.byteSlots[4] = i;
        getCurrentScreen().refresh(oldScreen);
        // The new screen is sent message -117 with the top screen, which has just been updated
        // when transitionDir is -2.
        newScreen.transition((GameObject) oldScreen.slots[5], -117, transitionDir);
        return;
    }

    /**
     * Goes back to the screen linked below the top one; note that pushScreen relinks the stack
     * only when transitionDir is -2.
     */
    public static void popScreen(int transitionDir) {
        GameObject oldScreen = getCurrentScreen();
        GameObject scr = (GameObject) (oldScreen).slots[5];
        GameObject oldScreen_2 = (GameObject) (scr).slots[4];
        if (oldScreen_2 != null) {
            Game.pushScreen((byte) 1, oldScreen_2, transitionDir);

        } else {
            // With nothing below, the top is cleared and the old top screen is detached from its
            // owner.
            getCurrentScreen().refresh(oldScreen);
            oldScreen.slots[5] = null;
            scr.setOwner(null);
        }
    }

    /**
     * The pool is created in root slots[4] on the first call and reused afterwards.
     */
    public static GameObject getPool() {
        if (((GameObject) Game.root.slots[4]) == null) {
            ((GameObject) Game.root).slots[4] = new GameObject(
                    2);
        }
        return ((GameObject) Game.root.slots[4]);
    }

    /**
     * The screen object is created in root slots[2] on the first call and reused afterwards.
     */
    public static GameObject getScreen() {
        if (((GameObject) (root).slots[2]) == null) {
            ((GameObject) root).slots[2] = new GameObject(
                    40);
        }
        return ((GameObject) (root).slots[2]);
    }

    public static void copyPair(short[] from, short[] to) {
        to[0] = (short) from[0];
        to[1] = (short) from[1];
    }

    /**
     * An out-of-range index wraps around when tile[5] is nonzero and is clamped otherwise; with
     * tile[0] = 4, an index of -1 gives 3 or 0, and an index of 4 gives 0 or 3.
     */
    public static int wrapIndex(int index, short[] tile) {
        if (index < 0) {
            index = tile[5] != 0 ? tile[0] - 1
                    : 0;
        } else if (index >= tile[0]) {
            index = tile[5] != 0 ? 0
                    : tile[0] - 1;
        }
        return index;
    }

    public static short[] makeQuad(short a, short b, short c, short d) {
        short[] arr = new short[4];
        arr[0] = a;
        arr[1] = b;
        arr[2] = c;
        arr[3] = d;
        return arr;
    }

    /**
     * An x of 0 gives 0, an x of 1 gives half of y - i, and any other x gives y - i; with y 100
     * and i 40 that is 0, 30 or 60.
     */
    public static short computeOffset(byte x, short y, short i) {
        return x == 0 ? 0 : (short) (x == 1 ? (short) (y - i) >> 1 : (y - i));
    }

    public static GameObject getCurrentScreen() {
        return ((GameObject) Game.root.slots[1]);
    }
}
