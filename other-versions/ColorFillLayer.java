/*
 * Fills a rectangle with a three-component color held in bounds. Command 8 either sets that color
 * from a sender's values or writes it back into values[4..6], which is where relative updates read
 * their offset. setBounds marks the layer dirty only when the color changes. drawClipped hands the
 * color to the target, clips the fill to the target's bounds and fills it with the target's
 * Graphics.
 */
import javax.microedition.lcdui.Graphics;

public final class ColorFillLayer extends Layer {

    private short[] bounds = new short[3];

    public final void drawClipped(Layer target) {

        short drawW = this.width;

        short drawH = this.height;

        short adjustedX = (short) (this.left + target.originX);
        short adjustedY = (short) (target.originY + this.top);

        target.applyBounds(bounds[0], bounds[1], bounds[2]);

        // Intersect the fill rectangle with the target's clip rectangle
        int clipRight = target.top + target.span;
        int rightEdge = adjustedX + drawW;
        int clipBottom = target.width + target.left;
        int bottomEdge = adjustedY + drawH;

        // Clamping raises x to target.top and y to target.width, and lowers the right edge to
        // target.top + target.span and the bottom to target.width + target.left. Example: a fill
        // at x 5 that is 20 wide, against a clip from 10 spanning 10, gives x 10 and w 10.
        short x = adjustedX;
        short y = adjustedY;
        if (target.top > x) {
            x = target.top;
        }
        if (target.width > y) {
            y = target.width;
        }
        if (clipRight < rightEdge) {
            rightEdge = clipRight;
        }
        if (clipBottom < bottomEdge) {
            bottomEdge = clipBottom;
        }

        short w = (short) (rightEdge - x);
        short h = (short) (bottomEdge - y);
        target.clip(x, y, w, h);

        // Slot 7 of the target must hold its Graphics.
        Graphics g = (Graphics) target.slots[7];
        g.fillRect(x, y, w, h);
    }

    public ColorFillLayer() {
        super(13);
    }

    public final void attach(Layer parent) {
        super.attach(parent);

        StorageUtil.fillBounds(parent, bounds);
    }

    public final void handleCommand(int cmd, boolean immediate, ActorBase sender) {
        switch (cmd) {
            case 8: // read color from params
                if (immediate) {
                    int[] a = sender.values;
                    short[] c = new short[3];
                    // Each component keeps only its low 8 bits, so a relative 250 + 10 becomes 4
                    // and an absolute 300 becomes 44.
                    if (sender.mode != 0) {
                        // relative color
                        c[0] = (short) ((byte) (a[0] + a[4]) & 0xFF);
                        c[1] = (short) ((byte) (a[1] + a[5]) & 0xFF);
                        c[2] = (short) ((byte) (a[2] + a[6]) & 0xFF);

                    } else {
                        // absolute
                        c[0] = (short) ((byte) a[0] & 0xFF);
                        c[1] = (short) ((byte) a[1] & 0xFF);
                        c[2] = (short) ((byte) a[2] & 0xFF);
                    }
                    this.setBounds(c);
                } else {
                    // save color to params
                    short[] c = bounds;
                    int[] a = sender.values;
                    // Stores the current color where the relative branch reads its offset, so a
                    // later relative update adds to this color.
                    a[4] = c[0];
                    a[5] = c[1];
                    a[6] = c[2];
                }
                break;
            default:
                super.handleCommand(cmd, immediate, sender);
                break;
        }
    }

    public final void setBounds(short[] b) {
        // Comparing all three components keeps an unchanged color from triggering markDirty.
        int match = (bounds[0] == b[0] && bounds[1] == b[1] && bounds[2] == b[2]) ? 1 : 0;

        if (match == 0) {
            bounds[0] = b[0];
            bounds[1] = b[1];
            bounds[2] = b[2];
            markDirty();
        }
    }
}
