import java.util.Vector;

// The engine object. Every actor has the same slots; the type passed to the
// constructor selects the setup that the code reads:
//   72  the root: refs[1] the scene, refs[6] the actors waiting to be
//       processed, ints[0] the random seed.
//       The scene: ints[0] key-repeat timer, ints[1] held engine key,
//       refs[4] key receiver, refs[5] top screen, refs[6] per-frame actor,
//       refs[7] repeat message per engine key, bytes[4] last screen change.
//   2   the player: refs[1] its sound channels, activeCount those playing.
// Shared byte slots: bytes[0] 1 while disabled, bytes[1] paused,
// bytes[2] whole redraw requested, bytes[3] muted.
// A reader actor reads its bytes from position ints[0]; refs holds the
// objects that the data refers to by index.
public class Actor {
    public Object[] refs = new Object[8];
    public int[] ints = new int[8];
    public byte[] bytes = new byte[8];
    public int status;
    public int activeCount;

    public Actor(int type) {
        if (type == 72) {
            Actor scene = new Actor(0);
            scene.refs[4] = scene;
            scene.refs[6] = new Actor(0);
            scene.refs[7] = new short[13];
            this.refs[1] = scene;
            this.refs[6] = new Vector();
            this.ints[0] = (int)System.currentTimeMillis();
        } else if (type == 2) {
            this.refs[1] = new Actor[] { new Actor(0) };
        }
    }

    public Actor(int[] ints, int type) {
        this(type);
        this.ints = ints;
    }

    public byte readByte() {
        return this.bytes[this.ints[0]++];
    }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; ++i) {
            value = value << 8 | this.readByte() & 255;
        }
        return value;
    }

    public boolean readBoolean() {
        return this.readByte() != 0;
    }

    // Reads an index into refs; a negative index refers to nothing.
    public Object readObject(byte kind, boolean shared, boolean create) {
        int index = this.readInt();
        return index < 0 ? null : this.refs[index];
    }

    public void refresh() {
        this.bytes[2] = 1;
    }

    public void setPaused(boolean paused) {
        this.bytes[1] = (byte)(paused ? 1 : 0);
    }

    public void pause() {
        this.setPaused(true);
    }

    public void resume() {
        this.setPaused(false);
    }

    public boolean isPaused() {
        return this.bytes[1] != 0;
    }

    public void setMuted(boolean muted) {
        this.bytes[3] = (byte)(muted ? 1 : 0);
    }

    public boolean isMuted() {
        return this.bytes[3] != 0;
    }

    // Stops and drops the player's channels.
    public void release() {
        this.refs[1] = null;
        this.activeCount = 0;
    }

    public void terminate() {
        this.status = 54;
    }

    // A key is up: the scene stops repeating it if it is the held key.
    public void onKey(int key, boolean released) {
        Actor scene = GameUtil.getScene();
        if (released && scene.ints[1] == key) {
            scene.ints[1] = 0;
        }
    }

    // -117: this screen was opened and takes the scene's keys;
    // -119: a key message, kept as this actor's input.
    public void dispatch(Actor sender, int message, int param) {
        if (message == -117) {
            GameUtil.getScene().refs[4] = this;
        } else if (message == -119) {
            this.ints[2] = param;
        }
    }

    public void enqueue(Actor actor) {
        Vector waiting = (Vector)GameGlobals.root.refs[6];
        if (!waiting.contains(actor)) {
            waiting.addElement(actor);
        }
    }

    // Carries out the recorded screen change: the scene is redrawn.
    public void process() {
        if (this.bytes[4] != 0) {
            this.refresh();
            this.bytes[4] = 0;
        }
    }

    public boolean isDone() {
        return this.bytes[4] == 0;
    }

    // Passes the frame's tick on to the actors attached to this one.
    public void update(int now, int dt) {
        for (int i = 0; i < this.refs.length; ++i) {
            if (this.refs[i] instanceof Actor) {
                ((Actor)this.refs[i]).update(now, dt);
            }
        }
    }

    public void reset() {
        this.refs = new Object[this.refs.length];
        this.ints = new int[this.ints.length];
    }

    // Grows the entry array in refs[0] to n ints, keeping its content.
    public void resize(int n) {
        int[] old = (int[])this.refs[0];
        int[] grown = new int[n];
        if (old != null) {
            System.arraycopy(old, 0, grown, 0, old.length);
        }
        this.refs[0] = grown;
    }

    public void setEnabled(boolean enabled) {
        this.bytes[0] = (byte)(enabled ? 0 : 1);
    }

    public Actor getNext() {
        return (Actor)this.refs[4];
    }
}
