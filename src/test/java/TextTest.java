/*
 * Checks ByteString building and editing, conversion between byte strings and Java strings,
 * character classes and integer formatting. The text helper reads a string back using the length
 * from StoreUtil.lengthOf, so each text check also tests that length.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Byte strings and text.
public class TextTest {
    static String text(ByteString string) {
        return ByteUtil.bytesToString(string, 0, StoreUtil.lengthOf(string.bytes));
    }

    @Test
    public void byteStringsBuildAndReadText() {
        ByteString word = ByteUtil.fromString("ab");
        word.append(ByteUtil.fromString("cd").bytes);
        assertEquals("abcd", text(word));
        // append returns the string it changes, so calls can be chained.
        assertEquals("abcde", text(ByteUtil.fromString("ab").append(ByteUtil.fromString("cde"))));
        // concat returns a new string and leaves word as it was. new ByteString(42) holds the
        // digits of 42.
        ByteString joined = word.concat(new ByteString(42).bytes);
        assertEquals("abcd42", text(joined));
        assertEquals("abcd", text(word));
        joined.insertAt(4, (byte)'-');
        assertEquals("abcd-42", text(joined));
        // Removing the first five bytes, abcd-, leaves 42.
        joined.shiftLeft(0, 5);
        assertEquals(42, joined.toInt());
        ByteUtil.toUpperCase(word);
        assertEquals(ByteUtil.fromString("ABCD"), word);
        assertEquals("app.bin", text(ByteUtil.loadResource((byte)0)));
        assertEquals("n.bin", text(ByteUtil.loadResource((byte)1)));
        assertEquals("t.bin", text(ByteUtil.loadResource((byte)2)));
        assertEquals("x", text(GameGlobals.wrapByte((byte)'x')));
        assertEquals("NULL", text(GameGlobals.toBuffer("NULL")));
        byte[] chars = new byte[5];
        // Each character takes two bytes, high byte first, starting at index 1. A then é fill
        // indexes 1 to 4, and 5 is the index after the last byte.
        assertEquals(5, GameGlobals.writeChars("A\u00e9", chars, 1));
        assertArrayEquals(new byte[] {0, 0, 'A', 0, (byte)0xe9}, chars);
        // Bytes are read unsigned, so 0xe9 becomes é.
        assertEquals("\u00e9", ByteUtil.bytesToString(new ByteString(new byte[] {(byte)0xe9, 0}), 0, 1));
    }

    @Test
    public void characterClasses() {
        byte[] samples = {'a', 'Z', '5', ' ', '\n', ',', 31, (byte)0xe9, 0};
        int[] classes = {644, 644, 1156, 14, 30, 2180, 32, 644, 14};
        for (int i = 0; i < samples.length; ++i) {
            // Both classifiers must agree on each sample. Space and the 0 byte share a class.
            assertEquals(classes[i], GameUtil.charClass(samples[i]));
            assertEquals(classes[i], ByteUtil.glyphIndex(samples[i]));
        }
    }

    @Test
    public void numbersEqualityAndInsertRules() {
        byte[] digits = new byte[16];
        // The digits are written right-aligned, ending at index 14 of the 16-byte buffer, with 0
        // left at index 15. The start is returned: -307 takes 4 bytes, from 11.
        int at = ByteUtil.formatInt(digits, -307);
        assertEquals(11, at);
        assertEquals("-307", new String(digits, at, 4));
        assertEquals(0, digits[15]);
        assertEquals(-307, new ByteString(-307).toInt());
        ByteString short2 = ByteUtil.fromString("ab");
        // Strings of different lengths are unequal, whichever side compares.
        assertFalse(short2.equals(ByteUtil.fromString("abc")));
        assertFalse(ByteUtil.fromString("abc").equals(short2));
        // Position 3 lies past the end of ab, so nothing is inserted.
        short2.insertAt(3, (byte)'x');
        assertEquals("ab", text(short2));
    }
}
