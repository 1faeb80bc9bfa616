import javax.microedition.rms.RecordStore;

// Global game state shared by the MIDlet threads, plus small helpers:
// random numbers, CRC32, record store access and String <-> ByteString
// conversion.
public final class GameGlobals {
    public static boolean needsRepaint = true;
    public static Actor root;
    public static Actor mainLoop;
    public static Actor layout;
    public static bejeweled appInstance;
    public static short unitSize = 16;
    public static MainCanvas canvas;
    public static boolean ready = true;

    // Successor table walked by GameUtil.sameSet(); -1 ends a chain.
    public static byte[] parentTable = {
        -1, 58, -1, 44, -1, 3, -1, -1, -1, -1,
        -1, 61, 33, -1, -1, 61, 3, -1, -1, 45,
        7, -1, -1, -1, 7, -1, -1, -1, -1, 44,
        25, -1, -1, 24, 20, -1, 33, -1, -1, -1,
        -1, -1, -1, -1, 12, 60, -1, 54, 44, 33,
        7, -1, 31, 11, 33, -1, -1, 31, 33, -1,
        -1, 24, -1, -1, 44, -1, 39, -1, 44, -1,
        -1, -1, -1, -1, -1, 44, -1, -1
    };

    // --- Bakery-style lock shared by the game threads ---
    public static int threadCount = 0;
    public static Thread[] threads = new Thread[3];
    public static boolean[] choosing = new boolean[3];
    public static int[] tickets = new int[3];
    public static int[] nesting = new int[3];
    public static bejeweled midlet;
    public static int[] counters = new int[8];

    // ------------------------------------------------------------------
    // Lazily created actors kept in slots of the root actor.
    // ------------------------------------------------------------------
    public static Actor getPlayer() {
        if (root.refs[4] == null) {
            root.refs[4] = new Actor(2);
        }
        return (Actor)root.refs[4];
    }

    
    public static Actor getBoard() {
        if (root.refs[2] == null) {
            root.refs[2] = new Actor(65);
        }
        return (Actor)root.refs[2];
    }

    // Reads three bytes from the actor's stream as unsigned values.
    public static void readTriple(Actor actor, short[] out) {
        out[0] = (short)(actor.readByte() & 255);
        out[1] = (short)(actor.readByte() & 255);
        out[2] = (short)(actor.readByte() & 255);
    }

    // Linear congruential generator; the seed lives in root.ints[0].
    public static short randomRange(short min, short max) {
        if (max == min)
            return min;
        int next = GameGlobals.root.ints[0] * 214013 + 2531011;
        GameGlobals.root.ints[0] = next;
        return (short)(min + (next >> 16 & Short.MAX_VALUE) % (max - min + 1));
    }

    public static void sendMessage(byte message, Actor sender, int index) {
        Actor scene = GameUtil.getScene();
        if (index == -2) {
            sender.refs[4] = scene.refs[5];
            scene.refs[5] = sender;
        }
        scene.bytes[4] = message;
        scene.enqueue(scene);
        sender.dispatch((Actor)scene.refs[5], -117, index);
    }

    public static long crc32(byte[] data, int position, int length) {
        long[] crcTable = new long[256];
        for (int i = 0; i < 256; ++i) {
            long value = i;

            for (int j = 0; j < 8; ++j) {
                if ((value & 1L) != 0L) {
                    value = value >> 1 ^ 0xedb88320L;
                } else {
                    value >>= 1;
                }
            }

            crcTable[i] = value;
        }

        long crc = 0xffffffffL;
        int end = position + length;

        for (int pos = position; pos < end; ++pos) {
            crc = crcTable[(int)(crc ^ data[pos]) & 0xFF] ^ crc >> 8;
        }

        return crc ^ 0xffffffffL;
    }

    // Writes data into (readWrite) or reads it from the record store named
    // by the buffer; returns the data read, or null if a write failed.
    public static byte[] accessRecord(ByteString buffer, byte[] data, int length, boolean readWrite) {
        String recordName = ByteUtil.bytesToString(buffer, 0,
                StoreUtil.lengthOf(buffer.bytes));
        RecordStore recordStore = null;

        if (readWrite) {
            try {
                RecordStore.deleteRecordStore(recordName);
            } catch (Exception e) {
            }
        }

        try {
            recordStore = RecordStore.openRecordStore(recordName, readWrite);
            if (readWrite) {
                if (length == -1) {
                    length = data.length;
                }

                recordStore.addRecord(data, 0, length);
            } else {
                data = recordStore.getRecord(recordStore.getNextRecordID() - 1);
            }
        } catch (Exception e) {
            if (readWrite) {
                data = null;
            }
        }

        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return data;
    }

    public static void setEntry(Actor actor, int field, int value) {
        ((int[])actor.refs[0])[field * 3 + 1] = value;
    }

    // Writes each char of str into buf starting at offset as 2 bytes/char
    // (high byte first), returning the offset just past the last char written.
    public static int writeChars(String str, byte[] buf, int offset) {
        int count = str.length();

        for (int i = 0; i < count; ++i) {
            char c = str.charAt(i);
            buf[offset++] = (byte)(c >>> 8);
            buf[offset++] = (byte)(c & 255);
        }

        return offset;
    }

    public static ByteString wrapByte(byte value) {
        return new ByteString(new byte[] {value, 0});
    }

    public static void releaseThread() {
        int index = indexOfThread(Thread.currentThread());
        --nesting[index];
        if (nesting[index] <= 0) {
            tickets[index] = 0;
        }
    }

    // Returns the slot of the given thread among the first two entries of
    // the threads table; any other thread uses slot 2.
    public static int indexOfThread(Thread thread) {
        for (int i = 2; --i >= 0;) {
            if (thread == threads[i]) {
                return i;
            }
        }
        return 2;
    }


    public static ByteString toBuffer(String source) {
        byte[] temp = source.getBytes();
        ByteString ret = new ByteString();
        ret.assign(temp, 0, temp.length);
        return ret;
    }

}
