/*
 * Record store access through RecordStore, plus unpacking of one row from the packed track layout
 * that Game.storeFrame writes. It also has an app property lookup that always returns text, a
 * buffer Actor created lazily in root.refs[5], access to the second int of a three-int entry,
 * big-endian UTF-16 writing, small array clones and a terminator scan.
 */
import javax.microedition.rms.RecordStore;

public final class StoreUtil {

    /**
     * cache holds a header (cache[0] row count, cache[1] values per row, cache[2] depth), one key
     * per row from index 7, and then the packed values; the row index passes through
     * GameUtil.clampIndex first.
     */
    public static void unpackRow(int rowIdx, int[] out, int outOffset, short[] cache) {
        final short numRows = cache[0];
        final short depth = cache[2];
        final short width = cache[1];
        short bufOff = 7;

        // The packed values start after the 7-entry header and the one key per row.
        int rowPos = bufOff + numRows;
        int pos = GameUtil.clampIndex(rowIdx, cache) * (depth * width);

        // For depths 2 and 4, pos counts bytes, and halving it gives a short index into the packed
        // area; depth 1 keeps a byte index.
        if (depth > 1) {
            pos = (pos >> 1) + rowPos;
        }

        for (int col = 0; col < width; col++) {
            int pixel;

            if (depth == 4) {
                // Two shorts are combined with the high half first; masking the low half keeps its
                // sign bit from spilling into the high bits.
                pixel = (cache[pos++] << 16) | (cache[pos] & 0xFFFF);
            } else if (depth == 2) {
                // Depth 2 values are sign-extended from their short.
                pixel = cache[pos];
            } else {
                // two signed bytes per short, the even position in the high byte
                pixel = (byte) (cache[rowPos + (pos >> 1)] >> ((~pos & 1) << 3));
            }
            pos++;

            out[outOffset + col] = pixel;
        }
    }

    public static byte[] accessRecord(ByteString id, byte[] data, int length, boolean write) {
        String name = ByteUtil.bytesToString(id, 0, StoreUtil.lengthOf(id.bytes));

        RecordStore store = null;

        if (write) {
            try {
                // A write first deletes the old store, so the new store holds only this one
                // record.
                RecordStore.deleteRecordStore(name);
            } catch (Exception ignored) {
            }
        }

        try {
            store = RecordStore.openRecordStore(name, write);

            if (write) {
                // A length of -1 means the whole array.
                if (length == -1) {
                    length = data.length;
                }
                store.addRecord(data, 0, length);

            } else {
                int nextId = store.getNextRecordID();

                // A read returns the record with id getNextRecordID() - 1, the last one added.
                data = store.getRecord(nextId - 1);
            }

        } catch (Exception ignored) {
            // A failed write returns null, while a failed read returns data as it was passed in.
            if (write) {
                data = null;
            }
        }

        // The store is closed after either a read or a write whenever it was opened.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }

        return data;
    }

    public static short[] cloneFour(short[] values) {
        short[] arr = new short[4];
        arr[0] = values[0];
        arr[1] = values[1];
        arr[2] = values[2];
        arr[3] = values[3];
        return arr;
    }

    /**
     * The buffer is created on the first call and reused afterwards.
     */
    public static Actor getBuffer() {
        if (GameGlobals.root.refs[5] == null) {
            GameGlobals.root.refs[5] = new Actor(43);
        }
        return (Actor) GameGlobals.root.refs[5];
    }

    /**
     * Gives the text "NULL" when the property is absent or root.refs[0] is null, so callers
     * compare text rather than check for null.
     */
    public static ByteString getAppProperty(ByteString val) {
        String name = ByteUtil.bytesToString(val, 0, StoreUtil.lengthOf(val.bytes));
        String s = "NULL";
        try {
            s = ((bejeweled) GameGlobals.root.refs[0]).getAppProperty(name);
        } catch (NullPointerException ignored) {
        }

        if (s == null) {
            s = "NULL";
        }
        return ByteUtil.fromString(s);
    }

    /**
     * Writes slot 1 of entry index in the three-int layout.
     */
    public static void setSecondValue(Actor cursor, int index, int value) {
        ((int[]) cursor.refs[0])[index * 3 + 1] = value;
    }

    /**
     * Writes each char high byte first and returns at + 2 × length; dest must have room for all of
     * them.
     */
    public static int writeUtf16(String value, byte[] dest, int at) {
        for (int len = value.length(), i = 0; i < len; ++i) {
            int c = value.charAt(i);
            dest[at++] = (byte) (c >>> 8);
            dest[at++] = (byte) (c & 255);
        }
        return at;
    }

    public static short[] clonePair(short[] values) {
        short[] arr = new short[2];
        arr[0] = values[0];
        arr[1] = values[1];
        return arr;
    }

    /**
     * Counts the bytes before the first zero, so the array must contain a zero.
     */
    public static int lengthOf(byte[] value) {
        int i = 0;

        while (value[i] != 0) {
            ++i;
        }

        return i;
    }
}
