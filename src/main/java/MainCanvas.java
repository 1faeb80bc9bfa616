import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game's canvas: it takes the whole screen, turns the host's key and
// visibility events into game events and paints the background.
public class MainCanvas extends Canvas {
    public int lastFrameTime;

    public MainCanvas() {
        this.setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        int width = GameGlobals.layout.ints[0];
        int height = GameGlobals.layout.ints[1];
        Actor scene = GameUtil.getScene();
        if (scene.bytes[2] != 0 || GameGlobals.midlet.repaintPending) {
            scene.bytes[2] = 0;
            GameGlobals.midlet.repaintPending = false;
            g.setClip(0, 0, width, height);
        }
        g.setColor(0);
        g.fillRect(0, 0, width, height);
    }

    protected void keyPressed(int code) {
        GameGlobals.midlet.postEvent((short)1, (short)(code >> 16), (short)code, (short)0);
    }

    protected void keyReleased(int code) {
        GameGlobals.midlet.postEvent((short)2, (short)(code >> 16), (short)code, (short)0);
    }

    protected void hideNotify() {
        GameGlobals.midlet.pauseGame();
    }

    protected void showNotify() {
        GameGlobals.midlet.resumeNeeded = true;
        GameGlobals.midlet.postEvent((short)7, (short)0, (short)0, (short)0);
    }

    protected void sizeChanged(int width, int height) {
        GameGlobals.midlet.postEvent((short)7, (short)0, (short)0, (short)0);
    }

    // Device key code -> engine key (its game action), 0 for none.
    public static int mapKey(int code) {
        try {
            return GameGlobals.canvas.getGameAction(code);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    // A pressed engine key goes to the scene's receiver and is held, so the
    // game thread repeats it until the key is up.
    public static void handleKey(int key) {
        if (key == 0) {
            return;
        }
        Actor scene = GameUtil.getScene();
        Actor receiver = (Actor)scene.refs[4];
        receiver.dispatch(receiver, -119, key);
        scene.ints[1] = key;
        scene.ints[0] = Integer.MAX_VALUE;
    }
}
