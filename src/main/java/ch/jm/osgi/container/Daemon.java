/*
 * Runs an Application either from the command line or under the Commons Daemon lifecycle. The
 * application field is the only state: non-null means running, initialize sets it and terminate
 * clears it. Starting from main blocks until the application ends, while stopping either stops an
 * application this process holds or asks a running one to stop over the shutdown socket.
 */
package ch.jm.osgi.container;

import java.io.IOException;

import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;

/**
 * Daemon that supports running as a Windows service using Apache Commons Daemon.
 *
 */
public class Daemon implements org.apache.commons.daemon.Daemon {

	/**
	 * One instance serves main, so windowsStart and windowsStop in the same JVM share one
	 * application field.
	 */
	private static final Daemon INSTANCE = new Daemon();

	/**
	 * Volatile so that a stop on another thread sees the value a start set.
	 */
	private volatile Application application;

	public static void main(String[] args) {
		String cmd = "start";
		// With no argument cmd stays "start"; any other first argument, not only "stop", stops.
		if (args != null && args.length > 0) {
			cmd = args[0];
		}
		if ("start".equals(cmd)) {
			INSTANCE.windowsStart(args);
		} else {
			INSTANCE.windowsStop();
		}
	}

	private void windowsStart(String[] args) {
		initialize(args);
		try {
			// Blocks until the application ends; a failed start has already thrown
			// BootstrapException before this point.
			application.waitForShutdown();
		} catch (InterruptedException e) {
			System.err.println("waitForShutdown() was interrupted!");
		}
	}

	private void windowsStop() {
		terminate();
	}

	/**
	 * Does nothing if already running. A null start code means success. Any other code drops the
	 * application, so the daemon is not running, and aborts with BootstrapException.
	 */
	private void initialize(String[] args) {
		if (!isRunning()) {
			application = new ApplicationImpl();
			Integer startCode = application.start(args);
			if(startCode != null) {
				application = null;
				throw new BootstrapException("Could not start daemon! Exit code: " + startCode);
			}
		}
	}

	private int terminate() {
		if (isRunning()) {
			int exitCode = application.stop();
			application = null;
			return exitCode;
		} else {
			// This process holds no application, as in a separate stop process, so the running one
			// is asked to stop remotely.
			return remoteTerminate();
		}
	}

	private int remoteTerminate() {
		try {
			SocketShutdown.remoteShutdown();
			return 0;
		} catch (IOException ioe) {
			error("Error trying to remotely terminate the daemon: "
					+ ioe.getMessage(), ioe);
			return -1;
		}
	}

	private void error(String message, Throwable t) {
		System.err.println(message);
		t.printStackTrace();
	}

	public boolean isRunning() {
		return (application != null);
	}


	@Override
	public void init(DaemonContext context) throws DaemonInitException, Exception {
		System.out.println("init(DaemonContext)");
	}


	@Override
	public void start() throws Exception {
		System.out.println("start()");
		// Unlike main, this returns without waiting for shutdown.
		initialize(null);
	}


	@Override
	public void stop() throws Exception {
		System.out.println("stop()");
		terminate();
	}


	@Override
	public void destroy() {
		System.out.println("destroy()");
	}
}
