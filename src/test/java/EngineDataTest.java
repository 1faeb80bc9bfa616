/*
 * Several checks run two engine helpers side by side and require them to agree, such as the triple
 * readers, the entry-array growers and the chain tests. Raw data sits in an Actor's bytes and
 * successive reads consume it in order, so the byte layout and the call order in each test belong
 * together. Key tracks are built by hand with track and read back one row at a time through row.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Engine data, entry arrays, key tracks and chains.
public class EngineDataTest {
    /**
     * It does nothing each frame; it exists only to give the tests a concrete TimedActor to set up
     * and reposition.
     */
    static class Timed extends TimedActor {
        public void update(int tickMs, int dt) {
        }
    }

    @Test
    public void engineDataIsReadInOrder() {
        Actor reader = new Actor(0);
        Actor target = new Actor(0);
        reader.refs[0] = target;
        // All reads share one cursor. The first six bytes are two triples, read unsigned, so -1
        // gives 255 and (byte)200 gives 200. Then come two 9-byte setup records. In the first,
        // index 0 selects refs[0], and position bytes 0,0,1,0 give 256. In the second, index
        // -1,-1,-1,-1 gives no target, and position 0,0,0,5 gives 5. Their last bytes, 0 and 1,
        // come out as enabled 1 and then 0.
        reader.bytes = new byte[] {-1, 0, 127, (byte)200, 1, 2, 0, 0, 0, 0, 0, 0, 1, 0, 0,
            -1, -1, -1, -1, 0, 0, 0, 5, 1};
        short[] rgb = new short[3];
        GameGlobals.readTriple(reader, rgb);
        assertArrayEquals(new short[] {255, 0, 127}, rgb);
        ByteUtil.readRgb(reader, rgb);
        assertArrayEquals(new short[] {200, 1, 2}, rgb);
        Timed timed = new Timed();
        timed.beginSetup(reader);
        assertSame(target, timed.target);
        assertEquals(256, timed.position);
        assertEquals(1, timed.enabled);
        // a negative index refers to nothing
        timed.beginSetup(reader);
        assertNull(timed.target);
        assertEquals(5, timed.position);
        assertEquals(0, timed.enabled);
    }

    @Test
    public void entryArraysGrowAndKeepTheirEntries() {
        Actor list = new Actor(0);
        GameUtil.ensureCapacity(list, 2);
        // Each entry takes three ints: 2 entries need 6 ints and, later, 3 entries need 9.
        assertEquals(6, ((int[])list.refs[0]).length);
        // Entry 1 starts at int 3, so the two writes fill ints 3 and 4, and setSecondValue on
        // entry 0 fills int 1.
        ByteUtil.setFirst(list, 1, 7);
        GameGlobals.setEntry(list, 1, 8);
        StoreUtil.setSecondValue(list, 0, 9);
        ByteUtil.ensureCapacity(list, 3);
        assertEquals(9, list.ints[1]);
        // Asking for fewer entries than are held leaves both the array and ints[1] as they were.
        GameUtil.ensureCapacity(list, 1);
        assertEquals(9, list.ints[1]);
        assertArrayEquals(new int[] {0, 9, 0, 7, 8, 0, 0, 0, 0}, (int[])list.refs[0]);
        assertEquals(7, ByteUtil.getFirst(list, 1));
    }

    // A key track: [0] keys, [1] channels, [2] bytes a sample, [5] wrap, key
    // times from [7], then the samples.
    static short[] track(int depth, int wrap, short[] samples) {
        // Nine header shorts come before the samples. Two keys of two channels each give rows 0
        // and 1.
        short[] track = new short[9 + samples.length];
        track[0] = 2;
        track[1] = 2;
        track[2] = (short)depth;
        track[5] = (short)wrap;
        System.arraycopy(samples, 0, track, 9, samples.length);
        return track;
    }

    static int[] row(int index, short[] track) {
        int[] out = new int[3];
        // unpackRow fills the channels from out[1] on, so out[0] stays 0 in every expected row.
        StoreUtil.unpackRow(index, out, 1, track);
        return out;
    }

    @Test
    public void keyTrackRowsOfEachSampleSize() {
        // At depth 1 each short holds two signed byte samples, high byte first: 0x01ff gives 1 and
        // -1, and 0x7f80 gives 127 and -128. Depth 2 takes one short per sample, so row 1 reads
        // the third and fourth shorts.
        short[] bytes = track(1, 0, new short[] {0x01ff, 0x7f80});
        assertArrayEquals(new int[] {0, 1, -1}, row(0, bytes));
        assertArrayEquals(new int[] {0, 127, -128}, row(1, bytes));
        short[] shorts = track(2, 0, new short[] {1, -2, 3, 4});
        assertArrayEquals(new int[] {0, 3, 4}, row(1, shorts));
        // At depth 4 a sample spans two shorts, high first, with the low one unsigned: {1,-1}
        // gives 0x1ffff, and {-1,-2} gives -2.
        short[] ints = track(4, 0, new short[] {0, 1, 1, -1, 0x1234, 0x5678, -1, -2});
        assertArrayEquals(new int[] {0, 1, 0x1ffff}, row(0, ints));
        assertArrayEquals(new int[] {0, 0x12345678, -2}, row(1, ints));
    }

    @Test
    public void keyTrackIndexIsClampedOrWrapped() {
        short[] samples = {1, 2, 3, 4};
        // With wrap 0 an index outside 0..1 is clamped, so -1 reads row 0 and 2 reads row 1. With
        // wrap 1 the same indexes wrap round, to row 1 and row 0.
        short[] clamped = track(2, 0, samples);
        assertArrayEquals(new int[] {0, 1, 2}, row(-1, clamped));
        assertArrayEquals(new int[] {0, 3, 4}, row(2, clamped));
        short[] wrapped = track(2, 1, samples);
        assertArrayEquals(new int[] {0, 3, 4}, row(-1, wrapped));
        assertArrayEquals(new int[] {0, 1, 2}, row(2, wrapped));
    }

    @Test
    public void repositionLeavesTheOldChainAndEntersTheNew() {
        Actor top = new Actor(0);
        Actor middle = new Actor(0);
        Actor old = new Actor(0);
        Timed next = new Timed();
        // old reaches top through middle by refs[4], while next reaches top directly. Afterwards
        // old and middle hold bytes[0] 1, the shared top keeps 0, and next's phase drops from 3 to
        // 0 while it stays disabled.
        middle.refs[4] = top;
        old.refs[4] = middle;
        next.refs[4] = top;
        next.setEnabled(false);
        next.phase = 3;
        ByteUtil.reposition(old, next, -1);
        assertEquals(1, old.bytes[0]);
        assertEquals(1, middle.bytes[0]);
        assertEquals(0, top.bytes[0]);
        assertEquals(0, next.enabled);
        assertEquals(0, next.phase);
    }

    @Test
    public void typeChainsEndAtMinusOne() {
        // Both chain helpers must give the same answers: 47 and 7 share a chain, 47 and 2 do not.
        assertTrue(GameUtil.sameSet((byte)47, (byte)7));
        assertTrue(ByteUtil.reachable((byte)47, (byte)7));
        assertFalse(GameUtil.sameSet((byte)47, (byte)2));
        assertFalse(ByteUtil.reachable((byte)47, (byte)2));
    }

    @Test
    public void rectanglesOverlapOnlyWhenTheyShareArea() {
        // The arguments are x, y, width and height. The boxes at 0 and 9 share a 1-by-1 corner,
        // but a box starting at x or y of 10 only touches the edge of 0..10, so it does not count.
        assertTrue(GameUtil.rectsOverlap((short)0, (short)0, (short)10, (short)10,
                (short)9, (short)9, (short)5, (short)5));
        assertFalse(GameUtil.rectsOverlap((short)0, (short)0, (short)10, (short)10,
                (short)10, (short)0, (short)5, (short)5));
        assertTrue(ByteUtil.rectsIntersect((short)0, (short)0, (short)10, (short)10,
                (short)9, (short)9, (short)5, (short)5));
        assertFalse(ByteUtil.rectsIntersect((short)0, (short)0, (short)10, (short)10,
                (short)0, (short)10, (short)5, (short)5));
    }
}
