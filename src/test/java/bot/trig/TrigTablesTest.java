package bot.trig;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrigTablesTest {

	/** The step between two cosines of the table. */
	private static final double STEP = 1.0 / 131071;

	/** One step of the cosine moves its angle by at most sqrt(2 * step). */
	private static final double ANGLE_STEP = Math.sqrt(2 * STEP);

	@BeforeClass
	public static void fillTables() {
		TrigTables.fillTables();
	}

	@Test
	public void tablesMatchJavaLangMathWithinTheirStep() {
		for (double v = -1; v <= 1; v += 0.001) {
			assertEquals("cos(acos) " + v, v, Math.cos(TrigTables.acos(v)), STEP);
			assertEquals("acos " + v, Math.acos(v), TrigTables.acos(v), ANGLE_STEP);
			assertEquals("asin " + v, Math.asin(v), TrigTables.asin(v), ANGLE_STEP);
		}
		for (double v = -50; v <= 50; v += 0.05) {
			assertEquals("atan " + v, Math.atan(v), TrigTables.atan(v), ANGLE_STEP);
		}
		// Starts just past -pi, where the same point could come out as pi from one function and
		// -pi from the other.
		for (double a = -Math.PI + 0.001; a <= Math.PI; a += 0.01) {
			final double x = 70 * Math.sin(a);
			final double y = 70 * Math.cos(a);
			// Arguments are (x, y) with x from sin(a), so both results should equal a.
			assertEquals("atan2 " + a, Math.atan2(x, y), TrigTables.atan2(x, y), ANGLE_STEP);
		}
	}
}
