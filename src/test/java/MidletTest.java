/*
 * Starts the real MIDlet in MicroEmulator without a display, once for the whole class, then drives
 * it the way the host does: canvas key events, pauseApp and startApp, and destroyApp followed by
 * shutdown. All tests share what start sets up: the scene, a Ticker on the per-frame actor and a
 * Receiver in place of the scene's key receiver. Later tests build on earlier ones: test6 resumes
 * what test5 paused, and test9 ends the game thread. Every wait goes through waitFor, bounded by
 * limit.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

// The MIDlet started once in MicroEmulator without a display,
// driven the way the host drives it. The tests run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest {
    static bejeweled midlet;
    static Actor scene;
    static Ticker ticker = new Ticker();
    static Receiver receiver = new Receiver();
    // the longest a condition may take to hold: 50 times what the start took in this run
    static long limit;

    // Attached to the scene's per-frame actor: counts the frames and keeps
    // the largest gap between two of them.
    static class Ticker extends TimedActor {
        /**
         * Written on the game thread and read by the test thread, hence volatile.
         */
        volatile int frames;
        volatile int maxDt;
        public void update(int tickMs, int dt) {
            frames++;
            maxDt = Math.max(maxDt, dt);
        }
    }

    // Takes the scene's keys and keeps what it was sent, with the time.
    static class Receiver extends Actor {
        /**
         * Vector is synchronized, which matters because the game thread adds while the test thread
         * reads and clears.
         */
        Vector messages = new Vector();
        Vector times = new Vector();
        Receiver() {
            super(0);
        }
        public void dispatch(Actor sender, int message, int param) {
            // The base dispatch still runs. -119 is the message MainCanvas.handleKey sends with
            // the engine key.
            super.dispatch(sender, message, param);
            if (message == -119) {
                messages.addElement(new Integer(param));
                times.addElement(new Long(System.currentTimeMillis()));
            }
        }
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls every 10 ms until the condition holds or limit runs out, then asserts once more so
     * that a timeout fails the test instead of passing quietly.
     */
    static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + limit;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(condition.holds());
    }

    @BeforeClass
    public static void start() throws Exception {
        // Set before MicroEmulator starts, so AWT never looks for a screen.
        System.setProperty("java.awt.headless", "true");
        long begin = System.currentTimeMillis();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "bejeweled"});
        // For example, a 200 ms start gives a 10 s limit, which scales waits to the machine's
        // speed.
        limit = 50 * (System.currentTimeMillis() - begin);
        midlet = GameGlobals.midlet;
        // The canvas being shown means the game has set its display, so the scene exists.
        waitFor(() -> GameGlobals.canvas != null && GameGlobals.canvas.isShown());
        scene = GameUtil.getScene();
        ((Actor)scene.refs[6]).refs[0] = ticker;
        // handleKey takes its receiver from the scene's refs[4], so every key now lands in
        // receiver.
        scene.refs[4] = receiver;
    }

    static int key(int gameAction) {
        // The reverse of mapKey: it gives a device key code for a game action.
        return GameGlobals.canvas.getKeyCode(gameAction);
    }

    @Test
    public void test1StartRunsTheLoopFrameAfterFrame() throws Exception {
        // These are the width and height that paint fills.
        assertEquals(240, GameGlobals.layout.ints[0]);
        assertEquals(432, GameGlobals.layout.ints[1]);
        int frames = ticker.frames;
        int time = GameGlobals.canvas.lastFrameTime;
        // Frames keep coming and the game clock in lastFrameTime moves on.
        waitFor(() -> ticker.frames > frames + 5);
        assertTrue(GameGlobals.canvas.lastFrameTime > time);
        // a whole redraw that the scene asks for is painted
        scene.refresh();
        // paint clears bytes[2] when it is set, so seeing 0 shows a paint ran after refresh.
        waitFor(() -> scene.bytes[2] == 0);
    }

    @Test
    public void test2KeyGoesToTheReceiverAndRepeatsWhileHeld() throws Exception {
        receiver.messages.removeAllElements();
        receiver.times.removeAllElements();
        ticker.maxDt = 0;
        // One press gives one dispatch. The next two messages can only be repeats from the game
        // thread while the key is held.
        GameGlobals.canvas.keyPressed(key(Canvas.UP));
        waitFor(() -> receiver.messages.size() >= 3);
        GameGlobals.canvas.keyReleased(key(Canvas.UP));
        // The held key in scene.ints[1] is cleared once the release is handled.
        waitFor(() -> scene.ints[1] == 0);
        // released: no repeat in the next 300 ms of game time
        int count = receiver.messages.size();
        int released = GameGlobals.canvas.lastFrameTime;
        waitFor(() -> GameGlobals.canvas.lastFrameTime > released + 300);
        assertEquals(count, receiver.messages.size());
        assertEquals(new Integer(Canvas.UP), receiver.messages.elementAt(0));
        assertEquals(new Integer(Canvas.UP), receiver.messages.elementAt(1));
        // the loop sees the time once a frame: a repeat may come up to a few
        // frame gaps late, never early
        long first = ((Long)receiver.times.elementAt(1)).longValue()
                - ((Long)receiver.times.elementAt(0)).longValue();
        long second = ((Long)receiver.times.elementAt(2)).longValue()
                - ((Long)receiver.times.elementAt(1)).longValue();
        int gap = ticker.maxDt;
        // The first repeat comes at 500 ms and later ones every 150 ms, each up to a few frame
        // gaps late. With a largest gap of 40 ms, the first must fall within 500 to 620.
        assertTrue("first repeat after " + first, first >= 500 && first <= 500 + 3 * gap);
        assertTrue("next repeat after " + second, second >= 150 && second <= 150 + 2 * gap);
    }

    @Test
    public void test3KeyRules() throws Exception {
        // the repeat table's message replaces the held key on repeats
        receiver.messages.removeAllElements();
        ((short[])scene.refs[7])[Canvas.FIRE] = 99;
        // scene.refs[7] is indexed by game action. FIRE's entry was set to 99 just above, and it
        // is set back to 0 after the release so later tests get plain repeats.
        GameGlobals.canvas.keyPressed(key(Canvas.FIRE));
        waitFor(() -> receiver.messages.size() >= 2);
        GameGlobals.canvas.keyReleased(key(Canvas.FIRE));
        waitFor(() -> scene.ints[1] == 0);
        ((short[])scene.refs[7])[Canvas.FIRE] = 0;
        assertEquals(new Integer(Canvas.FIRE), receiver.messages.elementAt(0));
        assertEquals(new Integer(99), receiver.messages.elementAt(1));

        // a key with no engine key is ignored
        receiver.messages.removeAllElements();
        int frames = ticker.frames;
        // KEY_POUND is expected to have no game action, so mapKey gives 0 and handleKey returns
        // without dispatching.
        GameGlobals.canvas.keyPressed(Canvas.KEY_POUND);
        waitFor(() -> ticker.frames > frames + 2);
        assertEquals(0, receiver.messages.size());
        assertEquals(0, scene.ints[1]);

        // the queue's room: 5 for key presses, 6 for others, 8 for pause and resume
        GameUtil.acquireLock();
        try {
            for (int i = 0; i < 6; ++i) {
                GameGlobals.canvas.keyPressed(Canvas.KEY_POUND);
            }
            assertEquals(5, midlet.queueSize);
            for (int i = 0; i < 2; ++i) {
                GameGlobals.canvas.keyReleased(Canvas.KEY_POUND);
            }
            assertEquals(6, midlet.queueSize);
            for (int i = 0; i < 3; ++i) {
                midlet.postEvent((short)6, (short)0, (short)0, (short)0);
            }
            assertEquals(8, midlet.queueSize);
        } finally {
            // The queue is emptied by hand before the release, so none of these events reach the
            // game.
            midlet.queueSize = 0;
            GameGlobals.releaseThread();
        }
    }

    @Test
    public void test4ScreenPushedTakesTheKeys() throws Exception {
        Actor screen = new Actor(0);
        GameUtil.acquireLock();
        try {
            // Under the lock, the message is only recorded: the scene holds the screen in refs[5]
            // with 3 in bytes[4]. The game thread finishes it once the lock is free.
            GameGlobals.sendMessage((byte)3, screen, -2);
            assertSame(screen, scene.refs[5]);
            assertEquals(3, scene.bytes[4]);
        } finally {
            GameGlobals.releaseThread();
        }
        waitFor(() -> scene.bytes[4] == 0 && ((Vector)GameGlobals.root.refs[6]).isEmpty());
        GameGlobals.canvas.keyPressed(key(Canvas.LEFT));
        GameGlobals.canvas.keyReleased(key(Canvas.LEFT));
        // Keys now reach the pushed screen rather than receiver, and the screen stores the last
        // one in ints[2].
        waitFor(() -> screen.ints[2] == Canvas.LEFT);
        // Puts receiver back for the tests that follow.
        scene.refs[4] = receiver;
    }

    @Test
    public void test5PauseStopsTheLoopAndTheClock() throws Exception {
        midlet.pauseApp();
        waitFor(() -> midlet.pausing && scene.isPaused());
        // With no channel active, pausing mutes the player.
        assertTrue(GameGlobals.getPlayer().isMuted());
        int frames = ticker.frames;
        Thread.sleep(300);
        // No frame may run for 300 ms while paused.
        assertEquals(frames, ticker.frames);
        assertTrue(midlet.pauseTime != -1);
        // while paused, events other than resume are dropped
        GameGlobals.canvas.keyPressed(key(Canvas.UP));
        // The press is dropped at once rather than queued.
        assertEquals(0, midlet.queueSize);
    }

    @Test
    public void test6ResumeRestartsTheLoopWithTheClockMovedOn() throws Exception {
        // The game-clock time at which the pause began.
        int stopped = midlet.pauseTime - midlet.startTime;
        int frames = ticker.frames;
        long resumed = System.currentTimeMillis();
        midlet.startApp();
        waitFor(() -> !midlet.pausing && ticker.frames > frames + 5);
        int time = GameGlobals.canvas.lastFrameTime;
        long since = System.currentTimeMillis() - resumed;
        assertFalse(scene.isPaused());
        assertFalse(GameGlobals.getPlayer().isMuted());
        assertEquals(-1, midlet.pauseTime);
        // the clock goes on from where it stopped, not from the wall clock
        assertTrue(time - stopped + " ms in " + since, time >= stopped && time - stopped <= since);
    }

    @Test
    public void test7PlayingChannelsArePausedAndResumed() throws Exception {
        Actor player = GameGlobals.getPlayer();
        Actor channel = ((Actor[])player.refs[1])[0];
        // Marking one channel active makes pausing pause that channel instead of muting the
        // player. It is reset to 0 afterwards.
        player.activeCount = 1;
        midlet.pauseApp();
        waitFor(() -> midlet.pausing);
        assertTrue(channel.isPaused());
        assertFalse(player.isMuted());
        midlet.startApp();
        waitFor(() -> !midlet.pausing);
        assertFalse(channel.isPaused());
        player.activeCount = 0;
    }

    @Test
    public void test80SavedDataIsWrittenThenRead() {
        byte[] saved = {1, 2, 3};
        // The record store lives in memory for this run. A write gives back the data it was
        // handed, and a later read returns the same bytes.
        assertSame(saved, GameGlobals.accessRecord(ByteUtil.fromString("save"), saved, -1, true));
        assertArrayEquals(saved, StoreUtil.accessRecord(ByteUtil.fromString("save"), null, 0, false));
        // a failed read gives back the data passed in, a failed write null
        byte[] passed = {4};
        assertSame(passed, GameGlobals.accessRecord(ByteUtil.fromString("none"), passed, 0, false));
        assertNull(StoreUtil.accessRecord(ByteUtil.fromString("save"), null, -1, true));
    }

    @Test
    public void test81MissingAppPropertyIsNULL() {
        ByteString name = ByteUtil.fromString("Missing-Property");
        // Both property helpers give the text NULL for a name that is not defined.
        assertEquals("NULL", ByteUtil.bytesToString(GameUtil.getAppProperty(name), 0, 4));
        assertEquals(ByteUtil.fromString("NULL"), StoreUtil.getAppProperty(name));
    }

    @Test
    public void test9ExitEndsTheGameThread() throws Exception {
        // destroyApp sets the main loop's status to 54 at once; the game thread ends on its own
        // afterwards.
        midlet.destroyApp(true);
        assertEquals(54, GameGlobals.mainLoop.status);
        waitFor(() -> !midlet.gameThread.isAlive());
        midlet.launchRequested = true;
        midlet.platformUrl = "http://localhost/";
        // System.out is captured so the test can wait for shutdown to print the requested URL,
        // then put back.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        midlet.shutdown();
        waitFor(() -> out.toString().indexOf("http://localhost/") >= 0);
        System.setOut(stdout);
        // Shutdown leaves the player with no active channels and no channel array.
        assertEquals(0, GameGlobals.getPlayer().activeCount);
        assertNull(GameGlobals.getPlayer().refs[1]);
    }
}
