/*
 * Runs a territory-claiming game and its menus on a full-screen canvas, driven by gameLoop, which
 * stamps elapsed once per frame, calls updateState to run the handler for the current state, then
 * repaints so paint draws that state through GameRenderer. Key presses and releases are only
 * queued in a KeyQueue, and each state's handler drains that queue. In play, the player moves
 * along the border of the unclaimed polygon in polyX/polyY and, when unshielded, cuts into it,
 * recording turn points in trailX/trailY; reaching the border again makes closeShape split the
 * polygon along the trail, keep the larger part, rebuild the fill rectangles and score the claimed
 * percentage. Enemies bounce diagonally inside the polygon and cost a life when their box crosses
 * the trail or the player runs into it, and a level ends at 70 percent claimed. The gameplay steps
 * share the player, trail and polygon fields, and closeShape must see the full trail, so
 * commitTrail clears it only after all its checks.
 */
package unnamed;

import com.sseeds.davinci.GameMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PuzzleCanvas extends Canvas {

    // Timing / control
    private boolean running;
    /**
     * Milliseconds on the clock every timer in this class compares against, recomputed once at the
     * start of each frame by gameLoop, so all handlers in one frame see the same value.
     */
    public long elapsed;
    /**
     * Private and never assigned, so it stays 0 and elapsed equals System.currentTimeMillis();
     * that is why the constructor's wall-clock splash deadline can be compared against elapsed.
     */
    private long startTime;

    // Current state, e.g. splash screen, in-game, game over...
    public int state;

    // Sort of a message queue. Keys the player presses are put into "input."
    private KeyQueue input;

    // Contains functions to draw each screen.
    private GameRenderer renderer;

    /**
     * Its running flag is cleared together with this class's own when the player quits from the
     * menu.
     */
    private GameMIDlet midlet;

    /**
     * Seeded with the time at construction; randomInt draws from it for enemy placement, item
     * position and item type.
     */
    public Random random;

    /**
     * Both command fields are set to -1 or a small code whenever the screen changes; this class
     * only writes them.
     */
    public int leftCommand;

    public int rightCommand;

    /**
     * -1 on most screens, 9 on text pages, 10 on the page list and 11 on help and info; this class
     * only writes it.
     */
    public int menuId;

    /**
     * Loaded from /EN.dat. Indices used here: 1, 2, 77, 78 and 67 for the main menu, 3 for the
     * page counter label, 34 to 63 for the text pages, and 79 and 80 for the help and info pages.
     */
    public String strings[];

    /**
     * Five entries built by loadMenuItems; the index chosen in state 2 picks the action in
     * handleMenuInput, with index 4 quitting.
     */
    public String menuItems[];

    /**
     * The label from strings[3] followed by the page number and count, such as 3/30, rebuilt
     * whenever the page index changes in states 3 and 4.
     */
    public String statusText;

    /**
     * 0 normal movement, 1 pause after a death, 2 the marker floats upward, 3 the marker slides
     * back to the start of the lost trail; see moveMarker.
     */
    public int moveState;

    /**
     * Set to the time of death by loseLife, then reused by moveMarker as the deadline for the
     * upward float.
     */
    public long timer;

    /**
     * elapsed when startLevel ran; updateGameplay turns the difference into levelTime for the time
     * bonus.
     */
    public long levelStart;

    public long levelTime;

    public int startScore;

    /**
     * Also the number of enemies created for the level, since startLevel passes it to
     * createEnemies.
     */
    public int level;

    /**
     * Reset to 0 each level and only set by a fast finish, so a slow level adds nothing.
     */
    public int bonus;

    // Edge of the unclaimed polygon last hit by hitsEdge().
    private int hitIndex;

    /**
     * Vertex after hitIndex, wrapping to 0, so hitIndex to hitNext is the struck edge moveEnemy
     * reflects from.
     */
    private int hitNext;

    // Player coordinates.
    // Starts at 64,119.
    public int playerX;

    /**
     * Player position in screen pixels; it moves one pixel per step, up to five steps per frame.
     */
    public int playerY;

    // X and Y coordinates of the player's trail as he draws a new line.
    public int trailX[];
    /**
     * Holds 50 points; handleKey stops adding turns at 49 so commitTrail can still append the end
     * point. The stored points are the departure point from the border and each turn; the live
     * segment runs from the last stored point to the player.
     */
    public int trailY[];

    // Number of points in the trail.
    public int trailLength;

    // true when on a border.
    public boolean onPath;

    /**
     * Starts at 3, decremented by loseLife and incremented by a type 0 bonus item; reaching 0
     * makes the death animation end the game.
     */
    public int lives;

    // Last direction of travel (0 left, 1 up, 2 right, 3 down).
    public int lastDir;

    // Per-step movement of the player.
    private int stepX;

    /**
     * Unit step, -1, 0 or 1 on one axis and 0 on the other, set by direction keys in handleKey.
     */
    private int stepY;

    // true while the player is moving.
    public boolean moving;

    // Toggled with the fire key; while true the player can't cut into the field.
    // Starts as true each level.
    public boolean shielded;

    // Currently unclaimed territory vertex coords.
    // Starts as a square consisting of (9, 20), (119, 20), (119, 119), (9, 119).
    public int polyX[];
    /**
     * Capacity 300. Vertices in order; consecutive vertices, and the last with the first, form the
     * edges. closeShape overwrites these with the kept piece.
     */
    public int polyY[];

    // Actual number of points in *polyX and *polyY (e.g. 4).
    public int polyCount;

    // Rectangles along the edges of the claimed territory (x, y, width, height).
    public int fillX[];
    /**
     * Parallel to fillX, with fillW and fillH, each of capacity 300; entry k is one rectangle, and
     * only the first fillCount entries are valid.
     */
    public int fillY[];

    public int fillW[];
    public int fillH[];

    /**
     * Restarted at 0 by every markFilledEdges call, so after closeShape it counts the rectangles
     * of the remaining polygon only.
     */
    public int fillCount = 0;

    // Area of claimed territory.
    public int claimedArea;

    // Original total area.
    public int totalArea;

    /**
     * Whole percent of the field added by the last closed shape; closeShape first sets it to the
     * smaller piece's area, then overwrites it with the percentage difference.
     */
    public int percentGain;

    /**
     * Where the "+N%" popup is drawn; popupY drops by one each frame while it shows.
     */
    public int popupX;

    public int popupY;

    public String popupText;

    /**
     * Deadline, 2 s after a gain, after which updatePopup hides the message; updateGameplay sets
     * it to now when a level ends.
     */
    private long popupUntil;

    /**
     * Equals the level number; set by createEnemies.
     */
    public int enemyCount;

    /**
     * Enemy state 0 walks, 1 spins after being trapped, 2 waits before dead is set; see moveEnemy.
     */
    public Enemy enemies[];

    // Bonus item: appears inside the field; claiming it gives a life or traps an enemy.

    private long itemUntil;

    /**
     * Next time updateItem tries to place an item: 20 s after level start or a failed try, 30 s
     * after a placed one.
     */
    private long nextItemTime;

    /**
     * Item position, strictly inside the polygon when placed.
     */
    public int itemX;

    public int itemY;

    /**
     * 0 gives a life, 1 traps an enemy; drawn by randomInt(2).
     */
    public int itemType;

    /**
     * Cleared when claimed by checkItem or after 10 s by updateItem.
     */
    public boolean itemActive;

    /**
     * Splash deadline first, then the cover's 500 ms blink timer and the main menu's 50 ms
     * animation timer.
     */
    private long splashUntil;

    /**
     * Selected entry: the main menu entry in state 2, the page index 0 to 29 in states 3 to 5.
     */
    public int menuIndex;

    /**
     * 5 on the main menu, imageNames.length on the page list.
     */
    public int menuSize;

    // Animation counter for the menu and the death animation.
    public int animCounter;

    /**
     * Set by the down keys (6, 56), which also raise scrollPos; updateMenu keeps scrolling the
     * same way each frame until a key release clears both flags.
     */
    private boolean scrollUp;

    /**
     * Set by the up keys (5, 50), which lower scrollPos toward 0.
     */
    private boolean scrollDown;

    /**
     * Refreshed by updateMenu every time it scrolls, so a held direction scrolls every frame until
     * the release.
     */
    private long scrollUntil;

    /**
     * Thirty entries, one per page of the page list; null means the page has no picture, so the
     * select key on its text page does nothing and leftCommand is -1. The list's menuSize is taken
     * from this array's length.
     */
    public final String imageNames[] = {
        "suaniere.png", null, null, null,
        "sion.png", null, null, null,
        null, "vitu.png", null, "image1.png",
        "virgin.png", null, "image1.png", null,
        null, null, null, "virgin.png",
        null, null, "constantino.png", null,
        null, null, "templa.png", null,
        null, null
    };
    /**
     * Same indexing as imageNames, one title per page that has a picture.
     */
    public final String imageTitles[] = {
        "JACQUES SAUNIERE", null, null, null,
        "SEAL OF THE PRIORY OF SION", null, null, null,
        null, "VITRUVIAN MAN", null, "THE LAST SUPPER",
        "THE VIRGIN OF THE ROCKS", null, "THE LAST SUPPER", null,
        null, null, null, "THE VIRGIN OF THE ROCKS",
        null, null, "EFFIGY OF CONSTANTINE", null,
        null, null, "TEMPLARS CROSS", null,
        null, null
    };
    /**
     * Lines laid out by the renderer's text font at width 118 for the page being shown.
     */
    public short textLines[][];

    /**
     * Upper bound for scrollPos from the font's scrollLimit: 95 for help and info, 77 for the text
     * pages.
     */
    public int maxScroll;

    // Scroll offset of the current text page, up to maxScroll.
    public int scrollPos;

    /**
     * Raised by 500 plus 111 per percent for each shape, 5000 per trapped enemy and the level time
     * bonus; reset only by startNewGame.
     */
    public int score;

    /**
     * Allocates the fixed-size buffers, loads the splash assets and the string table, and starts
     * in state 0 with a 3 s splash; every handler relies on the renderer, queue and arrays made
     * here.
     */
    public PuzzleCanvas(GameMIDlet midlet) {
        leftCommand = -1;
        rightCommand = -1;

        menuId = -1;

        hitIndex = 0;
        hitNext = 0;

        animCounter = 0;
        scrollUp = scrollDown = false;
        maxScroll = 0;
        menuIndex = 0;

        this.setFullScreenMode(true);
        this.midlet = midlet;
        renderer = new GameRenderer(this);
        input = new KeyQueue();
        random = new Random(System.currentTimeMillis());

        // Trail and polygon buffers are allocated once and reused every level; closeShape works in
        // its own temporary arrays.
        trailX = new int[50];
        trailY = new int[50];
        polyX = new int[300];
        polyY = new int[300];

        fillX = new int[300];
        fillY = new int[300];
        fillW = new int[300];
        fillH = new int[300];

        // Asset 11 is unloaded again by updateSplash when the splash ends; asset 10 is never
        // unloaded in this class.
        renderer.loadAsset(11);
        renderer.loadAsset(10);
        strings = ResourceText.loadStrings("/EN.dat");
        // Replaces the placeholder token in the info text shown in state 12.
        strings[80] = ResourceText.replace(strings[80], "$SRL$", "LQNS42001");

        // Compared against elapsed in updateSplash, which works because elapsed equals the wall
        // clock.
        splashUntil = System.currentTimeMillis() + 3000L;

        state = 0;
    }

    /**
     * Resets the field to the start square with the player at the bottom-middle of the square,
     * shielded. The level number is also the enemy count. The first bonus item is due 20 s in.
     */
    private void startLevel(int i) {
        playerX = 64;
        playerY = 119;
        onPath = true;
        shielded = true;
        moving = false;
        trailLength = 0;
        polyCount = 0;

        // Vertices must be set before the area is taken; polyCount is 0 until initSquare sets it.
        initSquare();
        // For the start square this is 110 × 99 = 10890; it stays the denominator of every
        // percentage in the level.
        totalArea = polygonArea(polyX, polyY, polyCount);

        claimedArea = 0;
        fillCount = 0;
        nextItemTime = elapsed + 20000L;
        bonus = 0;
        levelStart = elapsed;
        startScore = score;
        // Replaces the enemies array, so last level's enemies and their trapped states are
        // dropped.
        createEnemies(i);
        renderer.renderLosaTile();
        renderer.redrawBar = true;
        renderer.redrawHud = true;
    }

    /**
     * Places number enemies at random inside the start square with at least 12 pixels to each
     * side, x 21 to 106 and y 32 to 106, walking (state 0) in a random diagonal direction.
     */
    private void createEnemies(int number) {
        enemyCount = number;
        enemies = new Enemy[enemyCount];
        for (int i = 0; i < enemyCount; i++) {
            int xcoord = 21 + randomInt(86);
            int ycoord = 32 + randomInt(75);
            int direction = randomInt(4);
            enemies[i] = new Enemy(xcoord, ycoord, direction, 0);
        }
    }

    /**
     * A square 110 wide and 99 high, vertices in screen-clockwise order: top-left, top-right,
     * bottom-right, bottom-left.
     */
    private void initSquare() {
        polyX[0] = 9;
        polyY[0] = 20;
        polyX[1] = 119;
        polyY[1] = 20;
        polyX[2] = 119;
        polyY[2] = 119;
        polyX[3] = 9;
        polyY[3] = 119;
        polyCount = 4;
    }

    /**
     * Returns 0 to num-1: the remainder of nextInt by num lies strictly between -num and num, so
     * its absolute value does too, even for Integer.MIN_VALUE. num 0 throws ArithmeticException.
     */
    private int randomInt(int num) {
        return Math.abs(random.nextInt() % num);
    }

    /**
     * An interrupt only shortens the wait; the frame continues.
     */
    private static void sleep(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // do nothing
        }
    }

    /**
     * Treats the points as an open chain: only segments from point i to i+1 are tested, with no
     * closing segment, so fewer than two points never touch. moveMarker passes the trail, so the
     * live segment to the player is left out.
     */
    private boolean touchesPolygon(int dotX, int dotY, int polygonX[], int polygonY[], int polygonCount) {
        for (int i = 0; i < polygonCount - 1; i++) {
            if (onSegment(dotX, dotY, polygonX[i], polygonY[i], polygonX[i + 1], polygonY[i + 1])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bounding-box test: true when the dot lies in the inclusive rectangle spanned by the
     * endpoints, the four ifs covering the four orderings of the endpoints. That equals lying on
     * the segment only for horizontal and vertical segments. Example: (64,119) against
     * (9,119)-(119,119) is true since 9 ≤ 64 ≤ 119 and y matches.
     */
    private static boolean onSegment(int dotX, int dotY, int lineBeginX, int lineBeginY, int lineEndX, int lineEndY) {
        boolean touches = false;
        if (lineBeginX <= lineEndX && lineBeginY <= lineEndY && dotX >= lineBeginX && dotX <= lineEndX && dotY >= lineBeginY && dotY <= lineEndY) {
            touches = true;
        }
        if (lineBeginX <= lineEndX && lineBeginY > lineEndY && dotX >= lineBeginX && dotX <= lineEndX && dotY >= lineEndY && dotY <= lineBeginY) {
            touches = true;
        }
        if (lineBeginX > lineEndX && lineBeginY <= lineEndY && dotX >= lineEndX && dotX <= lineBeginX && dotY >= lineBeginY && dotY <= lineEndY) {
            touches = true;
        }
        if (lineBeginX > lineEndX && lineBeginY > lineEndY && dotX >= lineEndX && dotX <= lineBeginX && dotY >= lineEndY && dotY <= lineBeginY) {
            touches = true;
        }
        return touches;
    }
    
    /**
     * Wraps count-1 to 0; index must be in 0..count-1.
     */
    private static int nextIndex(int index, int count) {
        index++;
        if (index == count) {
            index = 0;
        }
        return index;
    }
    
    /**
     * Wraps 0 to count-1.
     */
    private static int prevIndex(int index, int count) {
        index--;
        if (index < 0) {
            index = count - 1;
        }
        return index;
    }

    /**
     * Tests every edge, including the closing one from the last vertex to vertex 0, and stops at
     * the first match, so at a shared vertex the edge with the lower index wins. Stores that edge
     * in hitIndex and hitNext for moveEnemy, which reads them right after a true result.
     */
    private boolean hitsEdge(int dotX, int dotY) {
        for (int i = 0; i < polyCount; i++) {
            int j = nextIndex(i, polyCount);
            if (onSegment(dotX, dotY, polyX[i], polyY[i], polyX[j], polyY[j])) {
                hitIndex = i;
                hitNext = j;
                return true;
            }
        }
        return false;
    }

    // Point-in-polygon test: 'v' on a vertex, 'i' inside, 'o' outside, 'e' when the crossing counts disagree.
    private static char classifyPoint(int pointX, int pointY, int polyX[], int polyY[], int polyVertices) {
        int j = 0;
        int lessCount = 0;
        int moreCount = 0;
        for (int i = 0; i < polyVertices; i++) {
            // j is always i+1 wrapped, so edge i runs to j and the last edge closes the polygon.
            if (++j == polyVertices) {
                j = 0;
            }
            if (polyX[i] == pointX && polyY[i] == pointY) {
                return 'v';
            }
            // Each flag is true when the edge straddles pointY, with a different rule for an
            // endpoint exactly at pointY. A horizontal edge makes both false, so the division
            // below never sees equal y values.
            boolean lessThan = polyY[i] > pointY != polyY[j] > pointY;
            boolean moreThan = polyY[i] < pointY != polyY[j] < pointY;
            if (lessThan || moreThan) {
                // Example: for the edge (119,20)-(119,119) and the point (64,50), slope is 0 and
                // crossX is 119<<8 = 30464. That is greater than 64<<8 = 16384, so the crossing
                // counts on the right.
                int slope = (polyX[i] - polyX[j] << 8) / (polyY[i] - polyY[j]);
                // X where the edge crosses the line y = pointY, in fixed point with 8 fraction
                // bits; lessCount counts crossings right of the point and moreCount those left of
                // it.
                int crossX = slope * pointY - slope * polyY[i] + (polyX[i] << 8);
                if (lessThan && crossX > pointX << 8) {
                    lessCount++;
                }
                if (moreThan && crossX < pointX << 8) {
                    moreCount++;
                }
            }
        }
        // Unequal parities on the two sides give 'e'. Callers that compare against 'i' treat 'e'
        // the same as outside.
        if (lessCount % 2 != moreCount % 2) {
            return 'e';
        }
        // Example: (64,50) in the start square gets one crossing on the right edge at 119 and one
        // on the left edge at 9, so both counts are 1, the parities agree and the odd right count
        // gives 'i'.
        if (lessCount % 2 != 1) {
            return 'o';
        } else {
            return 'i';
        }
    }

    /**
     * Checks whether the edges (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) share an endpoint, then returns
     * true only if the point is (x1,y1) with that vertex shared, or the point is (x3,y3) with
     * (x2,y2) shared. closeShape uses it so a trail end sitting exactly on the corner shared with
     * the player's edge doesn't stop the walk at its first edge.
     */
    private static boolean isOnSharedEdge(int pointX, int pointY, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        boolean touches = false;
        boolean firstPt = false;
        boolean secondPt = false;
        if (x1 == x3 && y1 == y3) {
            touches = true;
            firstPt = true;
        }
        if (x1 == x4 && y1 == y4) {
            touches = true;
            firstPt = true;
        }
        if (x2 == x3 && y2 == y3) {
            touches = true;
            secondPt = true;
        }
        if (x2 == x4 && y2 == y4) {
            touches = true;
            secondPt = true;
        }
        if (touches) {
            touches = false;
            if (firstPt && pointX == x1 && pointY == y1) {
                touches = true;
            }
            if (secondPt && pointX == x3 && pointY == y3) {
                touches = true;
            }
        }
        return touches;
    }
    

    /**
     * Shoelace sum of x times (next y minus previous y), which is twice the signed area; abs makes
     * vertex order irrelevant and the shift halves it, truncating. Example: the start square sums
     * to 21780, giving 10890. Zero points give 0.
     */
    private int polygonArea(int pointX[], int pointY[], int numPoints) {
        int total = 0;
        for (int i = 0; i < numPoints; i++) {
            int n = nextIndex(i, numPoints);
            int p = prevIndex(i, numPoints);
            total += pointX[i] * (pointY[n] - pointY[p]);
        }
        return Math.abs(total) >> 1;
    }

    /**
     * otherX is compared against thatX. Callers pass the edge's other x, so equal means a
     * vertical edge: 2 when this point is to its right, else 0. Otherwise 3 when the point is
     * below the edge, else 1. The codes match lastDir (0 left, 1 up, 2 right, 3 down).
     */
    private static int direction(int thisX, int thisY, int thatX, int thatY, int otherX) {
        if (otherX == thatX) {
            if (thisX > thatX) {
                return 2;
            }
            return 0;
        }
        if (thisY > thatY) {
            return 3;
        }
        return 1;
    }

    /**
     * Order matters: handleMenuInput maps index 0 to the page list confirm page (state 13), 1 to
     * the new game confirm page (state 14), 2 to help, 3 to info and 4 to quitting.
     */
    private void loadMenuItems() {
        menuItems = new String[] {
            strings[1],
            strings[2],
            strings[77],
            strings[78],
            strings[67]
        };
        menuSize = menuItems.length;
    }

    /**
     * Tests an axis-aligned segment against the box at (areaX,areaY) of size areaW by areaH;
     * diagonal segments give false. A vertical segment needs areaX < x ≤ areaX+areaW and a y span
     * with an end in the box's range or passing its top; horizontal is the same with axes swapped.
     * Example: box (44,44,12,12) and x=52 from y 30 to 70: 52−44 = 8 ≤ 12, neither end is in
     * 44..56, but 30 ≤ 44 ≤ 70, so true.
     */
    private static boolean crossesSegment(int areaX, int areaY, int areaW, int areaH, int segX1, int segY1, int segX2, int segY2) {
        if (segX1 == segX2) {
            if (segY1 > segY2) {
                int tmp = segY1;
                segY1 = segY2;
                segY2 = tmp;
            }
            if (segX1 < areaX) {
                return false;
            }
            if (segX1 > areaX && segX1 - areaX <= areaW) {
                if (segY1 - areaY >= 0 && segY1 - areaY <= areaH) {
                    return true;
                }
                if (segY2 - areaY >= 0 && segY2 - areaY <= areaH) {
                    return true;
                }
                if (segY1 <= areaY && segY2 >= areaY) {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            if (segY1 == segY2) {
                if (segX1 > segX2) {
                    int tmp = segX1;
                    segX1 = segX2;
                    segX2 = tmp;
                }
                if (segY1 < areaY) {
                    return false;
                }
                if (segY1 > areaY && segY1 - areaY <= areaH) {
                    if (segX1 - areaX >= 0 && segX1 - areaX <= areaW) {
                        return true;
                    }
                    if (segX2 - areaX >= 0 && segX2 - areaX <= areaW) {
                        return true;
                    }
                    if (segX1 <= areaX && segX2 >= areaX) {
                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    // 1 for a vertical segment, 0 for a horizontal one, 2 otherwise.
    private static int sideOf(int x1, int y1, int x2, int y2) {
        if (x1 == x2) {
            return 1;
        }
        if (y1 == y2) {
            return 0;
        }
        return 2;
    }

    /**
     * Resets the trail and moving flags and starts the death animation through moveState 1. Lives
     * can reach 0 here, and moveMarker state 2 handles game over.
     */
    private void loseLife() {
        // trailLength is cleared but trailX[0]/trailY[0] keep the border point the trail left
        // from, and moveState 3 slides the marker back there. loseLife is only reached while
        // drawing, so that point is set.
        trailLength = 0;
        moving = false;
        onPath = true;
        shielded = true;
        lastDir = 0;
        lives--;
        renderer.redrawBar = true;
        renderer.redrawHud = true;
        timer = elapsed;
        moveState = 1;
    }

    // Splits the unclaimed polygon along the finished trail and keeps the larger part.
    private void closeShape() {
        // countA counts the vertices of piece A in xx1/yy1; xx,yy hold a trail end found on the
        // edge being tested, for the isOnSharedEdge check.
        int countA = 0, edgeEnd = 0, xx = 0, yy = 0;

        // Each candidate piece holds at most every polygon vertex plus every trail point.
        int xx1[] = new int[trailLength + polyCount];
        int yy1[] = new int[trailLength + polyCount];
        int xx2[] = new int[trailLength + polyCount];
        int yy2[] = new int[trailLength + polyCount];

        int edgeStart = 0;
        // Finds the edge the player stands on now; commitTrail has just appended that position as
        // the last trail point. If no edge matches, edgeStart stays 0.
        for (int i = 0; i < polyCount; i++) {
            int j = nextIndex(i, polyCount);
            if (onSegment(playerX, playerY, polyX[i], polyY[i], polyX[j], polyY[j])) {
                edgeStart = i;
                edgeEnd = j;
                break;
            }
        }
        // Piece A walks backwards from edgeStart, collecting vertices until it reaches an edge
        // from cx back to cxPrev that holds a trail end.
        int cx = edgeStart;
        int cxPrev = prevIndex(edgeStart, polyCount);
        // If a trail end lies on the edge just behind edgeStart, remember it; when it sits exactly
        // on vertex edgeStart, isOnSharedEdge keeps the walk going past that edge.
        if (onSegment(trailX[0], trailY[0], polyX[cx], polyY[cx], polyX[cxPrev], polyY[cxPrev])) {
            xx = trailX[0];
            yy = trailY[0];
        }
        if (onSegment(trailX[trailLength - 1], trailY[trailLength - 1], polyX[cx], polyY[cx], polyX[cxPrev], polyY[cxPrev])) {
            xx = trailX[trailLength - 1];
            yy = trailY[trailLength - 1];
        }
        while (!onSegment(trailX[0], trailY[0], polyX[cx], polyY[cx], polyX[cxPrev], polyY[cxPrev]) && !onSegment(trailX[trailLength - 1], trailY[trailLength - 1], polyX[cx], polyY[cx], polyX[cxPrev], polyY[cxPrev]) || isOnSharedEdge(xx, yy, polyX[cx], polyY[cx], polyX[cxPrev], polyY[cxPrev], polyX[edgeStart], polyY[edgeStart], polyX[edgeEnd], polyY[edgeEnd])) {
            // 9999 is off the field, so after the first step isOnSharedEdge can't match again.
            yy = xx = 9999;
            xx1[countA] = polyX[cx];
            yy1[countA] = polyY[cx];
            countA++;
            cx = prevIndex(cx, polyCount);
            cxPrev = prevIndex(cxPrev, polyCount);
        }
        // Adds the vertex where the walk stopped, then the trail in the order that continues from
        // it: from whichever end lies on the stop edge, or, when both do, from the end nearer to
        // cx.
        xx1[countA] = polyX[cx];
        yy1[countA] = polyY[cx];
        countA++;
        if (!onSegment(trailX[0], trailY[0], polyX[cx], polyY[cx], polyX[cxPrev], polyY[cxPrev]) || !onSegment(trailX[trailLength - 1], trailY[trailLength - 1], polyX[cx], polyY[cx], polyX[cxPrev], polyY[cxPrev])) {
            if (onSegment(trailX[0], trailY[0], polyX[cx], polyY[cx], polyX[cxPrev], polyY[cxPrev])) {
                int j = 0;
                while (j < trailLength) {
                    xx1[countA] = trailX[j];
                    yy1[countA] = trailY[j];
                    j++;
                    countA++;
                }
            } else if (onSegment(trailX[trailLength - 1], trailY[trailLength - 1], polyX[cx], polyY[cx], polyX[cxPrev], polyY[cxPrev])) {
                int j = trailLength - 1;
                while (j >= 0) {
                    xx1[countA] = trailX[j];
                    yy1[countA] = trailY[j];
                    j--;
                    countA++;
                }
            }
        } else if (Math.abs(polyX[cx] - trailX[0]) + Math.abs(polyY[cx] - trailY[0]) <= Math.abs(polyX[cx] - trailX[trailLength - 1]) + Math.abs(polyY[cx] - trailY[trailLength - 1])) {
            for (int k = 0; k < trailLength; k++) {
                xx1[countA] = trailX[k];
                yy1[countA] = trailY[k];
                countA++;
            }
        } else {
            for (int k = trailLength - 1; k >= 0; k--) {
                xx1[countA] = trailX[k];
                yy1[countA] = trailY[k];
                countA++;
            }
        }
        // When both trail ends lie on one edge, the trail alone, closed by that edge, is piece B;
        // otherwise B is built like A but walking forward.
        boolean sameEdge = false;
        for (int i = 0; i < polyCount; i++) {
            int j = nextIndex(i, polyCount);
            if (onSegment(trailX[0], trailY[0], polyX[i], polyY[i], polyX[j], polyY[j]) && onSegment(trailX[trailLength - 1], trailY[trailLength - 1], polyX[i], polyY[i], polyX[j], polyY[j])) {
                sameEdge = true;
                break;
            }
        }

        int countB = 0;
        if (sameEdge) {
            int k = 0;
            while (k < trailLength) {
                xx2[k] = trailX[k];
                yy2[k] = trailY[k];
                k++;
            }
            countB = trailLength;
        } else {
            // Starts one vertex ahead of edgeStart, so B goes the other way round from the
            // player's edge.
            int fwd = nextIndex(edgeStart, polyCount);
            int fwdNext = nextIndex(fwd, polyCount);
            xx = yy = 0;
            if (onSegment(trailX[0], trailY[0], polyX[fwd], polyY[fwd], polyX[fwdNext], polyY[fwdNext])) {
                xx = trailX[0];
                yy = trailY[0];
            }
            if (onSegment(trailX[trailLength - 1], trailY[trailLength - 1], polyX[fwd], polyY[fwd], polyX[fwdNext], polyY[fwdNext])) {
                xx = trailX[trailLength - 1];
                yy = trailY[trailLength - 1];
            }
            while (!onSegment(trailX[0], trailY[0], polyX[fwd], polyY[fwd], polyX[fwdNext], polyY[fwdNext]) && !onSegment(trailX[trailLength - 1], trailY[trailLength - 1], polyX[fwd], polyY[fwd], polyX[fwdNext], polyY[fwdNext]) || isOnSharedEdge(xx, yy, polyX[fwd], polyY[fwd], polyX[fwdNext], polyY[fwdNext], polyX[edgeStart], polyY[edgeStart], polyX[edgeEnd], polyY[edgeEnd])) {
                yy = xx = 9999;
                xx2[countB] = polyX[fwd];
                yy2[countB] = polyY[fwd];
                countB++;
                fwd = nextIndex(fwd, polyCount);
                fwdNext = nextIndex(fwd, polyCount);
            }
            xx2[countB] = polyX[fwd];
            yy2[countB] = polyY[fwd];
            countB++;
            if (!onSegment(trailX[0], trailY[0], polyX[fwd], polyY[fwd], polyX[fwdNext], polyY[fwdNext]) || !onSegment(trailX[trailLength - 1], trailY[trailLength - 1], polyX[fwd], polyY[fwd], polyX[fwdNext], polyY[fwdNext])) {
                if (onSegment(trailX[0], trailY[0], polyX[fwd], polyY[fwd], polyX[fwdNext], polyY[fwdNext])) {
                    int k = 0;
                    while (k < trailLength) {
                        xx2[countB] = trailX[k];
                        yy2[countB] = trailY[k];
                        k++;
                        countB++;
                    }
                } else if (onSegment(trailX[trailLength - 1], trailY[trailLength - 1], polyX[fwd], polyY[fwd], polyX[fwdNext], polyY[fwdNext])) {
                    int k = trailLength - 1;
                    while (k >= 0) {
                        xx2[countB] = trailX[k];
                        yy2[countB] = trailY[k];
                        k--;
                        countB++;
                    }
                }
            } else if (Math.abs(polyX[fwd] - trailX[0]) + Math.abs(polyY[fwd] - trailY[0]) <= Math.abs(polyX[fwd] - trailX[trailLength - 1]) + Math.abs(polyY[fwd] - trailY[trailLength - 1])) {
                for (int k = 0; k < trailLength; k++) {
                    xx2[countB] = trailX[k];
                    yy2[countB] = trailY[k];
                    countB++;
                }
            } else {
                for (int k = trailLength - 1; k >= 0; k--) {
                    xx2[countB] = trailX[k];
                    yy2[countB] = trailY[k];
                    countB++;
                }
            }
        }
        // The larger piece stays unclaimed and is copied into polyX/polyY; either way the smaller
        // one ends up in xx2/yy2 for the claimed fill.
        int p1 = polygonArea(xx1, yy1, countA);
        int p2 = polygonArea(xx2, yy2, countB);
        if (p1 >= p2) {
            for (int k = 0; k < countA; k++) {
                polyX[k] = xx1[k];
                polyY[k] = yy1[k];
            }
            polyCount = countA;
            percentGain = p2;
        } else {
            for (int k = 0; k < countB; k++) {
                polyX[k] = xx2[k];
                polyY[k] = yy2[k];
            }
            polyCount = countB;
            for (int k = 0; k < countA; k++) {
                xx2[k] = xx1[k];
                yy2[k] = yy1[k];
            }
            countB = countA;
            percentGain = p1;
        }
        // The order matters: the first call fills the arrays with the claimed piece's rectangles,
        // which are passed to drawRects before the second call restarts fillCount for the
        // remaining polygon.
        markFilledEdges(xx2, yy2, countB);
        renderer.drawRects(fillX, fillY, fillW, fillH, fillCount);
        markFilledEdges(polyX, polyY, polyCount);
        // The old percentage is taken before claimedArea changes, so percentGain is the increase in
        // whole percent. Both divisions truncate. Example: with totalArea 10890, going from 0 to
        // 5445 claimed gives 50%, which scores 500 + 111*50 = 6050.
        int old = claimedArea * 100 / totalArea;
        claimedArea = totalArea - polygonArea(polyX, polyY, polyCount);
        percentGain = claimedArea * 100 / totalArea - old;
        score += 500 + 111 * percentGain;
        renderer.redrawBar = true;
        renderer.redrawHud = true;
    }

    /**
     * Rebuilds the fill arrays from scratch, one addFillRect call per edge, including the closing
     * edge.
     */
    private void markFilledEdges(int markX[], int markY[], int markCount) {
        fillCount = 0;
        for (int i = 0; i < markCount; i++) {
            int j = nextIndex(i, markCount);
            addFillRect(i, j, markX, markY, markCount);
        }
    }

    /**
     * For one edge of the given polygon, finds the strip beside it: probes one pixel to one side
     * at the edge's middle, sweeps a copy of the edge that way a pixel at a time until its box
     * meets another edge's box, and records the swept rectangle in slot fillCount. Horizontal and
     * diagonal edges take the same branch.
     */
    private void addFillRect(int first, int second, int markX[], int markY[], int markCount) {
        int firstX = markX[first];
        int firstY = markY[first];
        int secondX = markX[second];
        int secondY = markY[second];
        boolean blocked = false;
        boolean expandLeft = false;
        boolean expandRight = false;
        boolean expandUp = false;
        boolean expandDown = false;
        boolean duplicate = false;
        boolean zeroArea = false;
        int minX;
        int maxX;
        if (firstX <= secondX) {
            minX = firstX;
            maxX = secondX;
        } else {
            minX = secondX;
            maxX = firstX;
        }
        int minY;
        int maxY;
        if (firstY <= secondY) {
            minY = firstY;
            maxY = secondY;
        } else {
            minY = secondY;
            maxY = firstY;
        }
        int fx1 = minX;
        int fy1 = minY;
        int fx2 = maxX;
        int fy2 = maxY;
        int rectX = minX;
        int rectY = minY;
        // Vertical edge. A length of 1 or less, or any trail point other than index first whose x
        // is one pixel off the edge, marks it zero area so no rectangle is kept. trailLength is
        // still the full trail here, since commitTrail clears it only after closeShape.
        if (fx1 == fx2) {
            if (fy2 - fy1 <= 1) {
                zeroArea = true;
            }
            for (int i = 0; i < trailLength; i++) {
                if (i != first && trailX[i] == fx1 + 1) {
                    zeroArea = true;
                }
                if (i != first && trailX[i] == fx1 - 1) {
                    zeroArea = true;
                }
            }
            // Right is chosen when the pixel right of the middle is strictly inside; otherwise
            // left is taken without testing that side.
            int probeX = fx1 + 1;
            int probeY = fy1 + (fy2 - fy1 >> 1);
            if (classifyPoint(probeX, probeY, markX, markY, markCount) != 'i') {
                probeX = fx1 - 1;
            }
            if (probeX > fx1) {
                expandRight = true;
            } else if (probeX < fx1) {
                expandLeft = true;
            }
        } else {
            if (fx2 - fx1 <= 1) {
                zeroArea = true;
            }
            for (int i = 0; i < trailLength; i++) {
                if (i != first && trailY[i] == fy1 + 1) {
                    zeroArea = true;
                }
                if (i != first && trailY[i] == fy1 - 1) {
                    zeroArea = true;
                }
            }
            int probeX = fx1 + (fx2 - fx1 >> 1);
            int probeY = fy1 + 1;
            if (classifyPoint(probeX, probeY, markX, markY, markCount) != 'i') {
                probeY = fy1 - 1;
            }
            if (probeY > fy1) {
                expandDown = true;
            } else if (probeY < fy1) {
                expandUp = true;
            }
        }
        // Shortens the sweeping copy by a pixel at each end so it doesn't meet the neighbouring
        // edges at its own corners right away.
        if (expandUp || expandDown) {
            fx1++;
            fx2--;
        } else if (expandLeft || expandRight) {
            fy1++;
            fy2--;
        }
        // Example: the start square's right edge (119,20)-(119,119) with no trail beside it: the
        // probe at (120,69) is outside, so it sweeps left with y 21 to 118, passes the top and
        // bottom edges and stops when x reaches 9 on the left edge, recording x 9, y 20, width
        // 111, height 99.
        while (!blocked && !zeroArea) {
            for (int i = 0; i < markCount; i++) {
                int j = nextIndex(i, markCount);
                int minNx;
                int maxNx;
                if (markX[i] <= markX[j]) {
                    minNx = markX[i];
                    maxNx = markX[j];
                } else {
                    minNx = markX[j];
                    maxNx = markX[i];
                }
                int minNy;
                int maxNy;
                if (markY[i] <= markY[j]) {
                    minNy = markY[i];
                    maxNy = markY[j];
                } else {
                    minNy = markY[j];
                    maxNy = markY[i];
                }
                // Blocked when the sweeping box and another edge's box overlap, checked both ways
                // round so a long edge spanning the sweep is caught as well as a short one inside
                // it. The swept edge itself is skipped by index.
                if (i != first && (minNx >= fx1 && minNx <= fx2 || maxNx >= fx1 && maxNx <= fx2) && (minNy >= fy1 && minNy <= fy2 || maxNy >= fy1 && maxNy <= fy2)) {
                    blocked = true;
                }
                if (i != first && (fx1 >= minNx && fx1 <= maxNx || fx2 >= minNx && fx2 <= maxNx) && (fy1 >= minNy && fy1 <= maxNy || fy2 >= minNy && fy2 <= maxNy)) {
                    blocked = true;
                }
            }
            if (!blocked) {
                if (expandUp) {
                    fy1--;
                    fy2--;
                } else if (expandDown) {
                    fy1++;
                    fy2++;
                } else if (expandRight) {
                    fx1++;
                    fx2++;
                } else if (expandLeft) {
                    fx1--;
                    fx2--;
                }
            }
        }
        // The rectangle runs, inclusive, from the original edge at (rectX, rectY) to where the
        // sweep stopped; for left and up sweeps the stopped position is the near corner.
        if (!zeroArea) {
            if (!expandRight && !expandDown) {
                if (expandLeft) {
                    fillX[fillCount] = fx2;
                    fillY[fillCount] = rectY;
                    fillW[fillCount] = rectX - fx2 + 1;
                    fillH[fillCount] = fy2 - rectY + 1;
                } else if (expandUp) {
                    fillX[fillCount] = rectX;
                    fillY[fillCount] = fy2;
                    fillW[fillCount] = fx2 - rectX + 1;
                    fillH[fillCount] = rectY - fy2 + 1;
                } else if (expandDown) {
                    fillX[fillCount] = rectX;
                    fillY[fillCount] = rectY;
                    fillW[fillCount] = fx2 - rectX + 1;
                    fillH[fillCount] = fy2 - rectY + 1;
                }
            } else {
                fillX[fillCount] = rectX;
                fillY[fillCount] = rectY;
                fillW[fillCount] = fx2 - rectX + 1;
                fillH[fillCount] = fy2 - rectY + 1;
            }
        }
        // The new rectangle sits in slot fillCount and is compared against the slots before it. It
        // is only kept, by advancing fillCount, when it isn't a duplicate and has area. The fill
        // arrays hold 300 entries, as many as the polygon arrays.
        for (int i = 0; i < fillCount; i++) {
            if (fillX[i] != fillX[fillCount] || fillY[i] != fillY[fillCount] || fillW[i] != fillW[fillCount] || fillH[i] != fillH[fillCount]) {
                continue;
            }
            duplicate = true;
            break;
        }

        if (!duplicate && !zeroArea) {
            fillCount++;
        }
    }

    /**
     * Ends a cut: appends the border point as the last trail point (index at most 49), lets
     * closeShape use the full trail, then checks traps and the item against the new polygon before
     * clearing the trail and shielding the player again.
     */
    private void commitTrail() {
        trailX[trailLength] = playerX;
        trailY[trailLength] = playerY;
        trailLength++;
        closeShape();
        showGainPopup();
        checkEnemyTraps();
        checkItem();
        stepX = stepY = 0;
        onPath = true;
        shielded = true;
        moving = false;
        trailLength = 0;
    }

    /**
     * Places the text 20 pixels right of the player when it ends by x 119, else 20 pixels left of
     * the player; nothing shows for a 0 percent gain.
     */
    private void showGainPopup() {
        if (percentGain > 0) {
            popupText = "+" + percentGain + "%";
            if (playerX + 20 + renderer.fontMenu.textWidth(popupText.toCharArray()) <= 119) {
                popupX = playerX + 20;
            } else {
                popupX = (playerX - 20) - renderer.fontMenu.textWidth(popupText.toCharArray());
            }
            popupY = playerY - 20;
            popupUntil = elapsed + 2000L;
            renderer.showMessage = true;
        }
    }

    /**
     * Unloads the game's assets, loads asset 0 and returns to the main menu in state 2 with entry
     * 1 highlighted. showLoading(false) leaves state alone, so the final assignment decides the
     * screen.
     */
    private void showTitleMenu() {
        showLoading(true);
        renderer.unloadAsset(3);
        renderer.unloadAsset(17);
        renderer.unloadAsset(4);
        renderer.unloadAsset(19);
        renderer.unloadAsset(18);
        renderer.unloadAsset(6);
        renderer.unloadAsset(9);
        renderer.unloadAsset(7);
        renderer.unloadAsset(8);
        renderer.unloadAsset(9);
        renderer.unloadAsset(20);
        renderer.unloadAsset(16);
        renderer.unloadAsset(21);
        renderer.unloadAsset(23);
        renderer.loadAsset(0);
        loadMenuItems();
        showLoading(false);
        leftCommand = 3;
        rightCommand = 4;
        menuId = -1;
        menuIndex = 1;
        state = 2;
    }

    /**
     * Only acts in state 6; key 1 pressed pauses (state 16), and other keys reach handleKey only
     * while moveState is 0, so keys during the death animation are consumed and dropped.
     */
    private void handleDrawInput() {
        while (input.hasKey) {
            char key = input.nextKey();
            switch (state) {
            case 6:
                if (key == '\001' && input.keyState == 0) {
                    state = 16;
                } else if (moveState == 0) {
                    handleKey(key, input.keyState);
                }
                break;
            }
        }
    }

    /**
     * Key codes 50/52/54/56 and 53 are the '2','4','6','8' and '5' number keys. The fire keys only
     * toggle shielded, and only while on the border. Any non-direction key returns before movement
     * logic. keyState 0 means pressed. On a release, step and direction are left unchanged but
     * moving is cleared on the border.
     */
    private void handleKey(char key, int keyState) {
        int newDir = 0;
        int oldStepX = stepX;
        int oldStepY = stepY;
        if (keyState == 0) {
            switch (key) {
            case 2:
            case 53:
                if (onPath) {
                    shielded = !shielded;
                }
                break;
            case 3:
            case 52:
                newDir = 0;
                stepX = -1;
                stepY = 0;
                break;
            case 4:
            case 54:
                newDir = 2;
                stepX = 1;
                stepY = 0;
                break;
            case 5:
            case 50:
                newDir = 1;
                stepX = 0;
                stepY = -1;
                break;
            case 6:
            case 56:
                newDir = 3;
                stepX = 0;
                stepY = 1;
                break;
            }
        }
        if (key != 3 && key != 4 && key != 5 && key != 6 && key != 52 && key != 54 && key != 56 && key != 50) {
            return;
        }
        // The target is one step ahead in the current direction, which a release leaves unchanged.
        if (hitsEdge(playerX + stepX, playerY + stepY)) {
            // Reaching the border while drawing closes the shape at once.
            if (!onPath) {
                moving = false;
                shielded = true;
                commitTrail();
            } else {
                onPath = true;
                if (keyState == 0) {
                    lastDir = newDir;
                }
                // On the border a press starts movement and a release stops it.
                moving = keyState == 0;
            }
        } else if (keyState == 0 && classifyPoint(playerX + stepX, playerY + stepY, polyX, polyY, polyCount) == 'i') {
            // Directions differ by 2 only when they are opposite. Reversing onto the trail is
            // refused by restoring the previous step, so the trail can't fold back on itself. A
            // turn is refused the same way once the trail is full but for commitTrail's end point.
            if (Math.abs(newDir - lastDir) == 2 && trailLength > 0 || trailLength == trailX.length - 1) {
                stepX = oldStepX;
                stepY = oldStepY;
            } else if (!shielded && (newDir != lastDir || onPath || trailLength == 0)) {
                onPath = false;
                moving = true;
                lastDir = newDir;
                trailX[trailLength] = playerX;
                trailY[trailLength] = playerY;
                trailLength++;
            }
        }
    }

    /**
     * Advances the marker once per frame: in moveState 0 up to five 1-pixel steps, otherwise one
     * step of the death and respawn animation.
     */
    private void moveMarker() {
        switch (moveState) {
        case 0:
            if (moving) {
                for (int i = 0; i < 5; i++) {
                    // Along the border a step is taken only onto another border point, so the
                    // marker stops when the next pixel leaves the border, such as past a corner.
                    if (onPath) {
                        if (hitsEdge(playerX + stepX, playerY + stepY)) {
                            playerX += stepX;
                            playerY += stepY;
                        } else {
                            moving = false;
                        }
                    } else if (touchesPolygon(playerX + stepX, playerY + stepY, trailX, trailY, trailLength)) {
                        loseLife();
                    } else if (hitsEdge(playerX, playerY)) {
                        if (trailLength > 0 && (playerX != trailX[0] || playerY != trailY[0])) {
                            commitTrail();
                        } else {
                            playerX += stepX;
                            playerY += stepY;
                        }
                    } else {
                        playerX += stepX;
                        playerY += stepY;
                    }
                }
            }
            break;
        case 1:
            // After a 1.2 s pause the marker floats for up to 3 s.
            if (elapsed - timer >= 1200L) {
                animCounter = 0;
                timer = elapsed + 3000L;
                moveState = 2;
            }
            break;
        case 2:
            // Example: from y 119 at 2 pixels a frame, y 25 is reached after 47 frames; whichever
            // of that and the 3 s limit comes first starts the return.
            if (lives > 0) {
                if (elapsed >= timer || playerY <= 25) {
                    moveState = 3;
                } else {
                    playerY -= 2;
                    animCounter += 15;
                }
            } else {
                // With no lives left it floats off the top; at y -25 the summary screen (state 10)
                // is shown.
                playerY -= 2;
                animCounter += 15;
                if (playerY <= -25) {
                    leftCommand = 3;
                    renderer.drawCharacterToBuffer();
                    renderer.drawTileGrid();
                    state = 10;
                }
            }
            break;
        case 3:
            // Moves up to 6 pixels per axis per frame and snaps once both axes are within 6.
            // Example: from (64,25) to (64,119) it takes 15 moves to reach y 115, then snaps on
            // the next frame.
            if (Math.abs(playerX - trailX[0]) <= 6 && Math.abs(playerY - trailY[0]) <= 6) {
                playerX = trailX[0];
                playerY = trailY[0];
                moveState = 0;
            } else {
                if (Math.abs(playerX - trailX[0]) > 6) {
                    if (playerX < trailX[0]) {
                        playerX += 6;
                    } else if (playerX > trailX[0]) {
                        playerX -= 6;
                    }
                }
                if (Math.abs(playerY - trailY[0]) > 6) {
                    if (playerY < trailY[0]) {
                        playerY += 6;
                    } else if (playerY > trailY[0]) {
                        playerY -= 6;
                    }
                }
            }
            break;
        }
    }

    /**
     * Rises one pixel per frame until popupUntil passes; at the 50 ms frame pace that is at most
     * 40 pixels.
     */
    private void updatePopup() {
        if (elapsed >= popupUntil) {
            renderer.showMessage = false;
        } else {
            popupY--;
        }
    }

    /**
     * Works on local copies and writes position and direction back at the end. Direction 0 is
     * up-left, 1 up-right, 2 down-right and 3 down-left, and a walking enemy makes two diagonal
     * 1-pixel moves per frame.
     */
    private void moveEnemy(Enemy enemy) {
        int ex = enemy.x;
        int ey = enemy.y;
        int dir = enemy.direction;
        int estate = enemy.state;
        int dx = 0;
        int dy = 0;
        if (estate == 0) {
            for (int i = 0; i < 2; i++) {
                switch (dir) {
                case 0:
                    dx = -1;
                    dy = -1;
                    break;
                case 1:
                    dx = 1;
                    dy = -1;
                    break;
                case 2:
                    dx = 1;
                    dy = 1;
                    break;
                case 3:
                    dx = -1;
                    dy = 1;
                    break;
                }
                if (!hitsEdge(ex + dx, ey + dy)) {
                    // While the player is drawing, the enemy's 12 by 12 box around its centre is
                    // tested against every trail segment, including the live one ending at the
                    // player; a hit loses a life, and the break leaves only the segment loop, so
                    // the enemy still moves.
                    if (!onPath) {
                        for (int seg = 0; seg < trailLength; seg++) {
                            int segX1 = trailX[seg];
                            int segY1 = trailY[seg];
                            int segX2;
                            int segY2;
                            if (seg == trailLength - 1) {
                                segX2 = playerX;
                                segY2 = playerY;
                            } else {
                                int next = nextIndex(seg, trailLength);
                                segX2 = trailX[next];
                                segY2 = trailY[next];
                            }
                            if (crossesSegment(ex - 6, ey - 6, 12, 12, segX1, segY1, segX2, segY2)) {
                                loseLife();
                                break;
                            }
                        }
                    }
                    ex += dx;
                    ey += dy;
                } else {
                    // The blocked move set hitIndex and hitNext. The enemy stays put this move and
                    // turns away from the edge: off a horizontal edge the vertical component
                    // flips, off a vertical edge the horizontal one. Example: at (50,21) heading
                    // 1, the target (51,20) is on the top edge, direction gives 3 since the enemy
                    // is below it, and 1 becomes 2.
                    int edgeSide = sideOf(polyX[hitIndex], polyY[hitIndex], polyX[hitNext], polyY[hitNext]);
                    int hitSide = direction(ex, ey, polyX[hitIndex], polyY[hitIndex], polyX[hitNext]);
                    if (edgeSide == 0) {
                        if (hitSide == 3) {
                            if (dir == 0) {
                                dir = prevIndex(dir, 4);
                            } else  if (dir == 1) {
                                dir = nextIndex(dir, 4);
                            }
                        } else if (hitSide == 1) {
                            if (dir == 3) {
                                dir = nextIndex(dir, 4);
                            } else if (dir == 2) {
                                dir = prevIndex(dir, 4);
                            }
                        }
                    } else {
                        if (hitSide == 0) {
                            if (dir == 1) {
                                dir = prevIndex(dir, 4);
                            } else if (dir == 2) {
                                dir = nextIndex(dir, 4);
                            }
                        } else if (hitSide == 2) {
                            if (dir == 3) {
                                dir = prevIndex(dir, 4);
                            } else if (dir == 0) {
                                dir = nextIndex(dir, 4);
                            }
                        }
                    }
                }
            }
            enemy.x = ex;
            enemy.y = ey;
            enemy.direction = dir;
        } else if (estate == 1) {
            // A trapped enemy spins, its direction cycling each frame until until passes, then
            // waits 750 ms in state 2 before dead is set.
            if (elapsed <= enemy.until) {
                enemy.direction = nextIndex(dir, 4);
            } else {
                enemy.state = 2;
                enemy.until = elapsed + 750L;
            }
        } else if (estate == 2 && elapsed >= enemy.until) {
            enemy.dead = true;
        }
    }

    /**
     * Every walking enemy not strictly inside the new polygon is trapped, including one on a
     * vertex or edge, for 5000 points each.
     */
    private void checkEnemyTraps() {
        for (int i = 0; i < enemyCount; i++) {
            Enemy enemy = enemies[i];
            if (enemy.state == 0 && classifyPoint(enemy.x, enemy.y, polyX, polyY, polyCount) != 'i') {
                enemy.until = elapsed + 1000L;
                enemy.state = 1;
                score += 5000;
                renderer.redrawBar = true;
                renderer.redrawHud = true;
            }
        }
    }

    /**
     * Claiming the bonus item, by leaving it outside the polygon, gives type 0 an extra life. Type
     * 1 traps the first enemy still walking and scores 5000.
     */
    private void checkItem() {
        if (itemActive && classifyPoint(itemX, itemY, polyX, polyY, polyCount) != 'i') {
            itemActive = false;
            switch (itemType) {
            case 0:
                lives++;
                renderer.redrawHud = true;
                renderer.redrawBar = true;
                break;
            case 1:
                for (int i = 0; i < enemyCount; i++) {
                    if (enemies[i].state == 0) {
                        enemies[i].until = elapsed + 1000L;
                        enemies[i].state = 1;
                        score += 5000;
                        renderer.redrawBar = true;
                        renderer.redrawHud = true;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Loads the game assets, resets level to 1, lives to 3 and score to 0, then sets up level 1
     * and enters play in state 6.
     */
    private void startNewGame() {
        showLoading(true);
        renderer.loadAsset(3);
        renderer.loadAsset(17);
        renderer.loadAsset(4);
        renderer.loadAsset(19);
        renderer.loadAsset(18);
        renderer.loadAsset(9);
        renderer.loadAsset(7);
        renderer.loadAsset(16);
        renderer.loadAsset(6);
        renderer.loadAsset(8);
        renderer.loadAsset(20);
        renderer.loadAsset(21);
        renderer.loadAsset(23);
        level = 1;
        lives = 3;
        moveState = 0;
        score = 0;
        leftCommand = -1;
        rightCommand = 8;
        menuId = -1;
        startLevel(level);
        showLoading(false);
        renderer.redrawBar = true;
        renderer.redrawHud = true;
        state = 6;
    }

    /**
     * Counts enemies whose dead flag is unset; trapped enemies still count until moveEnemy
     * finishes their animation.
     */
    public final int countAliveEnemies() {
        int alive = 0;
        for (int i = 0; i < enemyCount; i++) {
            if (!enemies[i].dead) {
                alive++;
            }
        }
        return alive;
    }

    /**
     * Only switches to the loading screen; false does nothing, so each caller sets the next state
     * itself.
     */
    private void showLoading(boolean show) {
        if (show) {
            state = 20;
        }
    }
    
    private void updateEnemies() {
        for (int i = 0; i < enemyCount; i++) {
            moveEnemy(enemies[i]);
        }
    }

    /**
     * After the 3 s splash, swaps to the cover assets and shows the cover in state 1; clearing
     * keys keeps presses made during the splash from skipping it.
     */
    private void updateSplash() {
        if (splashUntil < elapsed) {
            showLoading(true);
            renderer.unloadAsset(11);
            renderer.loadAsset(12);
            renderer.loadAsset(13);
            renderer.loadAsset(22);
            renderer.showTitle = true;
            leftCommand = 3;
            rightCommand = 4;
            splashUntil = elapsed + 500L;
            input.clearKeys();
            state = 1;
        }
    }

    /**
     * Pause screen: on any event other than a release (keyState 1), the select keys return to the
     * main menu and key 1 resumes play.
     */
    private void handlePauseInput() {
        while (input.hasKey) {
            char key = input.nextKey();
            if (input.keyState != 1) {
                switch (key) {
                case 0:
                case 2:
                case 53:
                    showTitleMenu();
                    break;
                case 1:
                    state = 6;
                    break;
                }
            }
        }
    }

    /**
     * Any select key or key 1 leaves this screen for the cover.
     */
    private void handleGameOverInput() {
        while (input.hasKey) {
            char key = input.nextKey();
            if (input.keyState != 1) {
                switch (key) {
                case 0:
                case 2:
                case 53:
                case 1:
                    showCover();
                    break;
                }
            }
        }
    }

    /**
     * Same as the end of updateSplash, without asset changes.
     */
    private void showCover() {
        renderer.showTitle = true;
        leftCommand = 3;
        rightCommand = 4;
        splashUntil = elapsed + 500L;
        input.clearKeys();
        state = 1;
    }

    /**
     * When due, tries up to 10 random points, x 19 to 108 and y 30 to 108, for one strictly inside
     * the polygon. A placed item lasts 10 s and the next is due 30 s later, so two never overlap;
     * if none was found the next try is 20 s later.
     */
    private void updateItem() {
        if (nextItemTime <= elapsed) {
            int tries = 0;
            do {
                itemX = 19 + randomInt(90);
                itemY = 30 + randomInt(79);
                tries++;
            } while (classifyPoint(itemX, itemY, polyX, polyY, polyCount) != 'i' && tries < 10);
            if (classifyPoint(itemX, itemY, polyX, polyY, polyCount) == 'i') {
                itemType = randomInt(2);
                itemActive = true;
                itemUntil = elapsed + 10000L;
                nextItemTime = elapsed + 20000L + 10000L;
            } else {
                nextItemTime = elapsed + 20000L;
            }
        } else if (itemActive && itemUntil <= elapsed) {
            itemActive = false;
        }
    }

    /**
     * Order per frame: input, player movement, popup, enemies, item, then the level-end test.
     */
    private void updateGameplay() {
        handleDrawInput();
        moveMarker();
        updatePopup();
        updateEnemies();
        updateItem();
        // The level ends at 70 percent claimed. Bonus example: level 1 done in 10 s qualifies
        // since 10 < 15 and gives (30 − 10) × 250 = 5000.
        if (claimedArea * 100 / totalArea >= 70) {
            levelTime = elapsed - levelStart;
            if ((int) levelTime / 1000 < 15 * level) {
                bonus = (30 * level - (int) levelTime / 1000) * 250;
            }
            score += bonus;
            renderer.drawCharacterToBuffer();
            renderer.drawTileGrid();
            popupUntil = elapsed;
            leftCommand = 3;
            rightCommand = -1;
            state = 7;
        }
    }

    private void handleMenuInput() {
        while (input.hasKey) {
            char key = input.nextKey();

            // A release stops any held scroll and is otherwise ignored.
            if (input.keyState != 0) {
                scrollDown = false;
                scrollUp = false;
                continue;
            }

            // On a picture page (state 5) direction keys do nothing.
            if (state != 5) {
                switch (key) {
                // Left and right move the selection with wrap-around and reset the scroll, on the
                // main menu and the page screens alike.
                case 3:
                case 52:
                    scrollPos = 0;
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = menuSize - 1;
                    }
                    break;
                case 4:
                case 54:
                    scrollPos = 0;
                    menuIndex++;
                    if (menuIndex >= menuSize) {
                        menuIndex = 0;
                    }
                    break;
                // Up and down move the selection only on the main menu; elsewhere they scroll and
                // arm the repeat in updateMenu.
                case 5:
                case 50:
                    if (state == 2) {
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = menuSize - 1;
                        }
                    }
                    if (scrollPos > 0) {
                        scrollPos--;
                    }
                    scrollUp = false;
                    scrollDown = true;
                    scrollUntil = elapsed + 200L;
                    break;
                case 6:
                case 56:
                    if (state == 2) {
                        menuIndex++;
                        if (menuIndex >= menuSize) {
                            menuIndex = 0;
                        }
                    }
                    if (scrollPos < maxScroll) {
                        scrollPos++;
                    }
                    scrollUp = true;
                    scrollDown = false;
                    scrollUntil = elapsed + 200L;
                    break;
                }
            }
            // The select keys (0, 2, 53) act on the current screen; key 1 goes back.
            switch (key) {
            case 0:
            case 2:
            case 53:
                if (state == 2) {
                    // state is 20 from here until a branch sets it; the quit entry leaves it at 20
                    // as the loop ends.
                    showLoading(true);
                    if (menuIndex == 0) {
                        showLoading(true);
                        renderer.unloadAsset(0);
                        renderer.loadAsset(2);
                        leftCommand = 3;
                        rightCommand = 4;
                        menuId = -1;
                        state = 13;
                    } else if (menuIndex == 1) {
                        showLoading(true);
                        renderer.unloadAsset(0);
                        renderer.loadAsset(2);
                        leftCommand = 3;
                        rightCommand = 4;
                        menuId = -1;
                        state = 14;
                    } else if (menuIndex == 2) {
                        renderer.unloadAsset(0);
                        renderer.loadAsset(2);
                        textLines = renderer.fontText.layoutLines(strings[79].toCharArray(), 118);
                        maxScroll = renderer.fontText.scrollLimit(95);
                        scrollPos = 0;
                        leftCommand = -1;
                        rightCommand = 4;
                        menuId = 11;
                        state = 11;
                    } else if (menuIndex == 3) {
                        renderer.unloadAsset(0);
                        renderer.loadAsset(2);
                        textLines = renderer.fontText.layoutLines(strings[80].toCharArray(), 118);
                        maxScroll = renderer.fontText.scrollLimit(95);
                        scrollPos = 0;
                        leftCommand = -1;
                        rightCommand = 4;
                        menuId = 11;
                        state = 12;
                    } else {
                        // Clearing both running flags ends gameLoop after this frame.
                        midlet.running = false;
                        running = false;
                    }
                    showLoading(false);
                } else if (state == 3) {
                    // Opens the text page for the selected list entry.
                    showLoading(true);
                    renderer.unloadAsset(1);
                    renderer.loadAsset(2);
                    showLoading(false);
                    scrollPos = 0;
                    menuId = 9;
                    // Text page i uses strings[34 + i]. imageNames and imageTitles hold an entry
                    // for each of the menuSize pages of state 3.
                    textLines = renderer.fontText.layoutLines(strings[34 + menuIndex].toCharArray(), 118);
                    state = 4;
                } else if (state == 4) {
                    // Only pages with a picture open one.
                    if (imageNames[menuIndex] != null) {
                        showLoading(true);
                        renderer.loadAsset(15);
                        showLoading(false);
                        leftCommand = -1;
                        menuId = -1;
                        rightCommand = 4;
                        state = 5;
                    }
                } else if (state == 13) {
                    renderer.loadAsset(1);
                    leftCommand = 3;
                    rightCommand = 4;
                    menuId = 10;
                    menuIndex = 0;
                    menuSize = imageNames.length;
                    statusText = strings[3] + " " + (menuIndex + 1) + "/" + menuSize;
                    state = 3;
                } else if (state == 14) {
                    renderer.loadAsset(1);
                    startNewGame();
                }
                break;
            // Back puts the highlight on the main menu entry that led to the screen being left.
            case 1:
                if (state == 3 || state == 11 || state == 12 || state == 13 || state == 14) {
                    if (state == 13 || state == 3) {
                        menuIndex = 0;
                    } else if (state == 14) {
                        menuIndex = 1;
                    } else if (state == 11) {
                        menuIndex = 2;
                    } else if (state == 12) {
                        menuIndex = 3;
                    }
                    showLoading(true);
                    renderer.unloadAsset(2);
                    renderer.unloadAsset(1);
                    renderer.loadAsset(0);
                    loadMenuItems();
                    showLoading(false);
                    leftCommand = 3;
                    rightCommand = 4;
                    menuId = -1;
                    state = 2;
                } else if (state == 2) {
                    // Back on the main menu quits.
                    midlet.running = false;
                    running = false;
                } else if (state == 4) {
                    showLoading(true);
                    renderer.unloadAsset(2);
                    renderer.loadAsset(1);
                    showLoading(false);
                    leftCommand = 3;
                    rightCommand = 4;
                    menuId = 10;
                    state = 3;
                } else if (state == 5) {
                    showLoading(true);
                    renderer.unloadAsset(15);
                    showLoading(false);
                    leftCommand = 3;
                    rightCommand = 4;
                    menuId = 9;
                    state = 4;
                }
                break;
            }
            // Runs after each key. State 1 leaves the cover for the menu on any key, and states 3
            // and 4 refresh their page counter, text and scroll limit for the new menuIndex.
            switch (state) {
            case 1:
                input.clearKeys();
                showLoading(true);
                renderer.unloadAsset(12);
                renderer.loadAsset(0);
                loadMenuItems();
                showLoading(false);
                menuIndex = 0;
                state = 2;
                break;
            case 3:
                statusText = strings[3] + " " + (menuIndex + 1) + "/" + menuSize;
                break;
            case 4:
                if (imageNames[menuIndex] != null) {
                    leftCommand = 7;
                } else {
                    leftCommand = -1;
                }
                rightCommand = 4;
                statusText = strings[3] + " " + (menuIndex + 1) + "/" + menuSize;
                textLines = renderer.fontText.layoutLines(strings[34 + menuIndex].toCharArray(), 118);
                maxScroll = renderer.fontText.scrollLimit(77);
                break;
            }
        }
    }

    /**
     * Runs the menu keys, then the state's timed effect: the cover's 500 ms title blink, the main
     * menu's animCounter step every 50 ms, and the held-key scroll on text pages.
     */
    private void updateMenu() {
        handleMenuInput();
        switch (state) {
        case 1:
            if (elapsed >= splashUntil) {
                splashUntil = elapsed + 500L;
                renderer.showTitle = !renderer.showTitle;
            }
            break;
        case 2:
            if (elapsed >= splashUntil) {
                splashUntil = elapsed + 50L;
                animCounter += 36;
            }
            break;
        case 4:
        case 11:
        case 12:
            // Refreshing scrollUntil on every pass keeps it ahead of elapsed, so a held direction
            // scrolls each frame until a release clears both flags.
            if (scrollUntil >= elapsed) {
                if (scrollDown) {
                    if (scrollPos > 0) {
                        scrollPos--;
                    }
                } else if (scrollUp && scrollPos < maxScroll) {
                    scrollPos++;
                }
                scrollUntil = elapsed + 200L;
            }
            break;
        }
    }

    /**
     * Summary screen: a pressed select key returns to the main menu.
     */
    private void handleSummaryInput() {
        while (input.hasKey) {
            char k = input.nextKey();
            if (input.keyState == 0) {
                switch (k) {
                case 0:
                case 53:
                    input.clearKeys();
                    showTitleMenu();
                    break;
                }
            }
        }
    }

    /**
     * Stats page after a level: a pressed select key starts the next level with one more enemy,
     * keeping score and lives.
     */
    private void handleLevelInput() {
        while (input.hasKey) {
            char k = input.nextKey();
            if (input.keyState == 0) {
                switch (k) {
                case 0:
                case 53:
                    input.clearKeys();
                    leftCommand = -1;
                    rightCommand = 8;
                    level++;
                    startLevel(level);
                    state = 6;
                    break;
                }
            }
        }
    }

    /**
     * Dispatches one frame's logic by state; a state with no case, such as the loading state 20,
     * does nothing.
     */
    private void updateState() {
        switch (state) {
        case 0:
            updateSplash();
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 11:
        case 12:
        case 13:
        case 14:
            updateMenu();
            break;
        case 6:
            updateGameplay();
            break;
        case 7:
            handleLevelInput();
            break;
        case 10:
            handleSummaryInput();
            break;
        case 15:
            handleGameOverInput();
            break;
        case 16:
            handlePauseInput();
            break;
        }
    }

    /**
     * Events are only queued here; the handlers drain the queue during updateState.
     */
    public final void keyPressed(int keyCode) {
        input.press(keyCode);
    }

    public final void keyReleased(int keyCode) {
        input.release(keyCode);
    }

    /**
     * Draws the current state through the renderer; menu-style screens add the HUD on top.
     */
    public final void paint(Graphics g) {
        switch (state) {
        case 0:
            renderer.drawSplashScreen(g);
            break;
        case 1:
            renderer.drawCover(g);
            renderer.drawHud(g);
            break;
        case 2:
            renderer.drawMenu(g);
            renderer.drawHud(g);
            break;
        case 3:
            renderer.drawPageList(g);
            renderer.drawHud(g);
            break;
        case 4:
            renderer.drawTextPage(g);
            renderer.drawHud(g);
            break;
        case 5:
            renderer.drawPicturePage(g);
            renderer.drawHud(g);
            break;
        case 6:
            renderer.drawGame(g);
            break;
        case 7:
            renderer.drawStatsPage(g);
            break;
        case 10:
            renderer.drawSummaryPage(g);
            break;
        case 11:
            renderer.drawHelpPage(g);
            renderer.drawHud(g);
            break;
        case 12:
            renderer.drawInfoPage(g);
            renderer.drawHud(g);
            break;
        case 13:
        case 14:
            renderer.drawConfirmPage(g);
            renderer.drawHud(g);
            break;
        case 15:
            renderer.drawGameOverScreen(g);
            break;
        case 16:
            renderer.drawNotice(g);
            break;
        case 20:
            renderer.drawLoading(g);
            break;
        }
    }

    /**
     * Runs until running is cleared. Each frame aims for 50 ms: if update and paint took 12 ms it
     * sleeps 38, and a frame that overran still sleeps 5 ms. serviceRepaints makes the paint
     * finish inside the timed part.
     */
    public final void gameLoop() {
        running = true;
        while (running) {
            elapsed = System.currentTimeMillis() - startTime;
            updateState();
            repaint();
            serviceRepaints();
            long now = System.currentTimeMillis() - startTime;
            if (now - elapsed < 50L) {
                sleep(50 - (int) (now - elapsed));
            } else {
                sleep(5);
            }
        }
    }
}
