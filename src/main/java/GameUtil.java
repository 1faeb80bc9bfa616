/**
 * Static helpers that work on the shared state in GameGlobals. acquireLock pairs with
 * GameGlobals.releaseThread to form a reentrant bakery-style lock over three thread slots, with
 * per-slot nesting counts so a thread can re-enter without waiting on itself. The other helpers
 * classify a byte as a character, grow an actor's child storage, copy or build small short arrays,
 * test rectangle overlap, bring an index back into range, reach actors kept in the root actor's
 * slots, look up application properties, and follow successor chains through
 * GameGlobals.parentTable.
 */
public final class GameUtil {
    public static void acquireLock() {
        int index = GameGlobals.indexOfThread(Thread.currentThread());
        // A thread that already holds the lock (nesting above zero) skips the ticket protocol and
        // only bumps its nesting count, so nested acquire/release pairs are safe.
        if (GameGlobals.nesting[index] <= 0) {
            // While choosing is set, other threads wait in the first inner loop instead of
            // comparing against a ticket that is half written.
            GameGlobals.choosing[index] = true;
            // Bakery algorithm: only lock if not already held by this thread.
            // Take a ticket one higher than any currently outstanding ticket.
            int max = 0;
            for (int i = 3; --i >= 0;) {
                if (GameGlobals.tickets[i] > max) {
                    max = GameGlobals.tickets[i];
                }
            }
            GameGlobals.tickets[index] = max + 1;
            GameGlobals.choosing[index] = false;
            // Wait until every other thread is done choosing, then until its
            // ticket is no longer older than ours (ties broken by thread index).
            for (int i = 0; i < 3; ++i) {
                while (GameGlobals.choosing[i]) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) { /* retry */ }
                }
                // A ticket of 0 means that slot holds no lock. Equal tickets are resolved by the
                // lower slot index going first, so two threads that drew the same number cannot
                // both enter.
                while (GameGlobals.tickets[i] > 0
                        && (GameGlobals.tickets[i] < GameGlobals.tickets[index]
                                || (GameGlobals.tickets[i] == GameGlobals.tickets[index] && i < index))) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) { /* retry */ }
                }
            }
        }
        // Incremented on every call; releaseThread clears the ticket only when this count drops
        // back to 0.
        GameGlobals.nesting[index]++;
    }

    /**
     * Maps a byte to a class code. NUL, space, tab and the bytes 29 and -83 share one code, CR and
     * LF share another, and byte 31 has its own. The rest is split by unsigned value into ASCII
     * digits, ASCII letters plus 192..255, and everything else.
     */
    public static int charClass(byte c) {
        // ch is the unsigned value used for the range tests; the equality tests above use the
        // signed byte.
        int ch = c & 255;
        if (c != 0) {
            if (c != 32 && c != 29 && c != -83 && c != 9) {
                if (c != 13 && c != 10) {
                    if (c == 31) {
                        return 32;
                    } else if (ch <= 47) {
                        return 2180;
                    } else if (ch <= 57) {
                        return 1156;
                    } else if (ch <= 64) {
                        return 2180;
                    } else if (ch <= 90) {
                        return 644;
                    } else if (ch <= 96) {
                        return 2180;
                    } else if (ch <= 122) {
                        return 644;
                    } else if (ch <= 191) {
                        return 2180;
                    } else {
                        return ch <= 255 ? 644 : 2180;
                    }
                } else {
                    return 30;
                }
            } else {
                return 14;
            }
        } else {
            return 14;
        }
    }

    public static void ensureCapacity(Actor actor, int minChildCount) {
        // The child table holds three ints per child, which matches GameGlobals.setEntry indexing
        // field * 3 + 1.
        int capacity = actor.refs[0] == null ? 0
                : ((int[])actor.refs[0]).length;

        int newSize = minChildCount * 3;
        // Storage never shrinks: with a current length of 20 and minChildCount 4 (needing 12),
        // capacity stays 20; with length 6 it grows to 12.
        capacity = capacity > newSize ? capacity : newSize;
        actor.resize(capacity);
        actor.ints[1] = capacity;
    }

    public static short[] copyShort4(short[] array) {
        short[] tmp = new short[4];
        tmp[0] = array[0];
        tmp[1] = array[1];
        tmp[2] = array[2];
        tmp[3] = array[3];
        return tmp;
    }

    public static Actor getUiLayer() {
        if (GameGlobals.root.refs[5] == null) {
            GameGlobals.root.refs[5] = new Actor(40);
        }
        return (Actor)GameGlobals.root.refs[5];
    }

    public static ByteString getAppProperty(ByteString input) {
        // Look up an application property by the string name in the ByteString
        // and return its value ("NULL" if missing) as a new ByteString.
        String name = ByteUtil.bytesToString(input, 0, StoreUtil.lengthOf(input.bytes));
        String prop = "NULL";
        try {
            // root.refs[0] is set to the MIDlet in bejeweled.startGame, so the cast holds once the
            // game has started.
            prop = ((bejeweled)GameGlobals.root.refs[0]).getAppProperty(name);
        } catch (NullPointerException e) {
        }
        if (prop == null) {
            prop = "NULL";
        }
        return GameGlobals.toBuffer(prop);
    }

    public static void copyShort2Into(short[] src, short[] dst) {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    // Brings an out-of-range index back into [0, bounds[0]); bounds[5]
    // selects wrapping around instead of clamping.
    public static int clampIndex(int value, short[] bounds) {
        short count = bounds[0];
        if (value < 0) {
            // With wrapping, any negative value becomes the last index; otherwise it becomes 0.
            // For count 5: -1 gives 4 when wrapping and 0 when clamping.
            return bounds[5] != 0 ? count - 1 : 0;
        } else if (value >= count) {
            // With count 5, a value of 7 gives 0 when wrapping and 4 when clamping.
            return bounds[5] != 0 ? 0 : count - 1;
        }
        return value;
    }

    public static boolean rectsOverlap(short x1, short y1, short w1, short h1,
            short x2, short y2, short w2, short h2) {
        // The tests are strict, so rectangles that only touch are not overlapping: x1=0, w1=10,
        // x2=10 fails because 10 > 10 is false.
        return x2 + w2 > x1 && y2 + h2 > y1 && x1 + w1 > x2 && y1 + h1 > y2;
    }

    public static short[] makeShort4(short a, short b, short c, short d) {
        short[] tmp = new short[4];
        tmp[0] = a;
        tmp[1] = b;
        tmp[2] = c;
        tmp[3] = d;
        return tmp;
    }

    public static short[] copyShort2(short[] array) {
        short[] tmp = new short[2];
        tmp[0] = array[0];
        tmp[1] = array[1];
        return tmp;
    }

    public static Actor getScene() {
        return (Actor)GameGlobals.root.refs[1];
    }

    /**
     * Follows the chain starting at a until it reaches b (true) or the -1 terminator (false); a ==
     * b is true at once.
     */
    public static boolean sameSet(byte a, byte b) {
        byte[] parentTable = GameGlobals.parentTable;
        for (; a != b; a = parentTable[a]) {
            if (a == -1)
                return false;
        }

        return true;
    }
}
