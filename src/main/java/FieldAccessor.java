/** Holder of counter, amount, flag and size values, read and written through static accessors. */
public class FieldAccessor {
    private int counter;
    private int amount;
    private byte flag;
    private int index;
    private int limit;
    private int size;
    private int width;
    private int depth;
    private int mode;
    private final FishingCanvas owner;

    private FieldAccessor(FishingCanvas owner) {
        this.owner = owner;
        this.counter = 0;
        this.amount = 0;
        this.flag = 0;
        this.index = 0;
        this.limit = 0;
        this.size = 0;
        this.width = 0;
        this.depth = 0;
        this.mode = 0;
    }

    /** Retrieves the counter value. */
    public static int getCounter(FieldAccessor accessor) {
        return accessor.counter;
    }

    /** Retrieves the index. */
    public static int getIndex(FieldAccessor accessor) {
        return accessor.index;
    }

    /** Gets the flag byte. */
    public static byte getFlag(FieldAccessor accessor) {
        return accessor.flag;
    }

    /** Returns the current amount. */
    public static int getAmount(FieldAccessor accessor) {
        return accessor.amount;
    }

    /** Sets the counter to a given value. */
    public static int setCounter(FieldAccessor accessor, int value) {
        // The setters return the value just stored rather than the previous one, so a call can be
        // used inside an expression the way an assignment can.
        accessor.counter = value;
        return value;
    }

    /** Updates the amount. */
    public static int setAmount(FieldAccessor accessor, int value) {
        accessor.amount = value;
        return value;
    }

    /** Sets the index. */
    public static int setIndex(FieldAccessor accessor, int value) {
        accessor.index = value;
        return value;
    }

    /** Sets the limit value. */
    public static int setLimit(FieldAccessor accessor, int value) {
        accessor.limit = value;
        return value;
    }

    /** Returns the current size. */
    public static int getSize(FieldAccessor accessor) {
        return accessor.size;
    }

    /** Increases the amount by the given delta and returns the new total. */
    public static int addAmount(FieldAccessor accessor, int delta) {
        // This is plain int addition, so a total past Integer.MAX_VALUE wraps to a negative value
        // without any error.
        accessor.amount += delta;
        return accessor.amount;
    }

    /** Retrieves stored width. */
    public static int getWidth(FieldAccessor accessor) {
        return accessor.width;
    }

    /** Retrieves stored depth. */
    public static int getDepth(FieldAccessor accessor) {
        return accessor.depth;
    }

    /** Retrieves current mode. */
    public static int getMode(FieldAccessor accessor) {
        return accessor.mode;
    }

    /** Sets the size to a value. */
    public static int setSize(FieldAccessor accessor, int value) {
        accessor.size = value;
        return value;
    }

    /** Stores width. */
    public static int setWidth(FieldAccessor accessor, int value) {
        accessor.width = value;
        return value;
    }

    /** Stores depth. */
    public static int setDepth(FieldAccessor accessor, int value) {
        accessor.depth = value;
        return value;
    }

    /** Sets the mode and returns it. */
    public static int setMode(FieldAccessor accessor, int value) {
        accessor.mode = value;
        return value;
    }

    /** Creates a holder for the given owner; the tag argument is unused. */
    public FieldAccessor(FishingCanvas owner, AccessTag tag) {
        // Every instance starts with all its numeric values and the flag at zero, set by the
        // private constructor.
        this(owner);
    }

    /** Updates the flag value. */
    public static byte setFlag(FieldAccessor accessor, byte value) {
        accessor.flag = value;
        return value;
    }

    /** Decreases the counter by the given delta, storing as int. */
    public static int subtractCounter(FieldAccessor accessor, long delta) {
        // This narrows the same way as addCounter. For example, counter 5 minus delta 3000000000
        // is -2999999995 as a long, which is stored as 1294967301.
        int result = (int)(accessor.counter - delta);
        accessor.counter = result;
        return result;
    }

    /** Returns the current limit. */
    public static int getLimit(FieldAccessor accessor) {
        return accessor.limit;
    }

    /** Adds the given delta to the counter and returns the resulting counter value. */
    public static int addCounter(FieldAccessor accessor, long delta) {
        // The sum is computed as a long and only its low 32 bits are kept, so it wraps instead of
        // failing. For example, counter 2147483647 plus delta 1 gives 2147483648, which is stored
        // as -2147483648.
        int result = (int)(accessor.counter + delta);
        accessor.counter = result;
        return result;
    }
}
