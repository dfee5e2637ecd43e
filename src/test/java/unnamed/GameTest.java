/*
 * Plays the game rules through the shared MIDlet with its frame loop stopped, so each test steps
 * frames itself and nothing moves between asserts. Each test starts a fresh game with newGame,
 * places pieces directly, then throws chosen dice values and checks positions, player states, dice
 * values and turn states. Keys are given by index: 0-3 directions, 4 fire, 8-12 the number keys 2,
 * 8, 4, 6, 5, 13 and 14 the soft keys.
 */
package unnamed;

import static org.junit.Assert.*;

import app.App;
import org.junit.BeforeClass;
import org.junit.Test;

// The game's jobs, played through the started MIDlet with the frame loop stopped.
public class GameTest {
    /**
     * turnState values as these tests observe them.
     */
    static final int PLAYING = 1, FLAGS = 2, MENU = 3, MESSAGE = 4, ROLL = 5;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Stopping the loop keeps the engine thread from advancing the game while a test steps it.
        Midlet.stopLoop();
    }

    @Test
    public void turnPassesAndTheDieReachesTheNextPlayer() {
        GameScreen game = Midlet.newGame(0, 2, 2, 0, 0);
        Player yellow = game.teams[1];
        // With blue's state set to 6 and turnCounter 1, a single frame hands the turn to yellow.
        game.teams[0].state = 6;
        game.turnCounter = 1;
        Midlet.frame();
        assertEquals(1, game.currentTeam);
        // Yellow is the machine, so it throws on its own within frames; the value it took is the
        // one the dice animator showed.
        Midlet.runUntil(() -> game.turnState == ROLL);
        Midlet.runUntil(() -> yellow.state != 1);
        assertEquals(game.animator.value, yellow.diceValue);
    }

    @Test
    public void aSixThrowsAgainAndCountsSevenWithNoPieceAtHome() {
        GameScreen game = Midlet.newGame(0, 2, 2, 0, 0);
        Player blue = game.teams[0];
        // A 6 leaves the player in state 1 with the turn at ROLL, ready to throw again.
        Player player = Midlet.roll(6);
        assertEquals(1, player.state);
        assertEquals(ROLL, game.turnState);
        // Pieces 1 to 3 go to 43, 46 and 49, so no blue piece is at home and the next 6 counts as
        // 7.
        for (int i = 1; i < 4; i++) {
            Midlet.place(blue.pieces[i], 40 + 3 * i);
        }
        blue.rollDice(6);
        assertEquals(7, blue.diceValue);
    }

    @Test
    public void aFiveBringsAPieceOutToTheStartCell() {
        GameScreen game = Midlet.newGame(0, 2, 2, 0, 0);
        Player blue = Midlet.roll(5);
        assertTrue(game.isCellInRow(20, 0));
        // One blue piece already stands on 20 after newGame, so the piece brought out makes two
        // there.
        assertEquals(2, countOn(blue, 20));
    }

    @Test
    public void homePiecesLeaveOnlyWithAFiveOntoAStartCellNotHeldByTwoOwnPieces() {
        GameScreen game = Midlet.newGame(0, 2, 2, 0, 0);
        Player blue = game.teams[0];
        // Piece 0 starts on the track and the others at home, so a 3 frees only piece 0.
        blue.rollDice(3);
        assertFalse(blue.pieces[0].blocked);
        assertTrue(blue.pieces[1].blocked);
        blue.rollDice(5);
        assertTrue("a track piece waits while a 5 can bring one out", blue.pieces[0].blocked);
        assertFalse(blue.pieces[1].blocked);
        assertEquals(20, blue.pieces[1].destination);
        // Two own pieces on 20 close the start cell, so another 5 frees no home piece.
        Midlet.place(blue.pieces[1], 20);
        blue.rollDice(5);
        assertTrue(blue.pieces[2].blocked);
        assertTrue(blue.pieces[3].blocked);
    }

    @Test
    public void aPieceMovesCellByCellAlongTheTrack() {
        GameScreen game = Midlet.newGame(0, 1, 2, 0, 0);
        Walker piece = game.teams[0].pieces[0];
        // Piece 0 starts on 20, so a 4 ends on 24 and its sprite sits on that cell's slot 0.
        Midlet.roll(4);
        assertEquals(24, piece.position);
        assertEquals(game.cellX(24, 0), piece.screenX);
        assertEquals(game.cellY(24, 0), piece.screenY);
        new SpriteList(1).draw(null); // an empty list draws nothing
    }

    // the machine also ranks a move into its lane with no rival on the track
    @Test(timeout = 20000)
    public void theTrackGoesRoundAndEachColourTurnsIntoItsLane() {
        GameScreen game = Midlet.newGame(0, 2, 2, 0, 0);
        Walker blue = game.teams[0].pieces[0];
        Walker yellow = game.teams[1].pieces[0];
        // Worked steps: blue from 81 with 4 goes 82, 83, then 84 and 85 in its lane; yellow from
        // 81 goes 82, 83, 16, 17; yellow from 31 goes 32, 92, 93.
        Midlet.place(blue, 81);
        Midlet.roll(4);
        assertEquals("blue enters its lane after 83", 85, blue.position);
        // Setting currentTeam directly lets yellow throw next without playing out the turn change.
        game.currentTeam = 1;
        Midlet.place(yellow, 81);
        Midlet.roll(4);
        assertEquals("83 leads to 16", 17, yellow.position);
        Midlet.place(yellow, 31);
        Midlet.roll(4);
        assertEquals("yellow enters its lane after 32", 93, yellow.position);
    }

    @Test
    public void anOvershootBouncesBackFromTheGoal() {
        GameScreen game = Midlet.newGame(0, 2, 2, 0, 0);
        Walker piece = game.teams[0].pieces[0];
        Midlet.place(piece, 88);
        // From 88 a 4 goes 89, 90, 91 and bounces back to 90, so no goal is counted.
        Midlet.roll(4);
        assertEquals(90, piece.position);
        assertEquals(0, game.teams[0].goalCount);
        Walker[] own = game.teams[0].pieces;
        Midlet.place(own[1], 89);
        Midlet.place(own[2], 89);
        // From 90 a 3 goes 91, then back to 90 and 89, where its own pair stands.
        Midlet.roll(3);
        assertEquals("bouncing onto its own pair captures neither", 89, own[1].position);
        assertEquals(89, own[2].position);
        assertEquals(89, piece.position);
    }

    @Test
    public void aPairOfOneColourBlocksThePathAndMovesFirstWithASix() {
        GameScreen game = Midlet.newGame(0, 2, 2, 0, 0);
        Player blue = game.teams[0];
        Player yellow = game.teams[1];
        Midlet.place(yellow.pieces[0], 25);
        Midlet.place(yellow.pieces[1], 25);
        Midlet.place(blue.pieces[0], 22);
        // Blue's 5 from 22 would cross 25, where yellow holds a pair.
        blue.rollDice(5);
        assertTrue(game.isCellPairLinked(25));
        assertTrue("the pair on 25 stops blue", blue.pieces[0].blocked);
        // Blue now has its own pair on 30 and a third piece on 40.
        Midlet.place(blue.pieces[0], 30);
        Midlet.place(blue.pieces[1], 30);
        Midlet.place(blue.pieces[2], 40);
        blue.rollDice(6);
        assertFalse(blue.pieces[0].blocked);
        assertFalse(blue.pieces[1].blocked);
        assertTrue("with a 6 the pair opens first", blue.pieces[2].blocked);
    }

    @Test
    public void endingOnARivalSendsItHomeAndGivesTwenty() {
        GameScreen game = Midlet.newGame(0, 1, 2, 0, 0);
        Walker rival = game.teams[1].pieces[0];
        Midlet.place(rival, 24);
        // Blue is a person, so the capture leaves it in state 8 with a bonus of 20 to move.
        Player blue = Midlet.roll(4);
        assertTrue(rival.position < 16);
        assertEquals(24, blue.pieces[0].position);
        assertEquals(8, blue.state);
        assertEquals(20, blue.diceValue);
        // The left soft key closes the capture message; the next frame asks blue to choose a
        // piece, state 2.
        Midlet.press(13);
        Midlet.frame();
        assertEquals(2, blue.state);
    }

    @Test
    public void aSafeCellIsShared() {
        GameScreen game = Midlet.newGame(0, 2, 2, 0, 0);
        Walker rival = game.teams[1].pieces[0];
        // The rival waits on 27 and blue's 3 from 24 ends there too; both stay, so no capture
        // happens.
        Midlet.place(rival, 27);
        Midlet.place(game.teams[0].pieces[0], 24);
        Midlet.roll(3);
        assertEquals(27, rival.position);
        assertEquals(27, game.teams[0].pieces[0].position);
    }

    @Test
    public void leavingHomeOntoAFullStartCellCapturesTheRival() {
        GameScreen game = Midlet.newGame(0, 2, 2, 0, 0);
        Walker rival = game.teams[1].pieces[0];
        // With the rival beside blue's own piece on the start cell, a 5 still brings a piece out
        // and the rival goes home.
        Midlet.place(rival, 20);
        Player blue = Midlet.roll(5);
        assertTrue(rival.position < 16);
        assertEquals(2, countOn(blue, 20));
        assertEquals(8, blue.state);
    }

    @Test
    public void inTheThreeDViewTheBeamCarriesTheCapturedPieceHome() {
        // Mode 2 is the 3D view, in which the captured rival waits in state 9 while the pointer
        // beam holds it.
        GameScreen game = Midlet.newGame(2, 1, 2, 0, 0);
        Walker rival = game.teams[1].pieces[0];
        Midlet.place(rival, 24);
        Player blue = game.teams[0];
        blue.rollDice(4);
        Midlet.runUntil(() -> rival.state == 9);
        assertSame(rival, game.selectedPawn);
        assertEquals(2, game.pointer.status);
        Midlet.runUntil(() -> blue.state == 8);
        assertTrue(rival.position < 16);
        // Once blue reaches state 8 the rival's sprite stands on its home cell.
        assertEquals(game.cellX(rival.position, 0), rival.screenX);
        assertEquals(24, blue.pieces[0].position);
    }

    @Test
    public void reachingTheGoalGivesTenWithAnotherPiece() {
        GameScreen game = Midlet.newGame(0, 2, 2, 0, 0);
        Walker piece = game.teams[0].pieces[0];
        // From 88 a 3 reaches the goal exactly, and the piece moves to a goal position of 112 or
        // above.
        Midlet.place(piece, 88);
        Player blue = Midlet.roll(3);
        assertTrue(piece.position >= 112);
        assertEquals(1, blue.goalCount);
        // Two frames bring blue to state 8 with a bonus of 10.
        Midlet.frame();
        Midlet.frame();
        assertEquals(8, blue.state);
        assertEquals(10, blue.diceValue);
    }

    @Test
    public void theThirdSixSendsTheLastMovedPieceHomeAndEndsTheTurn() {
        GameScreen game = Midlet.newGame(0, 2, 2, 0, 0);
        Player blue = game.teams[0];
        Midlet.place(blue.pieces[0], 30);
        // Two sixes already thrown and piece 0 as the last moved make this 6 the third.
        blue.sixStreak = 2;
        blue.selectedPiece = 0;
        blue.rollDice(6);
        assertTrue(blue.pieces[0].position < 16);
        assertEquals(MESSAGE, game.turnState);
        // Closing the message with the left soft key ends blue's turn, state 6.
        Midlet.press(13);
        Midlet.frame();
        assertEquals(6, blue.state);
    }

    @Test
    public void theMachineCapturesRatherThanMoveAnotherPiece() {
        GameScreen game = Midlet.newGame(0, 2, 2, 0, 0);
        Player blue = game.teams[0];
        // Blue is the machine: a 3 from 20 lands on yellow on 23, and it chooses that over moving
        // the piece on 40.
        Midlet.place(game.teams[1].pieces[0], 23);
        Midlet.place(blue.pieces[1], 40);
        Midlet.roll(3);
        assertEquals(23, blue.pieces[0].position);
        assertEquals(40, blue.pieces[1].position);
    }

    @Test
    public void aBlockedPersonIsToldAndPasses() throws Exception {
        GameScreen game = Midlet.newGame(0, 1, 2, 0, 0);
        Player blue = game.teams[0];
        // With piece 0 home all four are at home, and a 3 cannot bring any out.
        blue.pieces[0].sendHome();
        blue.rollDice(3);
        Midlet.frame();
        assertEquals(MESSAGE, game.turnState);
        assertTrue(Midlet.text(game.menu.options).indexOf("bloqueadas") >= 0);
        // Key 5 closes the message; the turn then passes to the next team within frames.
        Midlet.press(12);
        Thread.sleep(150);
        Midlet.runUntil(() -> game.currentTeam == 1);
    }

    @Test
    public void aPersonPicksThePieceWithTheSoftKeyAndMovesItWithFive() {
        GameScreen game = Midlet.newGame(0, 1, 2, 0, 0);
        Player blue = game.teams[0];
        // Two pieces out, on 20 and 40, give the person a choice.
        Midlet.place(blue.pieces[1], 40);
        blue.selectedPiece = 0;
        blue.rollDice(3);
        Midlet.frame();
        assertEquals(2, blue.state);
        // The left soft key moves the choice to piece 1; key 5 confirms and the move runs to state
        // 6.
        Midlet.press(13);
        Midlet.frame();
        assertEquals(1, blue.selectedPiece);
        Midlet.press(12);
        Midlet.runUntil(() -> blue.state == 6);
        assertEquals(43, blue.pieces[1].position);
        assertEquals(20, blue.pieces[0].position);
    }

    @Test
    public void aMessageShowsItsTextAndClosesWithSelect() {
        GameScreen game = Midlet.newGame(0, 2, 2, 0, 0);
        // showMessage fills the menu's first option; fire closes it once it is visible.
        game.showMessage("Hola", 3);
        assertEquals("Hola", game.menu.options[0]);
        Midlet.runUntil(() -> game.menu.visible == 1);
        Midlet.press(4);
        Midlet.frame();
        assertEquals(PLAYING, game.turnState);
        assertNull(game.menu.options);
    }

    @Test
    public void theGameMenuChangesTheBoardViewAndPlacesThePieces() {
        GameScreen game = Midlet.newGame(2, 2, 2, 0, 0);
        Walker home = game.teams[0].pieces[1];
        int x = home.screenX, y = home.screenY;
        // Losing focus opens the game menu, and the keys that follow pick an entry in it.
        Engine.engine.hideNotify();
        assertEquals(MENU, game.turnState);
        Engine.engine.showNotify();
        // Down, right, key 2 and key 5 switch to view mode 0, whose board image is 264 wide, and
        // the home piece is redrawn on its cell.
        Midlet.press(1);
        Midlet.press(3);
        Midlet.press(8);
        Midlet.press(12);
        Midlet.frame();
        assertEquals(PLAYING, game.turnState);
        assertEquals(0, GameScreen.currentMode);
        assertEquals(264, game.camera.imageWidth);
        assertEquals(game.cellX(home.position, 0), home.screenX);
        // The right soft key opens the menu again; down, left, up and key 5 bring back mode 2, and
        // the home piece returns to its first screen position.
        Midlet.press(14);
        Midlet.press(1);
        Midlet.press(2);
        Midlet.press(0);
        Midlet.press(12);
        Midlet.frame();
        assertEquals(2, GameScreen.currentMode);
        assertEquals(540, game.camera.imageWidth);
        assertEquals(x, home.screenX);
        assertEquals(y, home.screenY);
    }

    @Test
    public void theCameraFollowsTheMovingPieceAndTheKeysScrollTheBoard() {
        GameScreen game = Midlet.newGame(0, 2, 2, 0, 0);
        Player blue = game.teams[0];
        Midlet.place(blue.pieces[0], 60);
        // Zeroing the camera makes following the piece from 60 show as a larger cameraX.
        game.cameraX = 0;
        game.cameraY = 0;
        blue.rollDice(3);
        Midlet.runUntil(() -> blue.state == 3);
        Midlet.frame();
        Midlet.frame();
        assertTrue(game.cameraX > 0);
        // Pressed without release, so right stays held across the frames that follow.
        Engine.engine.keyPressed(Engine.engine.keyCodes[3]);
        int before = game.cameraX;
        Midlet.frame();
        // At least 10 - 10/4 = 8 pixels in one frame of holding right.
        assertTrue(game.cameraX >= before + 10 - 10 / 4);
        for (int i = 0; i < 40; i++) {
            Midlet.frame();
        }
        Engine.engine.keyReleased(Engine.engine.keyCodes[3]);
        Background camera = game.camera;
        // After 40 held frames drawX equals centerX - (imageWidth - centerX - 1), checked against
        // the background's own fields.
        assertEquals(camera.centerX - (camera.imageWidth - camera.centerX - 1), camera.drawX);
    }

    @Test
    public void theFourthPieceInShowsTheWinnersFlag() {
        // Only yellow and green play, so teams[0] is yellow; its last piece is on 91 and the
        // others on 117 to 119, with three in the goal count.
        GameScreen game = Midlet.newGame(0, 0, 2, 2, 0);
        Player yellow = game.teams[0];
        yellow.goalCount = 3;
        for (int i = 1; i < 4; i++) {
            Midlet.place(yellow.pieces[i], 116 + i);
        }
        Midlet.place(yellow.pieces[0], 91);
        yellow.rollDice(6);
        // No yellow piece is at home, so the 6 counts 7.
        assertEquals(7, yellow.diceValue);
        Midlet.runUntil(() -> game.turnState == FLAGS);
        int[] rgb = new int[1];
        // Frame 2 of the flag sheet is tinted with yellow's colour, index 1 of playerColors.
        game.flagSheet.frames[2].image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(Player.playerColors[1], rgb[0] & 0xFFFFFF);
        for (int i = 0; i < 60; i++) {
            Midlet.frame();
        }
        // The flags stay up for 60 frames; the right soft key then leaves to the main menu with
        // mode 1, so its onEnter unloads the game.
        assertEquals(FLAGS, game.turnState);
        Midlet.press(14);
        assertSame(App.worker, Engine.engine.scene);
        assertEquals(1, App.worker.mode);
    }

    @Test
    public void theMusicPlaysStopsInTheGameMenuAndPlaysOnContinue() throws Exception {
        // menuMusic is private in App, so reflection reads the current player.
        java.lang.reflect.Field field = App.class.getDeclaredField("menuMusic");
        field.setAccessible(true);
        App.musicVolume = 2;
        GameScreen game = Midlet.newGame(0, 2, 2, 0, 0);
        javax.microedition.media.Player music = (javax.microedition.media.Player) field.get(null);
        assertEquals(javax.microedition.media.Player.STARTED, music.getState());
        // Opening the game menu stops the music and clears the player.
        Midlet.press(14);
        assertNull(field.get(null));
        // Down twice to the music line, then right raises the volume from 2 to 3.
        Midlet.press(1);
        Midlet.press(1);
        Midlet.press(11);
        assertEquals(3, App.musicVolume);
        assertTrue(game.menu.options[3].endsWith(game.labels[8] + " >"));
        // Up twice and key 5 continue the game, which plays the music again.
        Midlet.press(0);
        Midlet.press(0);
        Midlet.press(12);
        Midlet.frame();
        music = (javax.microedition.media.Player) field.get(null);
        assertEquals(javax.microedition.media.Player.STARTED, music.getState());
        // Volume 0 makes playMenuMusic leave no player.
        App.musicVolume = 0;
        App.playMenuMusic(App.musicVolume);
        assertNull(field.get(null));
    }

    /**
     * Counts a player's four pieces standing on cell.
     */
    private static int countOn(Player player, int cell) {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (player.pieces[i].position == cell) {
                count++;
            }
        }
        return count;
    }
}
