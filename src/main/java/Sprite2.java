import javax.microedition.lcdui.Graphics;

/**
 * A thing in a map's sprite layer: a fixed-point position (pixels << 10), an animation,
 * and whether it is enabled and on screen. The base of GameActor; decorations are plain Sprite2.
 */
public class Sprite2 {
    static GameWorld world;
    static TileLayer tileLayer;

    /**
     * Positions are pixels << 10, e.g. 5 px is 5120.
     */
    int worldX;
    int worldY;
    boolean enabled = true;
    boolean onScreen;
    boolean visible;
    Transition seq;

    void setPosition(int x, int y) {
        worldX = x << 10;
        worldY = y << 10;
    }

    // The first animation plays once; a visible sprite takes part in its layer's frame.
    void initGraphics(int archetype, int anim, int transform, boolean visible, int character) {
        seq = new Transition(archetype, character);
        seq.setFrameAnim(anim, false, transform);
        this.visible = visible;
    }

    void paint(Graphics g) {
        // Screen position is the world pixel minus the view origin.
        seq.draw(g, (worldX >> 10) - world.viewX, (worldY >> 10) - world.viewY);
    }

    void tick() {
        updateOnScreen();
    }

    void updateOnScreen() {
        updateVisibility(0, 0);
    }

    // On screen when the frame's bounds meet the view grown by the margins.
    void updateVisibility(int marginX, int marginY) {
        seq.loadBounds();
        int x = (worldX >> 10) - world.viewX;
        int y = (worldY >> 10) - world.viewY;
        // bounds[0..3] are left, top, right, bottom relative to the position; the margins widen
        // the view on every side.
        onScreen = x + Transition.bounds[2] >= -marginX && x + Transition.bounds[0] <= tileLayer.viewWidth + marginX
                && y + Transition.bounds[3] >= -marginY && y + Transition.bounds[1] <= tileLayer.viewHeight + marginY;
    }

    boolean isReady() {
        return seq != null;
    }

    void onVisible(int delta) {
        if (!isFrozen()) {
            advanceAnimation(delta);
        }
    }

    boolean isFrozen() {
        // Without a sequence the sprite is frozen and onVisible does not advance it.
        return seq == null;
    }

    void advanceAnimation(int delta) {
        seq.time += delta;
    }

    int getSortOffset() {
        return worldY >> 10;
    }

    int getDepth() {
        return getSortOffset();
    }
}
