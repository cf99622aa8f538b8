package unnamed;

/**
 * Key events from the event thread, taken in order by the game thread.
 *
 * <p>The soft keys, select and the arrows are mapped to the game's own codes: 0 left soft key,
 * 1 right soft key, 2 fire/select, 3 left, 4 right, 5 up, 6 down. Every other key, the number
 * keys among them, keeps its own code.
 */
public final class KeyQueue {

    // Phone key codes for the game codes 0..6.
    private static final int[] PHONE_KEYS = { -6, -7, -5, -3, -4, -1, -2 };

    /**
     * A ring of 32 events; head is the oldest and count the number waiting.
     */
    private final int[] codes = new int[32];

    private final int[] states = new int[32];

    private int head;

    private int count;

    /**
     * Volatile because the game thread polls it without taking the lock.
     */
    public volatile boolean hasKey;

    // 0 when the last key taken was pressed, 1 when it was released.
    public int keyState;

    public void press(int keyCode) {
        add(keyCode, 0);
    }

    public void release(int keyCode) {
        add(keyCode, 1);
    }

    private synchronized void add(int keyCode, int state) {
        // When full, the new event is dropped and the queued ones are kept.
        if (count == codes.length) {
            return;
        }
        int code = keyCode;
        // The phone codes are distinct, so at most one matches.
        for (int i = 0; i < PHONE_KEYS.length; i++) {
            if (PHONE_KEYS[i] == keyCode) {
                code = i;
            }
        }
        int tail = (head + count) % codes.length;
        codes[tail] = code;
        states[tail] = state;
        count++;
        hasKey = true;
    }

    /**
     * Call only while hasKey is true; nothing here checks for an empty queue.
     */
    public synchronized char nextKey() {
        char key = (char) codes[head];
        keyState = states[head];
        head = (head + 1) % codes.length;
        count--;
        hasKey = count > 0;
        return key;
    }

    public synchronized void clearKeys() {
        head = 0;
        count = 0;
        hasKey = false;
    }
}
