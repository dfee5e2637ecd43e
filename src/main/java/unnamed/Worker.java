/*
 * Main menu scene: refresh rebuilds the whole text from App's shared settings and hands it to the
 * view, and paint draws a grey bar behind the selected line before the text. onKey moves the
 * selection with wrap-around, changes a colour's player, its piece set or the music volume, or
 * starts the game once at least two colours are enabled. onEnter unloads the previous game when
 * mode says one was left.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;

// The main menu: who plays each colour and with which pieces, the music
// volume, and the line that starts the game.
public final class Worker extends Scene {
    // 1: a game was just left
    public int mode;
    public TextView view;
    // 0-3 the colours, 4 the music, 5 start
    public int selectedLine;
    // The colours start on this line of the view
    private static final int FIRST_LINE = 2;
    /**
     * Lines of /gmenu.txt; index 4 is the music label and 5 to 8 the four volume values.
     */
    private String[] labels;
    /**
     * Set by a refused start and cleared by the next key, so the warning lasts until one more key
     * press.
     */
    private boolean refused;

    public Worker() {
        view = new TextView(0, 0, Engine.engine.getWidth(), Engine.engine.getHeight());
        view.font = new BitmapFont("/game.fnt");
        view.padding = 4;
        view.setStyle(0, 0, 0, 0, -1);
        labels = App.wrapText("/gmenu.txt", null, 0, null);
        refresh();
    }

    private void refresh() {
        String[] teamNames = {"Azul", "Amarillo", "Verde", "Rojo"};
        String[] players = {"Nadie", "Humano", "Máquina"};
        StringBuffer text = new StringBuffer("Parchís\n\n");
        // Piece sets are stored 0-3 and shown 1-4.
        for (int i = 0; i < 4; i++) {
            text.append(teamNames[i]).append(": ").append(players[App.playerTypes[i]]).append(", fichas ").append(App.pieceSets[i] + 1).append('\n');
        }
        text.append(labels[4]).append("  < ").append(labels[5 + App.musicVolume]).append(" >\nEmpezar la partida\n");
        if (refused) {
            text.append("\nHacen falta dos jugadores");
        }
        view.setText(text.toString(), false);
    }

    public void onEnter() {
        if (mode == 1) {
            App.game.unload();
            mode = 0;
        }
        refresh();
    }

    public void start() {
    }

    public boolean update() {
        return true;
    }

    public void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, view.width, view.height);
        g.setColor(0x797979);
        g.fillRect(0, view.top + (FIRST_LINE + selectedLine) * view.font.lineHeight, view.width, view.font.lineHeight);
        view.paint(g);
    }

    public void onKey(int key) {
        int[] codes = Engine.engine.keyCodes;
        refused = false;
        if (key == codes[8] || key == codes[0]) {
            if (--selectedLine < 0) {
                selectedLine = 5;
            }
        } else if (key == codes[9] || key == codes[1]) {
            if (++selectedLine > 5) {
                selectedLine = 0;
            }
        } else if (key == codes[10] || key == codes[2]) {
            change(-1);
        } else if (key == codes[11] || key == codes[3]) {
            change(1);
        } else if (key == codes[12] || key == codes[4]) {
            if (selectedLine < 4) {
                // Fire or key 5 on a colour line cycles its piece set 0, 1, 2, 3, 0; on the music
                // line it does nothing.
                App.pieceSets[selectedLine] = (byte) ((App.pieceSets[selectedLine] + 1) % 4);
            } else if (selectedLine == 5) {
                refused = App.countEnabled() < 2;
                if (!refused) {
                    App.applySettings();
                    App.enterGame();
                    // Skips refresh once the game has been entered.
                    return;
                }
            }
        }
        refresh();
    }

    // Changes the selected line's value: a colour's player, or the volume
    private void change(int step) {
        if (selectedLine < 4) {
            // Adding 3 keeps the sum non-negative: player 0 with step -1 gives (0+3-1)%3 = 2. The
            // volume wraps the same way over 4.
            App.playerTypes[selectedLine] = (byte) ((App.playerTypes[selectedLine] + 3 + step) % 3);
        } else if (selectedLine == 4) {
            App.musicVolume = (App.musicVolume + 4 + step) % 4;
        }
    }
}
