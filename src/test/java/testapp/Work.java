package testapp;

/**
 * Plain methods that the requests call, traced as POJOs when POJO profiling is on.
 */
public class Work {

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void fail(String message) {
		sleep(60);
		throw new IllegalStateException(message);
	}

	public static void failFast(String message) {
		throw new IllegalStateException(message);
	}
}
