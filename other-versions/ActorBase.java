/**
 * Abstract element that subclasses drive through update(now, dt); it keeps a linked Layer with an
 * int offset and an enabled flag stored as state 0. setEnabled and attach both reset counter, and
 * load reads the link, then an int, then a boolean, in that order.
 */
public abstract class ActorBase extends Layer {
    public int[] params;
    public byte pending;
    public Layer parent;
    public byte counter;
    public byte state;
    public int offset;

    public ActorBase() {
        super(32);
        this.params = new int[12];
    }

    public abstract void update(int now, int dt);

    public final void setEnabled(boolean enabled) {
        boolean current = this.state == 0;
        if (enabled != current) {
            this.state = (byte)(enabled ? 0 : 1);
            this.counter = 0;
        }
    }

    public final void attach(Layer target, int value) {
        this.parent = target;
        this.offset = value;
        this.counter = 0;
        this.pending = 0;
    }

    public void load(Layer source) {
        this.parent = (Layer)source.readLink((byte)0, true, false);
        this.offset = source.readInt();
        this.setEnabled(source.readBoolean());
    }
}
