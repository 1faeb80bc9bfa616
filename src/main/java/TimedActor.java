// Abstract base for actors of type 7 that can be switched on and off.
// Subclasses do their actual work in update().
public abstract class TimedActor extends Actor {

    public byte  enabled;                  /* 0 while enabled, 1 while disabled */
    public int   position;
    public byte  phase;                    /* reset whenever the state changes  */
    public byte  kind;
    public int[] byteArray = new int[12];
    public Actor target;

    public TimedActor() {
        super(7);
    }

    // Reads the target, position and enabled state from the stream.
    public void beginSetup(Actor stream) {
        this.target = (Actor) stream.readObject((byte)0, true, false);
        this.position = stream.readInt();
        setEnabled(stream.readBoolean());
    }

    public final void setEnabled(boolean nowEnabled) {
        if (!nowEnabled == (this.enabled == 0)) {     // only when the state changes
            this.enabled = (byte) (!nowEnabled ? 1 : 0);
            this.phase  = 0;
        }
    }

    public abstract void update(int tickMs, int dt);
}
