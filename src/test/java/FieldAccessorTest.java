import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FieldAccessorTest {

    @Test
    public void counterArithmeticKeepsTheLow32Bits() {
        FieldAccessor fish = new FieldAccessor(null, new AccessTag());
        assertEquals(15, FieldAccessor.addCounter(fish, 15));
        assertEquals(10, FieldAccessor.subtractCounter(fish, 5));
        FieldAccessor.setCounter(fish, Integer.MAX_VALUE);
        assertEquals(Integer.MIN_VALUE, FieldAccessor.addCounter(fish, 1));
        FieldAccessor.setCounter(fish, 5);
        assertEquals(1294967301, FieldAccessor.subtractCounter(fish, 3000000000L));
        assertEquals(1294967301, FieldAccessor.getCounter(fish));
    }
}
