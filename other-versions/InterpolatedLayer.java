/**
 * Evaluates a keyframe track at a time and pushes the result to a target layer. interpolate wraps
 * the time into the loop period and finds the key with GameCore.findSegment. It loads that key's
 * samples into GameCore.scratch, plus the next key's samples when seg[4] is 1, and blends them
 * into values. Before the first push it sends the target's command once with immediate false.
 * After that it sends it with true whenever values 0..3 differ from the copy in values 8..11, or
 * when nothing has been pushed yet.
 */
public final class InterpolatedLayer extends ActorBase {

    public short[] segments;

    public final void attach(Layer parent) {
        super.attach(parent);
        this.segments = (short[]) parent.fetch((byte) 89, false, false);
    }

    public final void interpolate(int time, int loop) {

        if (this.layer == null) {
            return;
        }

        short[] seg = this.segments;
        int[] result = this.values;

        int t = time;
        short chs = seg[1];
        int period = seg[5];
        int[] src = GameCore.scratch;

        // Java's % keeps the sign, so -3 with period 10 becomes 7.
        if (period != 0) {
            // Wrap into [0, period)
            int wrapped = time % period;
            if (wrapped < 0) {
                wrapped += period;
            }
            t = wrapped;
        }

        int idx = GameCore.findSegment(t, seg);

        GameCore.loadSamples(idx, src, 0, seg);
        if (seg[4] == 1) {
            GameCore.loadSamples(idx + 1, src, 4, seg);

            if (seg[2] <= 2) {
                int keyA = GameCore.clampIndex(idx, seg);
                int keyB = GameCore.clampIndex(idx + 1, seg);

                short valA = seg[keyA + 7];
                int valB = seg[keyB + 7];

                // The last key blends towards key 0, so key 0's time, and t when it lies before
                // key 0, are moved one period later.
                if (keyA > keyB) {
                    // Looping interpolation (end of animation -> start)
                    if (t < valB) {
                        t += period;
                    }
                    valB += period;
                }

                int totalLen = valB - valA;
                // Division rounds to nearest: keys at 10 and 20 with values 0 and 100 give (5*0 +
                // 5*100 + 5) / 10 = 50 at time 15.
                if (totalLen != 0) {
                    // Round to nearest when dividing
                    int halfRange = totalLen >> 1;
                    int rounding = halfRange;
                    if (halfRange < 0) {
                        rounding = -halfRange;
                    }

                    for (int i = 0; i < chs; i++) {
                        int valAdd = (valB - t) * src[i] + (t - valA) * src[i + 4];
                        int offFactor;
                        if (valAdd < 0) {
                            offFactor = -rounding;
                        } else {
                            offFactor = rounding;
                        }
                        src[i] = (valAdd + offFactor) / totalLen;
                    }
                }

                for (int i = 0; i < chs; i++) {
                    result[i] = src[i];
                }
            } else {
                // 16.16 fixed-point blend towards the next key
                int next = idx + 1;
                int localT = t;
                short keyTime = seg[idx + 7];
                int span = 0;
                if (next >= seg[0]) {
                    if (seg[5] != 0) {
                        // For the last key of a looping track, the span runs to key 0 one period
                        // on. With no loop it stays 0, and the next key's values are taken whole.
                        span = seg[5] - keyTime + seg[7];
                        if (t < keyTime) {
                            localT = t + seg[5];
                        }
                    }
                } else {
                    span = seg[next + 7] - keyTime;
                }

                int weight;
                if (span == 0) {
                    weight = 65536;
                } else {
                    // Keys at 10 and 30 with time 15 give weight 16384, a quarter of the way to
                    // the next key; long math keeps the products from overflowing.
                    weight = ((localT - keyTime) << 16) / span;
                }

                for (int i = 0; i < chs; i++) {
                    result[i] = (int) (src[i] * (65536L - weight) + (long) src[i + 4] * weight >> 16);
                }
            }
        } else {
            for (int i = 0; i < chs; i++) {
                result[i] = src[i];
            }
        }

        if (this.layer == null) {
            return;
        }

        // The false call lets the target write its own state into values, as ColorFillLayer does
        // into values 4..6.
        if (this.attached == 0) {
            this.layer.handleCommand(this.command, false, this);
            this.attached = 1;
        }

        boolean tick = this.visible == 0;

        // Push only when the first four values changed
        for (int i = 0; i < 4; i++) {

            if (!tick && this.values[i + 8] != this.values[i]) {

                tick = true; // prev != new
                break;
            }
        }

        if (tick) {
            this.layer.handleCommand(this.command, true, this);

            for (int i = 0; i < 4; i++) {
                this.values[i + 8] = this.values[i + 0];
            }

            this.visible = 1;
        }
    }

}
