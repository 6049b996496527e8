package ch.jm.osgi.container;

/**
 * Starts the Application by calling the Daemon.
 *
 */
public class Start {

	public static void main(String[] args) {
		// Always passes "start", so the given arguments are ignored.
		Daemon.main(new String[] { "start" });
	}
}
