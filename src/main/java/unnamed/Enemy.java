package unnamed;

/**
 * One enemy of the play field.
 *
 * <p>state 0 walks, 1 spins after being trapped and 2 is dying; until is the time, in
 * PuzzleCanvas.elapsed, at which the spin or the 750 ms death ends. dead is set once it has.
 */
public final class Enemy {

    public int x;

    public int y;

    // 0 up-left, 1 up-right, 2 down-right, 3 down-left.
    public int direction;

    public int state;

    public long until;

    /**
     * In state 2 this stays false until the 750 ms are over, so state alone doesn't show that the
     * death has ended.
     */
    public boolean dead;

    public Enemy(int x, int y, int direction, int state) {
        this.x = x;
        this.y = y;
        this.direction = direction;
        this.state = state;
    }
}
