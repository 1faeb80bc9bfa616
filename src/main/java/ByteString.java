/**
 * Zero-terminated byte string: bytes holds the content followed by a 0, and the length is found by
 * scanning to that 0 with StoreUtil.lengthOf, not from the array size. Constructors copy content
 * or format numbers in decimal through ByteUtil.formatInt. append grows the array in 16-byte steps
 * and carries the terminator along, while insertAt and shiftLeft edit the content in place.
 */
public final class ByteString {
    public byte[] bytes;

    public ByteString() {
        // Starts as the empty string, a lone terminator.
        assign(new byte[]{0}, 0, 0);
    }

    public ByteString(ByteString other) {
        // Copies only up to the other string's first 0, so its spare capacity is not carried over.
        assign(other.bytes, 0, StoreUtil.lengthOf(other.bytes));
    }

    public ByteString(ByteString byteString, int offset, int len) {
        assign(byteString.bytes, offset, len);
    }

    public ByteString(byte i) {
        byte[] arr = new byte[16];
        // formatInt fills arr from the end and returns where the digits start, so len also counts
        // the terminator at index 15; -42 gives idx 12 and len 4, and the copy stops at that 0.
        int idx = ByteUtil.formatInt(arr, i);
        int len = arr.length - idx;
        assign(arr, idx, len);
    }

    public ByteString(short i) {
        byte[] arr = new byte[16];
        int idx = ByteUtil.formatInt(arr, i);
        int len = arr.length - idx;
        assign(arr, idx, len);
    }

    public ByteString(int i) {
        byte[] arr = new byte[16];
        int idx = ByteUtil.formatInt(arr, i);
        int len = arr.length - idx;
        assign(arr, idx, len);
    }

    public ByteString(byte[] bytes) {
        assign(bytes, 0, StoreUtil.lengthOf(bytes));
    }

    public final ByteString append(ByteString byteString) {
        return append(byteString.bytes);
    }

    public final ByteString append(byte[] newData) {
        // Appending the string to itself returns it unchanged.
        if (bytes == newData) {
            return this;
        }
        int origLen = StoreUtil.lengthOf(bytes);
        int appendLen = StoreUtil.lengthOf(newData);
        this.grow(origLen + appendLen);

        // Copies appendLen + 1 bytes so that the appended terminator comes along.
        ByteUtil.copyBytes(bytes, newData, origLen, 0, appendLen + 1);
        return this;
    }

    public final ByteString concat(byte[] newData) {
        ByteString joined = new ByteString(bytes);
        joined.append(newData);
        return joined;
    }

    public final void assign(byte[] arr, int offset, int len) {
        // Assigning the string's own array keeps the content as it is.
        if (bytes == arr) {
            return;
        }
        bytes = new byte[len + 1];

        ByteUtil.copyBytes(bytes, arr, 0, offset, len);
        bytes[len] = 0;
    }

    private void grow(int len) {
        if (len + 1 > bytes.length) {
            byte[] data = bytes;

            // Rounds up to the next multiple of 16 above len: len 20 gives (21 >> 4) + 1 = 2, and
            // 2 << 4 = 32.
            int newSize = (len + 1 >> 4) + 1 << 4;

            bytes = new byte[newSize];
            // Copies up to and including the old terminator; the rest of the new array stays zero.
            for (int idx = 0; ; idx++) {
                byte v = data[idx];
                bytes[idx] = v;
                if (v == 0) {
                    break;
                }
            }
        }
    }

    public final boolean equals(Object o) {
        if (o instanceof ByteString) {
            return contentEquals((ByteString) o);
        }
        return false;
    }

    public final boolean contentEquals(ByteString other) {
        int thisLen = StoreUtil.lengthOf(bytes);
        int otherLen = StoreUtil.lengthOf(other.bytes);

        if (otherLen != thisLen) {
            return false;
        }
        for (int idx = 0; idx < thisLen; idx++) {
            if (bytes[idx] != other.bytes[idx]) {
                return false;
            }
        }
        return true;
    }

    public final int toInt() {
        int len = StoreUtil.lengthOf(bytes);

        int result = 0;
        if (len == 0) {
            return result;
        }

        // pow starts at 10 to the power of the length and drops once per byte, so a leading '-'
        // uses the top power without adding anything: for "-12", pow goes 1000 → 100 on the '-',
        // then 1 × 10 + 2 × 1 = 12, which is negated to -12.
        int pow = 1;
        for (int idx = 0; idx < len; ++idx) {
            pow *= 10;
        }

        boolean negative = false;
        int pos = 0;
        do {
            byte b = bytes[pos++];
            pow /= 10;

            if (b == 45) {
                negative = true;
            } else {
                result += (b - 48) * pow;
            }

        } while (pow != 1);

        if (negative) {
            result = -result;
        }
        return result;
    }

    /**
     * Removes shift bytes at offset by moving the tail down, stopping once the terminator has been
     * moved; shiftLeft(1, 2) turns "abcd" into "ad".
     */
    public final void shiftLeft(int offset, int shift) {
        int at = offset;

        do {
            bytes[at] = bytes[at + shift];
        } while (bytes[at++] != 0);
    }

    public final void insertAt(int idx, byte v) {
        int len = StoreUtil.lengthOf(bytes);
        // An index past the end leaves the string unchanged, while an index equal to the length
        // appends.
        if (idx > len) {
            return;
        }
        grow(len + 1);

        // Starting at len + 1 moves the terminator as well; inserting 'x' at 1 turns "ab" into
        // "axb".
        for (int i = len + 1; i > idx; i--) {
            bytes[i] = bytes[i - 1];
        }
        bytes[idx] = v;
    }
}
