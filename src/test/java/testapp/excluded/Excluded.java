package testapp.excluded;

import testapp.Work;

/**
 * Its package is named in exclude.pojo by the POJO test, so it is never profiled.
 */
public class Excluded {

	public static void sleep(long ms) {
		Work.sleep(ms);
	}
}
