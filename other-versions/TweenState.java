/**
 * Tracks which of two InterpolatedLayers (primary and secondary) run on an owner layer for a
 * numbered state, with -1 meaning idle. activate lets only a higher state replace the current one,
 * resetting the old one and starting each given track at time 0. attach then schedules or adds the
 * layers the state needs. reset settles and removes them and returns to idle.
 */
public final class TweenState {

    public InterpolatedLayer secondary;
    public InterpolatedLayer primary;
    public Track track;

    private Layer owner;
    public int nextTick;

    public final void attach(Layer parent) {
        this.owner = parent;

        // States 2 to 6, 8 and 9 cast parent to Scene; states 0, 1, 10 and 11 just add a layer,
        // and any other state attaches nothing.
        switch (this.state) {
            case 3:
            case 6:
            case 8:
                ((Scene) parent).scheduleLayer(this.primary, this.nextTick, 32767);
                break;
            case 5:
            case 9:
                ((Scene) parent).scheduleLayer(this.secondary, this.nextTick, 32767);
                break;
            case 0:
            case 1:
                parent.addLayer(this.secondary);
                break;
            case 10:
            case 11:
                parent.addLayer(this.primary);
                break;
            case 2:
            case 4:
                ((Scene) parent).scheduleLayer(this.secondary, this.nextTick, 32767);
                ((Scene) parent).scheduleLayer(this.primary, this.nextTick, 32767);
                break;
        }
        // The pending tick applies to one attach only.
        this.nextTick = 32767;
    }

    public int channel;
    public int priority;

    public TweenState(int ch, int pr) {
        this.channel = ch;
        this.priority = pr;
        this.state = -1;
        this.nextTick = 32767;
    }

    public final boolean activate(int state, short[] seg1, short[] seg2) {
        // Only a higher state replaces the current one
        if (state > this.state) {
            Track t = this.track;
            // A track with count 0 refuses every state.
            if (t.count != 0) {
                if (this.state != -1) {
                    reset();
                }

                this.state = state;

                if (seg1 != null) {
                    InterpolatedLayer l1 = this.primary;
                    l1.segments = seg1;

                    l1.setActive(true);
                    l1.setActive(false);

                    // Applies the first keyframe right away.
                    l1.interpolate(0, 0);
                }

                if (seg2 != null) {
                    InterpolatedLayer l2 = this.secondary;
                    l2.segments = seg2;

                    l2.setActive(true);
                    l2.setActive(false);

                    l2.interpolate(0, 0);
                }

                return true;
            }
        }
        return false;
    }

    public int state;

    public final void reset() {
        if (this.owner != null) {

            int tick = 0;
            int val = this.state;
            // These states leave the primary layer at tick 32767 instead of tick 0.
            if (val == 10 || val == 11 || val == 8 || val == 4) {

                // Jump to the end
                tick = 32767;
            }

            InterpolatedLayer l1 = this.primary;
            if (l1 != null && this.owner.hasLayer(l1)) {
                l1.interpolate(tick, 0);
                this.owner.removeLayer(l1);
            }

            InterpolatedLayer l2 = this.secondary;
            if (l2 != null && this.owner.hasLayer(l2)) {
                // The secondary layer is not interpolated; its track is rewound to frame 0
                // instead.
                this.track.setFrame(0);
                this.owner.removeLayer(l2);
            }
        }

        this.nextTick = 32767;
        this.owner = null;
        this.state = -1;
    }
}
