/*
 * Base for one screen state: subclasses supply start, update and paint, while pause and resume
 * only flip paused and the other hooks do nothing by default.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene {
    public boolean paused = false;
    public abstract void start();
    public void onEnter() {}
    public void unload() {}
    public abstract boolean update();
    public abstract void paint(Graphics g);

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void onFocus(boolean hasFocus) {
    }
    public void onKey(int keyCode) {
    }
}
