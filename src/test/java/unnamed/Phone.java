package unnamed;

import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game's MIDlet headless in MicroEmulator, one at a time in this JVM, and
 * plays it as a user does, through the canvas's key events with the phone's key codes.
 */
final class Phone {

    /**
     * The phone key codes that KeyQueue maps to game codes 0..6.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int SELECT = -5;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIVE = '5';

    interface Condition {
        boolean holds();
    }

    static MIDlet midlet;
    static PuzzleCanvas canvas;

    private Phone() {
    }

    /** The running game, started if no game of ours is running. */
    static PuzzleCanvas start() {
        // Restarts when none has run yet or another MIDlet is current, e.g. after exit.
        if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
            restart();
        }
        return canvas;
    }

    /** Starts a fresh MIDlet; it shows its logo for 3 s. */
    static PuzzleCanvas restart() {
        // Cleared first so the loop waits for the new canvas and never returns the old one.
        canvas = null;
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--usesystemclassloader", "com.sseeds.davinci.GameMIDlet"});
        // Up to 500 polls 10 ms apart, about 5 s; the result is null if none appears.
        for (int i = 0; i < 500 && canvas == null; i++) {
            midlet = MIDletBridge.getCurrentMIDlet();
            // Until the bridge reports a new MIDlet, the old one's display would be read.
            Object shown = midlet == before ? null : Display.getDisplay(midlet).getCurrent();
            canvas = shown instanceof PuzzleCanvas ? (PuzzleCanvas) shown : null;
            sleep(10);
        }
        return canvas;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitUntil(String what, Condition condition) {
        // Fails after 10 s, polling every 5 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + canvas.state + ")");
            }
            sleep(5);
        }
    }

    static void waitState(final int state) {
        waitUntil("state " + state, () -> canvas.state == state);
    }

    /** A press and a release, then two frames for the game loop to take them. */
    static void key(int keyCode) {
        canvas.keyPressed(keyCode);
        sleep(20);
        canvas.keyReleased(keyCode);
        sleep(100);
    }

    /** From wherever the game is, back to the main menu by its own keys. */
    static void toMenu() {
        start();
        while (canvas.state != 2) {
            int state = canvas.state;
            if (state == 1) {
                key(SELECT);
            } else if (state == 7 || state == 10 || state == 16) {
                key(LEFT_SOFT);
            } else if (state != 0 && state != 20) {
                key(RIGHT_SOFT);
            }
            // Waits for the state to change, so each key acts on a fresh screen.
            waitUntil("a state after " + state, () -> canvas.state != state);
        }
    }

    /** Opens main menu entry index (0 the browser ... 4 exit) with the select key. */
    static void openEntry(final int index) {
        toMenu();
        while (canvas.menuIndex != index) {
            final int before = canvas.menuIndex;
            key(DOWN);
            // One step at a time, so a quick repeat can't skip past the entry.
            waitUntil("the menu to move", () -> canvas.menuIndex != before);
        }
        key(SELECT);
    }

    /** A new game, through its confirm page, with the level's enemies taken away. */
    static PuzzleCanvas newGame() {
        openEntry(1);
        waitState(14);
        key(SELECT);
        waitState(6);
        // With no enemies, a cut runs unbroken unless a test places one.
        canvas.enemyCount = 0;
        canvas.enemies = new Enemy[0];
        return canvas;
    }

    /** Makes one walking enemy the level's only one. */
    static Enemy pinEnemy(int x, int y, int direction) {
        Enemy enemy = new Enemy(x, y, direction, 0);
        canvas.enemies = new Enemy[] {enemy};
        canvas.enemyCount = 1;
        return enemy;
    }

    /** Puts the idle player at a point of the border. */
    static void placePlayer(int x, int y) {
        canvas.playerX = x;
        canvas.playerY = y;
    }

    /** Lowers the shield if it is up and starts a cut with the arrow key. */
    static void startCut(int arrow) {
        if (canvas.shielded) {
            key(FIVE);
        }
        key(arrow);
        waitUntil("the cut to start", () -> !canvas.onPath);
    }

    /** A cut with one arrow key from the border straight across, until its claim is made. */
    static void cut(int arrow) {
        startCut(arrow);
        waitUntil("the claim", () -> canvas.onPath && canvas.trailLength == 0);
    }

    /** An enemy walking into the trail of a cut started up from the bottom border. */
    static void enemyCrossesTrail() {
        startCut(UP);
        waitUntil("the player to go up", () -> canvas.playerY <= 100);
        // The enemy is 10 right of the trail and 5 below the player, walking up-left into it.
        pinEnemy(canvas.playerX + 10, canvas.playerY + 5, 0);
        waitUntil("the death", () -> canvas.moveState != 0);
    }

    /** Paints the current screen into an off-screen 128x128 image and returns its pixels. */
    static int[] paint() {
        Image image = Image.createImage(128, 128);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        return rgb;
    }

    static int pixel(int[] rgb, int x, int y) {
        // The mask drops alpha, leaving a 0xRRGGBB value to compare.
        return rgb[y * 128 + x] & 0xFFFFFF;
    }
}
