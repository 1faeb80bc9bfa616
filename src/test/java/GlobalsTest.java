/*
 * Checks both CRC-32 routines against the standard check value and java.util.zip.CRC32, the random
 * range drawn from the seed in the root actor's ints[0], and the reentrant lock shared by the game
 * threads.
 */
import static org.junit.Assert.*;

import java.util.zip.CRC32;

import org.junit.Test;

// Checksums, random numbers and the lock of the game threads.
public class GlobalsTest {
    @Test
    public void crc32OfTheCheckString() {
        byte[] data = "123456789".getBytes();
        // 0xcbf43926 is the well-known CRC-32 check value for the ASCII digits 1 to 9.
        assertEquals(0xcbf43926L, GameGlobals.crc32(data, 0, data.length));
        assertEquals(0xcbf43926L, ByteUtil.crc32(data, 0, data.length));
        // bytes above 127, in a range of the array
        byte[] high = {9, (byte)0x80, (byte)0xff, 0x7f, (byte)0xc3, 9};
        CRC32 expected = new CRC32();
        // Offset 1 and length 4 leave out the 9s at both ends, so the routines must honour the
        // range.
        expected.update(high, 1, 4);
        assertEquals(expected.getValue(), GameGlobals.crc32(high, 1, 4));
        assertEquals(expected.getValue(), ByteUtil.crc32(high, 1, 4));
    }

    @Test
    public void randomRangeFromTheRootSeed() {
        GameGlobals.root = new Actor(72);
        GameGlobals.root.ints[0] = 1;
        // Seed 1 must give exactly 1 and leave the seed at 2745024, so any change to the generator
        // shows up here.
        assertEquals(1, GameGlobals.randomRange((short)0, (short)9));
        assertEquals(2745024, GameGlobals.root.ints[0]);
        for (int i = 0; i < 100; ++i) {
            short value = GameGlobals.randomRange((short)-3, (short)3);
            assertTrue(value >= -3 && value <= 3);
        }
        int seed = GameGlobals.root.ints[0];
        // A range of one value returns that value without moving the seed.
        assertEquals(5, GameGlobals.randomRange((short)5, (short)5));
        assertEquals(seed, GameGlobals.root.ints[0]);
    }

    volatile boolean entered;

    @Test
    public void lockIsReentrantAndHeldUntilReleasedAsOftenAsTaken() throws Exception {
        Thread other = new Thread(() -> {
            GameUtil.acquireLock();
            entered = true;
            GameGlobals.releaseThread();
        });
        // Both threads are put in the lock's thread slots before either takes it. tickets[0] and
        // tickets[1] are checked at the end.
        GameGlobals.threads[0] = Thread.currentThread();
        GameGlobals.threads[1] = other;
        GameUtil.acquireLock();
        GameUtil.acquireLock();
        other.start();
        // Taken twice, the lock must still be held after one release. The sleeps give the other
        // thread time to enter if it wrongly could.
        Thread.sleep(100);
        assertFalse(entered);
        GameGlobals.releaseThread();
        Thread.sleep(100);
        assertFalse(entered);
        GameGlobals.releaseThread();
        other.join(2000);
        assertTrue(entered);
        // Once every acquire has been matched by a release, both tickets are back to 0.
        assertEquals(0, GameGlobals.tickets[0]);
        assertEquals(0, GameGlobals.tickets[1]);
    }
}
