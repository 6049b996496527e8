/*
 * Runs an Application in the foreground and exits the JVM with its failed start code, its shutdown
 * code, or -1 on any throwable.
 */
package ch.jm.osgi.container;

public class Main {


	public static void main(String[] args) {
		try {
			Application app = new ApplicationImpl();
			Integer startCode = app.start(args);
			if (startCode != null) {
				System.exit(startCode);
			}
			int exitCode = app.waitForShutdown();
			System.exit(exitCode);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(-1);
		}
	}

}
