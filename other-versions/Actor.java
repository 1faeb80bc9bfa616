/**
 * Abstract animation state attached to a GameObject. readState reads the target, the duration and
 * an active flag, in that order. setActive stores active as facing 0 and resets phase only when
 * the flag actually changes.
 */
public abstract class Actor extends GameObject {
    public int[] params = new int[12];
    public GameObject target;
    public byte kind;
    public byte facing;
    public byte phase;
    public int duration;

    public Actor() {
        super(8);

    }

    public void readState(GameObject r) {
        this.target = (GameObject) r.readObject((byte) 0, true, false);
        this.duration = r.readInt();
        setActive(r.readBoolean());
    }

    public abstract void applyStep(int s, int am);

    public final void setActive(boolean i) {
        boolean cur = this.facing == 0;

        if (i != cur) {
            this.facing = (byte) (i ? 0 : 1);
            this.phase = 0;
        }
    }

}
