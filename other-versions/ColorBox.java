/*
 * A rectangle filled with one RGB color. It draws by setting that color on the Graphics held in
 * the state object and filling its bounds, shifted by the state's origin. readState reads the base
 * state first and then three color bytes. Step 8 of applyState either sets the color from an
 * Actor's params or saves the current color into them.
 */
import javax.microedition.lcdui.Graphics;

public final class ColorBox extends GameObject {
    public short[] color = new short[3];
    @Override
    public final void drawRect(GameObject state) {
        final short x1 = x;
        final short x2 = y;
        final short cx = width;
        final short cy = height;
        // The Graphics to draw on is taken from slot 7 of the passed state object.
        Graphics g = (Graphics) (state).slots[7];
        g.setColor(color[0], color[1], color[2]);
        state.fillRect((short) (x1 + state.originX), (short) (x2 + state.originY), cx, cy);
    }

    @Override
    public final void readState(GameObject reader) {
        super.readState(reader);
        ByteUtil.readRgb(reader, color);
    }

    /**
     * Copies the three components and invalidates only when at least one of them differs, so
     * setting the same color causes no redraw.
     */
    public final void setColor2(short[] values) {
        final boolean same = color[0] == values[0] && color[1] == values[1] && color[2] == values[2];

        if (!same) {
            color[0] = values[0];
            color[1] = values[1];
            color[2] = values[2];
            invalidate();
        }
    }

    @Override
    public final void applyState(int id, boolean direction, Actor startState) {

        // Step 8 with direction true computes a new color; with direction false it records the
        // current color as the offsets in params[4..6].
        switch (id) {
            case 8: {
                if (direction) {
                    int[] currentProps = startState.params;
                    short[] newValues = new short[3];
                    // A nonzero facing means inactive (see setActive), and only then are the
                    // offsets in params[4..6] added to the base color in params[0..2].
                    boolean startSubstate = startState.facing != 0;

                    if (startSubstate) {
                        // The byte cast wraps each sum into 0–255, for example 250 + 10 = 260
                        // becomes (byte) 4, so 4.
                        newValues[0] = (short) ((byte) (currentProps[0] + currentProps[4]) & 255);
                        newValues[1] = (short) ((byte) (currentProps[1] + currentProps[5]) & 255);
                        newValues[2] = (short) ((byte) (currentProps[2] + currentProps[6]) & 255);
                    } else {
                        newValues[0] = (short) ((byte) currentProps[0] & 255);
                        newValues[1] = (short) ((byte) currentProps[1] & 255);
                        newValues[2] = (short) ((byte) currentProps[2] & 255);
                    }

                    setColor2(newValues);
                } else {
                    final short[] old = color;
                    int[] params = startState.params;
                    params[4] = old[0];
                    params[5] = old[1];
                    params[6] = old[2];
                }
                break;
            }
            default: {
                super.applyState(id, direction, startState);
            }
            break;
        }
    }

    public ColorBox() {
        super(23);
    }

}
