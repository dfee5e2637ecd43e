package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.App;

// Starts the MIDlet once in this test JVM, headless, and drives it as a user does.
final class Midlet {
    interface Condition {
        boolean holds();
    }

    private static Graphics screen;

    static void start() throws Exception {
        // The emulator starts once per JVM; "memory" keeps record stores from outliving the run.
        if (Engine.engine == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "app.App"});
        }
        // The MIDlet is ready when the main menu is the scene.
        waitFor(() -> Engine.engine != null && Engine.engine.scene == App.worker);
    }

    static void waitFor(Condition condition) throws Exception {
        // Gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    static void press(int key) {
        Engine.engine.keyPressed(Engine.engine.keyCodes[key]);
        // Released at once: the press lasts one frame, and onKey runs on the test's thread.
        Engine.engine.keyReleased(Engine.engine.keyCodes[key]);
    }

    // Stops the frame loop: from here on the test steps the game itself.
    static void stopLoop() throws Exception {
        start();
        Engine.engine.setRunning(false);
        // join waits until no frame is running anymore.
        Engine.engine.thread.join();
    }

    // Starts a game in board view mode as the main menu does; players per
    // colour: 0 nobody, 1 a person, 2 the machine. Blue's turn.
    static GameScreen newGame(int mode, int blue, int yellow, int green, int red) {
        GameScreen.currentMode = mode;
        App.playerTypes = new byte[] {(byte) blue, (byte) yellow, (byte) green, (byte) red};
        App.pieceSets = new byte[] {0, 1, 2, 3};
        // Fixed seed, so dice and machine choices repeat from run to run.
        App.random = new Random(7);
        App.applySettings();
        App.enterGame();
        GameScreen game = App.game;
        // update then resume, as the loop does for a paused scene.
        game.update();
        game.resume();
        // An opening message is closed with the left soft key.
        if (game.turnState == 4) {
            press(13);
            frame();
        }
        game.currentTeam = 0;
        return game;
    }

    // One frame of the running game, as the engine's loop makes it
    static void frame() {
        if (screen == null) {
            // A 176x220 off-screen image stands for the phone's screen.
            screen = Image.createImage(176, 220).getGraphics();
        }
        App.game.start();
        App.game.paint(screen);
        Engine.engine.keyState = 0;
    }

    static void runUntil(Condition condition) {
        // At most 3000 frames.
        for (int i = 0; i < 3000 && !condition.holds(); i++) {
            frame();
        }
        if (!condition.holds()) {
            throw new AssertionError("not reached");
        }
    }

    // Puts a piece on a cell, as a move ending there would
    static void place(Walker piece, int cell) {
        GameScreen game = App.game;
        // The old cell is released before the new one is claimed; claimCell gives the slot to draw
        // at.
        game.releaseCell(piece.position, piece.pieceIndex);
        piece.position = cell;
        int slot = game.claimCell(cell, piece.pieceIndex, 1);
        piece.moveTo(game.cellX(cell, slot), game.cellY(cell, slot), true);
    }

    // The current player throws value and plays until its move has ended
    static Player roll(int value) {
        GameScreen game = App.game;
        Player player = game.teams[game.currentTeam];
        player.rollDice(value);
        // States 2 and 3 last while the move is being played.
        runUntil(() -> player.state != 2 && player.state != 3);
        return player;
    }

    // The lines as one text
    static String text(String[] lines) {
        String text = "";
        for (int i = 0; i < lines.length; i++) {
            text += lines[i] + "\n";
        }
        return text;
    }
}
