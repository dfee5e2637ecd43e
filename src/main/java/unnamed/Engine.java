/*
 * Drives the MIDlet as a full-screen canvas whose own thread steps the current scene once per
 * frame, repaints it, then sleeps out the rest of frameMillis. Platform key events set bits in
 * keyState and keysDown by key index and are also passed to the scene, while show and hide events
 * reach it as focus changes. start swaps the scene read by the next frame; the loop calls onEnter
 * on a newly seen scene, then each frame either calls update until it returns true and then
 * resume, or calls start. Static helpers read resources, big-endian ints, record stores and media
 * players, swallowing most failures.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The MIDlet's canvas and frame loop: runs the current scene on its own thread.
public final class Engine extends Canvas implements Runnable {
    // The one instance
    public static Engine engine;

    /**
     * Target length of one frame in milliseconds; run sleeps for whatever the frame left of it, at
     * least 1 ms.
     */
    public int frameMillis;
    public Thread thread;
    private boolean running;
    /**
     * Read by the loop and by paint and replaced by start, so a switch takes effect at the next
     * frame.
     */
    Scene scene;
    /**
     * The scene whose onEnter has already run; compared with scene each frame to detect a switch.
     */
    private Scene entered;

    // Device key code of each key index 0-14
    public int[] keyCodes = new int[15];
    // One bit per key index: pressed since the last frame / held
    public int keyState;
    /**
     * Set on press and cleared on release, so a bit stays on while its key is held; read through
     * isKeyDown.
     */
    private int keysDown;
    // Set when a direction key is pressed; GameScreen clears it
    public int scrolled;
    // While set the scene is not advanced
    public boolean hidden;

    /**
     * Must run before any other use of engine: it creates the canvas, goes full screen and makes
     * it the MIDlet's current display.
     */
    public static void init(MIDlet midlet) {
        engine = new Engine();
        engine.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(engine);
    }

    private Engine() {
        // Indices 0-4 take the device codes of the game actions up, down, left, right and fire;
        // 8-12 the number keys 2, 8, 4, 6, 5; 13-14 fixed soft-key codes. Indices 5-7 stay 0.
        int[] actions = {UP, DOWN, LEFT, RIGHT, FIRE};
        for (int i = 0; i < actions.length; i++) {
            keyCodes[i] = getKeyCode(actions[i]);
        }
        keyCodes[8] = KEY_NUM2;
        keyCodes[9] = KEY_NUM8;
        keyCodes[10] = KEY_NUM4;
        keyCodes[11] = KEY_NUM6;
        keyCodes[12] = KEY_NUM5;
        keyCodes[13] = -6; // left soft key
        keyCodes[14] = -7; // right soft key
    }

    // The scene shown from the next frame on; the first call starts the loop.
    public void start(Scene next) {
        scene = next;
        // Only the first call creates the thread; later calls just replace scene, which the
        // running loop picks up.
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Clearing it ends run after the current frame, since the while test is checked once per pass.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            // Read once so that a start call from another thread mid-frame cannot mix two scenes
            // in one pass.
            Scene current = scene;
            if (!hidden) {
                if (current != entered) {
                    entered = current;
                    current.onEnter();
                }
                // A paused scene gets update each frame until it reports true, then resume; from
                // then on start is its per-frame step.
                if (current.paused) {
                    if (current.update()) {
                        current.resume();
                    }
                } else {
                    current.start();
                }
            }
            // Painting still happens while hidden is set; serviceRepaints waits for paint to
            // finish before the pressed bits are cleared.
            repaint();
            serviceRepaints();
            // Clearing after the frame means a press counts in exactly the next frame that reads
            // isKeyPressed.
            keyState = 0;
            // Example: frameMillis 80 and a 30 ms frame sleep 50 ms; a frame that overruns sleeps
            // 1 ms.
            long rest = frameMillis - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (scene != null) {
            scene.paint(g);
        }
    }

    /**
     * Every index whose code matches gets its bit in both masks; direction keys (indices 0-3 and
     * 8-11) also set scrolled. The scene receives the raw code even when no index matches.
     */
    protected void keyPressed(int keyCode) {
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == keyCode) {
                keyState |= 1 << i;
                keysDown |= 1 << i;
                if (i < 4 || (i >= 8 && i < 12)) {
                    scrolled = 1;
                }
            }
        }
        if (scene != null) {
            scene.onKey(keyCode);
        }
    }

    /**
     * Only clears the held bit; the pressed bit in keyState stays until the frame loop clears it.
     */
    protected void keyReleased(int keyCode) {
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == keyCode) {
                keysDown &= ~(1 << i);
            }
        }
    }

    public boolean isKeyDown(int key) {
        return (keysDown & (1 << key)) != 0;
    }

    public boolean isKeyPressed(int key) {
        return (keyState & (1 << key)) != 0;
    }

    /**
     * Shown and hidden events become onFocus(true) and onFocus(false) on the current scene.
     */
    protected void showNotify() {
        if (scene != null) {
            scene.onFocus(true);
        }
    }

    protected void hideNotify() {
        if (scene != null) {
            scene.onFocus(false);
        }
    }

    public InputStream openResource(String name) {
        return getClass().getResourceAsStream(name);
    }

    // The PNG name + ".png", or null when it is absent
    public static Image loadImage(String name) {
        try {
            return Image.createImage(name + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Loops because read may return fewer bytes than asked; a negative count before length bytes
     * arrive raises EOFException.
     */
    public static void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int n = in.read(buffer, offset, length);
            if (n < 0) {
                throw new EOFException();
            }
            offset += n;
            length -= n;
        }
    }

    /**
     * Big-endian: bytes 0x00 0x00 0x01 0x02 give 258. The & 0xFF keeps a negative byte from
     * spreading sign bits into the higher bytes.
     */
    public static int readInt(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16)
                | ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
    }

    /**
     * Inverse of readInt: the most significant byte goes first.
     */
    public static void writeInt(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    // Replaces the record store name with the given records
    public static void saveRecord(String name, byte[][] records) {
        // Deleting first means records from an earlier save never outlive this one; a missing
        // store makes the delete throw, which is ignored, and any other failure drops the save
        // without notice.
        try {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                for (int i = 0; i < records.length; i++) {
                    store.addRecord(records[i], 0, records[i].length);
                }
            } finally {
                // Closed in finally so a failed addRecord still releases the store.
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // The records of the store name, or null when there is none
    public static byte[][] loadRecord(String name) {
        try {
            // With create false a missing store throws and null is returned. Records are read as
            // IDs 1 to n, the IDs addRecord gives in the newly created store that saveRecord
            // makes.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[][] records = new byte[store.getNumRecords()][];
            for (int i = 0; i < records.length; i++) {
                records[i] = store.getRecord(i + 1);
            }
            store.closeRecordStore();
            return records;
        } catch (Exception e) {
            return null;
        }
    }

    public javax.microedition.media.Player createPlayer(String resource, String type) {
        // On failure the stream is closed and null returned, so callers must check the result.
        InputStream stream = openResource(resource);
        try {
            return Manager.createPlayer(stream, type);
        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception closeFailure) {
            }
            return null;
        }
    }

    public void prefetch(javax.microedition.media.Player player) {
        try {
            player.prefetch();
        } catch (Exception e) {
        }
    }

    // Loop count, media time, then start
    public void play(javax.microedition.media.Player player, int count, long time) {
        try {
            player.setLoopCount(count);
            player.setMediaTime(time);
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Only acts if the player offers a VolumeControl; otherwise the level is ignored.
     */
    public static void setVolume(javax.microedition.media.Player player, int level) {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(level);
        }
    }

    public static void stopPlayer(javax.microedition.media.Player player) {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public void closePlayer(javax.microedition.media.Player player) {
        player.close();
    }
}
