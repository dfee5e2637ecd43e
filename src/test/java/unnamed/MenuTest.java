package unnamed;

import static org.junit.Assert.*;

import app.App;
import org.junit.Before;
import org.junit.Test;

// The main menu, with the frame loop running as on the phone.
public class MenuTest {
    @Before
    public void onTheMainMenu() throws Exception {
        Midlet.start();
        App.playerTypes = new byte[] {1, 2, 2, 2};
        App.pieceSets = new byte[] {0, 2, 1, 3};
        App.musicVolume = 0;
        // Up wraps from 0 to 5 and counts down, so this stops at 0 from any line.
        while (App.worker.selectedLine != 0) {
            Midlet.press(0);
        }
    }

    @Test
    public void theMidletStartsOnTheMainMenu() {
        assertSame(App.worker, Engine.engine.scene);
        String text = Midlet.text(App.worker.view.lines);
        assertTrue(text, text.indexOf("Azul") >= 0 && text.indexOf("Amarillo") >= 0
                && text.indexOf("Verde") >= 0 && text.indexOf("Rojo") >= 0);
    }

    @Test
    public void theKeysSetUpTheColoursAndStartTheGameWithItsAssets() throws Exception {
        Midlet.press(12);
        Midlet.press(1);
        Midlet.press(12);
        Midlet.press(1);
        Midlet.press(12);
        Midlet.press(10);
        Midlet.press(1);
        Midlet.press(12);
        Midlet.press(9);
        Midlet.press(11);
        Midlet.press(9);
        assertArrayEquals(new byte[] {1, 3, 2, 0}, App.pieceSets);
        Midlet.press(12);
        GameScreen game = App.game;
        // waitFor because the running loop enters the game on its own thread; not paused means its
        // resume has run.
        Midlet.waitFor(() -> Engine.engine.scene == game && !game.paused);
        assertEquals(4, game.teamCount);
        int[] human = {1, 2, 1, 2};
        for (int i = 0; i < 4; i++) {
            Player player = game.teams[i];
            assertEquals(human[i], player.human);
            assertEquals(App.pieceSets[i], player.skinId);
            assertImages(player.spriteSheet);
            for (int state = 0; state <= 10; state++) {
                assertTrue(player.animation.findFrame(state) >= 0);
                assertTrue(player.animation.findFrame(16 + state) >= 0);
            }
        }
        assertNotNull(game.camera.leftImage);
        assertNotNull(game.camera.rightImage);
        assertNotNull(game.pointerImage);
        assertNotNull(game.labelImages[0]);
        assertNotNull(game.labelImages[1]);
        assertNotNull(game.menu.pointerImage);
        assertImages(game.menu.speakerSheet);
        assertImages(game.boardSheet);
        assertImages(game.pieceSheet);
        assertImages(game.animator.sprites);
        assertEquals(24, game.animator.sprites.frames.length);
        assertTrue(game.menu.font.advanceWidth('á') > 0);
        assertEquals("Música", game.labels[4]);
        assertEquals(14, game.labels.length);

        // Clearing the settings and reloading them shows that starting the game stored them.
        App.playerTypes = new byte[4];
        App.musicVolume = 0;
        App.loadConfig();
        assertArrayEquals(new byte[] {1, 2, 1, 2}, App.playerTypes);
        assertEquals(1, App.musicVolume);
        leaveTheGame();
    }

    @Test
    public void oneColourAloneCannotStart() {
        for (int line = 1; line < 4; line++) {
            Midlet.press(9);
            while (App.playerTypes[line] != 0) {
                Midlet.press(11);
            }
        }
        // Two more downs reach the start line; key 5 is refused with only blue enabled.
        Midlet.press(9);
        Midlet.press(9);
        Midlet.press(12);
        assertSame(App.worker, Engine.engine.scene);
        assertTrue(Midlet.text(App.worker.view.lines).indexOf("dos jugadores") >= 0);
        // Up twice to red, then right makes it a person; any key clears the warning.
        Midlet.press(0);
        Midlet.press(0);
        Midlet.press(11);
        assertEquals(1, App.playerTypes[3]);
        assertTrue(Midlet.text(App.worker.view.lines).indexOf("dos jugadores") < 0);
    }

    @Test
    public void theGameMenuLeavesToTheMainMenuAndASecondGameStarts() throws Exception {
        Midlet.press(0);
        Midlet.press(12);
        GameScreen game = App.game;
        Midlet.waitFor(() -> Engine.engine.scene == game && !game.paused);
        leaveTheGame();
        // Leaving unloads the game's assets; a second start loads them again.
        assertNull(game.boardSheet);
        assertNull(game.labelImages);
        Midlet.press(12);
        Midlet.waitFor(() -> Engine.engine.scene == game && !game.paused);
        assertNotNull(game.boardSheet);
        leaveTheGame();
    }

    // Game menu (right soft key), up to its last entry, select
    private static void leaveTheGame() throws Exception {
        Midlet.press(14);
        Midlet.press(0);
        Midlet.press(12);
        // Mode back to 0 shows onEnter has already unloaded the game.
        Midlet.waitFor(() -> Engine.engine.scene == App.worker && App.worker.mode == 0);
    }

    private static void assertImages(SpriteSheet sheet) {
        for (int i = 0; i < sheet.frames.length; i++) {
            assertNotNull(sheet.frames[i].image);
        }
    }
}
