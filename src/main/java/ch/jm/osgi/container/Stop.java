package ch.jm.osgi.container;

/**
 * Stops the Application by calling the daemon.
 *
 */
public class Stop {

	public static void main(String[] args) {
		// A fresh process has no running application, so this stops through the socket.
		Daemon.main(new String[] { "stop" });
	}
}
