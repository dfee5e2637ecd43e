package unnamed;

// Text cursor of a TextView: the symbol waiting to be appended to the line.
public final class Cursor {
    public char symbol;

    /**
     * Clears the waiting symbol; 0 means nothing is waiting.
     */
    public void update() {
        symbol = 0;
    }
}
