/** One fish: position, type, state, speed and swim bounds, read and written by static accessors. */
public class FieldAccessor {
    private int x;
    private int y;
    private byte type;
    private int state;
    private int speed;
    private int depthRange;
    private int minDepth;
    private int minX;
    private int maxX;
    private final FishingCanvas owner;

    private FieldAccessor(FishingCanvas owner) {
        this.owner = owner;
        this.x = 0;
        this.y = 0;
        this.type = 0;
        this.state = 0;
        this.speed = 0;
        this.depthRange = 0;
        this.minDepth = 0;
        this.minX = 0;
        this.maxX = 0;
    }

    /** Retrieves the x position (8.8 px). */
    public static int getX(FieldAccessor accessor) {
        return accessor.x;
    }

    /** Retrieves the state: 0/1 swim left/right, 2/3 drag the hook left/right, 4 bites. */
    public static int getState(FieldAccessor accessor) {
        return accessor.state;
    }

    /** Gets the fish type, 0 to 2. */
    public static byte getType(FieldAccessor accessor) {
        return accessor.type;
    }

    /** Returns the y position (8.8 px). */
    public static int getY(FieldAccessor accessor) {
        return accessor.y;
    }

    /** Sets the x position to a given value. */
    public static int setX(FieldAccessor accessor, int value) {
        // The setters return the value just stored rather than the previous one, so a call can be
        // used inside an expression the way an assignment can.
        accessor.x = value;
        return value;
    }

    /** Updates the y position. */
    public static int setY(FieldAccessor accessor, int value) {
        accessor.y = value;
        return value;
    }

    /** Sets the state. */
    public static int setState(FieldAccessor accessor, int value) {
        accessor.state = value;
        return value;
    }

    /** Sets the swimming speed (8.8 px per second). */
    public static int setSpeed(FieldAccessor accessor, int value) {
        accessor.speed = value;
        return value;
    }

    /** Returns the depth range (px) below the shallowest depth. */
    public static int getDepthRange(FieldAccessor accessor) {
        return accessor.depthRange;
    }

    /** Increases the y position by the given delta and returns the new total. */
    public static int addY(FieldAccessor accessor, int delta) {
        // This is plain int addition, so a total past Integer.MAX_VALUE wraps to a negative value
        // without any error.
        accessor.y += delta;
        return accessor.y;
    }

    /** Retrieves the shallowest depth (px). */
    public static int getMinDepth(FieldAccessor accessor) {
        return accessor.minDepth;
    }

    /** Retrieves the left end of the swim range (8.8 px). */
    public static int getMinX(FieldAccessor accessor) {
        return accessor.minX;
    }

    /** Retrieves the right end of the swim range (8.8 px). */
    public static int getMaxX(FieldAccessor accessor) {
        return accessor.maxX;
    }

    /** Sets the depth range to a value. */
    public static int setDepthRange(FieldAccessor accessor, int value) {
        accessor.depthRange = value;
        return value;
    }

    /** Stores the shallowest depth. */
    public static int setMinDepth(FieldAccessor accessor, int value) {
        accessor.minDepth = value;
        return value;
    }

    /** Stores the left end of the swim range. */
    public static int setMinX(FieldAccessor accessor, int value) {
        accessor.minX = value;
        return value;
    }

    /** Sets the right end of the swim range and returns it. */
    public static int setMaxX(FieldAccessor accessor, int value) {
        accessor.maxX = value;
        return value;
    }

    /** Creates a holder for the given owner; the tag argument is unused. */
    public FieldAccessor(FishingCanvas owner, AccessTag tag) {
        // Every instance starts with all its numeric values and the type at zero, set by the
        // private constructor.
        this(owner);
    }

    /** Updates the fish type. */
    public static byte setType(FieldAccessor accessor, byte value) {
        accessor.type = value;
        return value;
    }

    /** Decreases the x position by the given delta, storing as int. */
    public static int subtractX(FieldAccessor accessor, long delta) {
        // This narrows the same way as addX. For example, x 5 minus delta 3000000000
        // is -2999999995 as a long, which is stored as 1294967301.
        int result = (int)(accessor.x - delta);
        accessor.x = result;
        return result;
    }

    /** Returns the swimming speed. */
    public static int getSpeed(FieldAccessor accessor) {
        return accessor.speed;
    }

    /** Adds the given delta to the x position and returns the resulting value. */
    public static int addX(FieldAccessor accessor, long delta) {
        // The sum is computed as a long and only its low 32 bits are kept, so it wraps instead of
        // failing. For example, x 2147483647 plus delta 1 gives 2147483648, which is stored
        // as -2147483648.
        int result = (int)(accessor.x + delta);
        accessor.x = result;
        return result;
    }
}
