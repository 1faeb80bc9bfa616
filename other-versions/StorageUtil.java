/*
 * Helpers for MIDlet application properties, record store persistence, short-based geometry,
 * marking across a chain of Layers, and resource names. Strings move in and out as NUL-terminated
 * ByteStrings, with decodeString and nullTermLength doing the conversion.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class StorageUtil {
    private StorageUtil() {
    }

    public static ByteString readAppProperty(ByteString name) {
        String array = CoreUtil.decodeString(name, 0, CoreUtil.nullTermLength(name.bytes));
        String value = "NULL";
        // A missing property or a null midlet (caught NullPointerException) both yield the text
        // "NULL".
        try {
            value = ((MIDlet)GameCore.midlet).getAppProperty(array);
        } catch (NullPointerException ex) {
        }
        if (value == null) {
            value = "NULL";
        }
        return CoreUtil.toByteString(value);
    }

    public static boolean rectsIntersect(short x1, short y1, short w1, short h1, short x2, short y2, short w2, short h2) {
        // Overlap is strict: rectangles (0,0,10,10) and (10,0,5,5) only share an edge, and 10 > 10
        // is false.
        return x2 + w2 > x1 && y2 + h2 > y1 && x1 + w1 > x2 && y1 + h1 > y2;
    }

    public static short delta(byte mode, short a, short b) {
        int output = 0;
        if (mode != 0) {
            // Mode 0 gives 0, mode 1 gives half the difference, and any other mode the full
            // difference. The shift rounds toward negative infinity, so -3 becomes -2.
            output = (short)(a - b);
            if (mode == 1) {
                output >>= 1;
            }
        }
        return (short)output;
    }

    public static short[] pair(short a, short b) {
        short[] result = new short[2];
        result[0] = a;
        result[1] = b;
        return result;
    }

    public static void readTriple(Layer layer, short[] output) {
        // Each byte is read as unsigned, giving values 0 to 255.
        output[0] = (short)(layer.readByte() & 0xFF);
        output[1] = (short)(layer.readByte() & 0xFF);
        output[2] = (short)(layer.readByte() & 0xFF);
    }

    public static byte[] accessRecord(ByteString name, byte[] data, int length, boolean write) {
        String array = CoreUtil.decodeString(name, 0, CoreUtil.nullTermLength(name.bytes));
        RecordStore store = null;
        if (write) {
            try {
                // Deleting first leaves the store holding just the record written next.
                RecordStore.deleteRecordStore(array);
            } catch (Exception ex) {
            }
        }
        try {
            store = RecordStore.openRecordStore(array, write);
            if (write) {
                if (length == -1) {
                    length = data.length;
                }
                store.addRecord(data, 0, length);
            } else {
                // Reads the most recently added record; on a read failure the caller's data array
                // is returned unchanged.
                data = store.getRecord(store.getNextRecordID() - 1);
            }
        } catch (Exception ex2) {
            if (write) {
                data = null;
            }
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex3) {
        }
        return data;
    }

    public static void moveBetween(Layer from, Layer to, int delta) {
        if (from == to) {
            return;
        }
        Layer mid = null;
        int remaining = delta;
        // A delta of 0 runs both branches, stepping from and to together. Recursion ends once from
        // reaches to; nodes left behind by from are unmarked, and nodes passed by to are marked as
        // the recursion unwinds.
        if (delta <= 0) {
            from.setMarked(false);
            from = from.next();
            remaining++;
            if (from == to) {
                to.setMarked(true);
            }
        }
        if (delta >= 0) {
            mid = to;
            to = to.next();
            remaining--;
        }
        moveBetween(from, to, remaining);
        if (mid != null) {
            mid.setMarked(true);
        }
    }

    public static ByteString loadResource(byte kind) {
        ByteString target = new ByteString(new ByteString());
        // A kind other than 0 to 2 returns an empty ByteString.
        switch (kind) {
            case 0: {
                target.append(CoreUtil.toByteString("app.bin").bytes);
                break;
            }
            case 1: {
                target.append(CoreUtil.toByteString("n.bin").bytes);
                break;
            }
            case 2: {
                target.append(CoreUtil.toByteString("t.bin").bytes);
                break;
            }
        }
        return target;
    }

    public static int getIntAt(Layer layer, int index) {
        // Reads the slot written by CoreUtil.setIntAt, three ints per entry.
        return ((int[])layer.children[0])[index * 3];
    }
}
