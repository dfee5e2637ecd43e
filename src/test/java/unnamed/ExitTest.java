/*
 * Checks that once the emulator destroys the MIDlet, the engine's frame thread is no longer alive.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void leavingTheMidletStopsTheFrameLoop() throws Exception {
        Midlet.start();
        assertTrue(Engine.engine.thread.isAlive());
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertFalse(Engine.engine.thread.isAlive());
    }
}
