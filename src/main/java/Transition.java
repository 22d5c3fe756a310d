import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of an archetype: the current frame by time, drawn with its transform,
 * and the frame's boxes and bounds.
 */
public class Transition {
    static final int TRANS_MIRROR = 2;

    // box k of the current frame: dx, dy, w, h, k, k
    static final int[] layout = new int[6];
    // the current frame: left, top, right, bottom, width, height
    static final int[] bounds = new int[6];

    private static final short[] NO_STEPS = new short[0];

    int kind;
    int index;
    int transform;
    boolean loop;
    int time;

    Transition(int archetype, int character) {
        kind = archetype;
        Sprite.loadArchetype(archetype, character);
    }

    void setFrameAnim(int anim, boolean loop, int transform) {
        index = anim;
        this.loop = loop;
        this.transform = transform;
        time = 0;
    }

    // A still pose: animation k, played once.
    void setFrame(int anim) {
        setFrameAnim(anim, false, 0);
    }

    boolean isLooping() {
        return loop;
    }

    boolean isFinished() {
        return !loop && time >= length(steps());
    }

    void restart() {
        time = 0;
    }

    // Jumps to the end, as if the animation had played.
    void skipToEnd() {
        time = length(steps());
    }

    private short[] steps() {
        // Returns at once when loaded, but reloads the archetype after unloadArchetype.
        Sprite.loadArchetype(kind, 0);
        short[][] anims = Sprite.archAnims[kind];
        return index >= 0 && index < anims.length ? anims[index] : NO_STEPS;
    }

    private static int length(short[] steps) {
        int total = 0;
        for (int step = 1; step < steps.length; step += 2) {
            total += steps[step];
        }
        return total;
    }

    // The current frame, or -1 when the animation has none.
    private int frame() {
        short[] steps = steps();
        if (steps.length == 0) {
            return -1;
        }
        int total = length(steps);
        // Looping wraps time by the total length; e.g. steps 0,100, 1,100 at time 250 give 50,
        // frame 0. total > 0 avoids a modulo by zero.
        int at = loop && total > 0 ? time % total : time;
        for (int step = 0; step < steps.length; step += 2) {
            at -= steps[step + 1];
            if (at < 0) {
                return steps[step];
            }
        }
        // A finished single play stays on the last frame.
        return steps[steps.length - 2];
    }

    private short[] frameData(int frame) {
        short[][] frames = Sprite.archFrames[kind];
        return frame >= 0 && frame < frames.length ? frames[frame] : null;
    }

    private int mirrorX(int x, int width) {
        // Mirroring flips about the origin: a box at x 3, width 10, becomes x -13.
        return transform == TRANS_MIRROR ? -(x + width) : x;
    }

    // Writes box k of the current frame into layout; -1 when the frame has no such box.
    int setLayout(int k) {
        short[] data = frameData(frame());
        if (data == null || (data[2] & (1 << k)) == 0) {
            return -1;
        }
        // Box k starts at 3 + 4k, e.g. k 2 at index 11.
        int at = 3 + k * 4;
        layout[0] = mirrorX(data[at], data[at + 2]);
        layout[1] = data[at + 1];
        layout[2] = data[at + 2];
        layout[3] = data[at + 3];
        layout[4] = k;
        layout[5] = k;
        return k;
    }

    // Writes the bounds of the current frame's image into bounds.
    void loadBounds() {
        int frame = frame();
        short[] data = frameData(frame);
        int width = 0;
        int height = 0;
        int x = 0;
        int y = 0;
        if (data != null) {
            // Images are indexed by frame, like archFrames.
            width = Sprite.archImages[kind][frame].getWidth();
            height = Sprite.archImages[kind][frame].getHeight();
            x = mirrorX(data[0], width);
            y = data[1];
        }
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = x + width;
        bounds[3] = y + height;
        bounds[4] = width;
        bounds[5] = height;
    }

    void draw(Graphics g, int x, int y) {
        int frame = frame();
        short[] data = frameData(frame);
        if (data != null) {
            Sprite image = Sprite.archImages[kind][frame];
            image.drawTransformed(g, x + mirrorX(data[0], image.getWidth()), y + data[1], transform);
        }
    }
}
