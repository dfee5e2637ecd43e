package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// Die throw animation drawn from dado.s: the die is shaken, thrown along a
// parabola and finally shows the rolled value.
public final class IntroAnimation {

    // Rolled value, 1..6.
    public int value;

    // Animation tick, 0..46.
    public int tick;

    public SpriteSheet sprites;

    // Horizontal distance the die travels per tick.
    public static int cellSize = 8;

    // Dust frames already drawn after the landing.
    public int dropCount;

    // Scale of the parabolic fall.
    public int jumpScale;


    public IntroAnimation() {
        // cellSize is static, so every new IntroAnimation overwrites it for all users; a 240 pixel
        // wide screen gives 240 / 30 = 8.
        cellSize = Engine.engine.getWidth() / 30;
    }


    // Loads dado.s into sprites.
    public final void load() throws IOException {
        (sprites = new SpriteSheet()).load("/dado.s");
        // The fall depth is 8/20 of the height of frame 0; a 100 pixel frame gives jumpScale 40.
        jumpScale = sprites.frames[0].renderHeight * 8 / 20;
    }

    // Drops the sprites.
    public final void unload() {
        sprites.unload();
        sprites = null;
    }

    // Rolls a new value and restarts the animation.
    public final void reset() {
        value = App.nextRandom(6) + 1;
        tick = 0;
        dropCount = 0;
    }

    // One animation step; true once the animation has finished.
    public final boolean advance() {
        if (tick < 46) {
            tick++;
            return false;
        }
        return true;
    }

    // Draws the current animation frame at the bottom of the screen; pose
    // selects frame 3 + pose of the hand.
    public final void draw(Graphics g, int pose) {
        int entryY = Engine.engine.getHeight();
        // tick & 2 is 0 or 2, so the hand jumps between x = 0 and x = -20 every two ticks while
        // shaking.
        int introX = -10 * (tick & 2);
        if (tick < 14) {
            // Shaking
            sprites.drawFrame(g, 0, introX, entryY, 0);
            sprites.drawFrame(g, 3 + pose, introX, entryY, 0);
            sprites.drawFrame(g, 1, introX, entryY, 0);
            return;
        }
        sprites.drawFrame(g, 0, 0, entryY, 0);
        sprites.drawFrame(g, 3 + pose, 0, entryY, 0);
        sprites.drawFrame(g, 2, 0, entryY, 0);
        int step;
        // During the throw step runs 0..11 for ticks 14..25 and spinFrame 0..2; from tick 26 both
        // are fixed at the landing values 12 and 5.
        int spinFrame = (step = tick - 14) / 5;
        if (tick >= 26) {
            step = 12;
            spinFrame = 5;
        }
        int dieX = step * cellSize;
        // Steps 5..12 become -3..4, so step * step runs 16 at step 4, then 9, 4, 1, 0, 1, 4, 9 and
        // 16 again at landing; the die lands at entryY + jumpScale.
        if (step > 4) {
            step -= 8;
        }
        int dieY = entryY + step * step * jumpScale / 16;
        if (tick >= 26) {
            // Landed: dust, die and the rolled value
            if (dropCount < 3) {
                sprites.drawFrame(g, 14 + dropCount, dieX, dieY, 0);
                dropCount++;
            }
            sprites.drawFrame(g, 7 + spinFrame, dieX, dieY, 0);
            // value 1..6 selects face frames 18..23.
            drawPart(g, value, dieX, dieY);
            return;
        }
        sprites.drawFrame(g, 7 + spinFrame, dieX, dieY, 0);
    }

    // Draws the face showing the given value.
    private void drawPart(Graphics g, int frame, int x, int y) {
        sprites.drawFrame(g, 17 + frame, x, y, 0);
    }

}
