package testapp;

/**
 * The smallest program to attach the agent to: prints, sleeps the given milliseconds, prints.
 */
public class Tiny {

	public static void main(String[] args) throws InterruptedException {
		System.out.println("tiny started");
		Thread.sleep(Long.parseLong(args[0]));
		System.out.println("tiny finished");
	}
}
