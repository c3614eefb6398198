import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The integer square root that the hit checks rest on. */
public class IntMathTest {

	@Test
	public void largeMagnitudesGiveTheirRoot() {
		// Exact squares up to 400000000 must give their root exactly.
		assertEquals(10000, IntMath.sqrt(100000000));
		assertEquals(20000, IntMath.sqrt(400000000));
	}
}
