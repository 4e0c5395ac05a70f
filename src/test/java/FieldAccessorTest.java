/*
 * Checks that FieldAccessor's static x helpers keep 32-bit wraparound, on an accessor built from
 * null and an AccessTag.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FieldAccessorTest {

    @Test
    public void xArithmeticKeepsTheLow32Bits() {
        FieldAccessor fish = new FieldAccessor(null, new AccessTag());
        assertEquals(15, FieldAccessor.addX(fish, 15));
        assertEquals(10, FieldAccessor.subtractX(fish, 5));
        FieldAccessor.setX(fish, Integer.MAX_VALUE);
        assertEquals(Integer.MIN_VALUE, FieldAccessor.addX(fish, 1));
        FieldAccessor.setX(fish, 5);
        // 5 − 3000000000 is −2999999995, and adding 2^32 gives 1294967301, which getX then also
        // returns.
        assertEquals(1294967301, FieldAccessor.subtractX(fish, 3000000000L));
        assertEquals(1294967301, FieldAccessor.getX(fish));
    }
}
