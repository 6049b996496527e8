package ch.jm.osgi.container;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessControlException;
import java.util.UUID;

public class SocketShutdown {

	/**
	 * The separator is part of the constant. The reply reads "STOPPED;<exitCode>", for example
	 * "STOPPED;0".
	 */
	private final static String STOPPED = "STOPPED;";
	private final static String STOPPING = "STOPPING";
	private final static String PROTOCOL_ENCODING = "US-ASCII";
	private final static String SHUTDOWN_COMMAND = "SHUTDOWN";

	private final Application application;
	private final int port;
	private final File portFile;

	private final String password;

	public SocketShutdown(Application application, int port, File portFile) {


		this.application = application;
		this.port = port;
		this.portFile = portFile;
		// A new random password on every start means only readers of the port file can send a
		// valid command.
		password = createPassword();
	}


	private String createPassword() {
		return UUID.randomUUID().toString();
	}


	public static int remoteShutdown() throws IOException {
		BootstrapConfiguration config = new BootstrapConfiguration(false);
		return remoteShutdown(config.getShutdownSocketFile());
	}


	/**
	 * The port file holds one line "<port>;<password>", for example "51234;<uuid>". A missing file
	 * means nothing is running, and 0 is returned. A connection closed with no reply at all, as
	 * after a wrong password, throws IOException.
	 */
	public static int remoteShutdown(File portFile) throws IOException {
		if (!portFile.isFile()) {
			System.out.println("Application is not running!");
		} else {
			BufferedReader r = new BufferedReader(new InputStreamReader(
					new FileInputStream(portFile)));
			try {
				String info = r.readLine();
				String[] parts = info.split(";");
				int port = Integer.parseInt(parts[0]);
				String password = parts[1];
				String command = SHUTDOWN_COMMAND + ";" + password;

				long start = System.currentTimeMillis();
				int exitCode = 0;
				Socket s = new Socket(InetAddress.getLocalHost(), port);
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(s.getInputStream(),
									PROTOCOL_ENCODING));
					// Sent without a newline. The server stops reading after exactly as many
					// characters as the command has.
					s.getOutputStream().write(
							command.getBytes(PROTOCOL_ENCODING));
					String line;
					boolean replied = false;
					// Reads replies until the server closes the connection after sending STOPPED.
					while ((line = reader.readLine()) != null) {
						replied = true;
						if (STOPPING.equals(line)) {
							System.out.println("Application is stopping...");
						} else if (line.startsWith(STOPPED)) {
							parts = line.split(";");
							exitCode = Integer.parseInt(parts[1]);
						} else {
							System.out.println("Unknown reply: " + line);
						}
					}
					// The server closes the connection without a reply when it rejects the command.
					if (!replied) {
						throw new IOException("The application did not accept the shutdown command");
					}
				} finally {
					try {
						s.close();
					} catch (Exception e) {
					}
				}
				long duration = System.currentTimeMillis() - start;
				System.out.println("Application has stopped in "
						+ duration + " ms. Exit code: " + exitCode);
				return exitCode;
			} finally {
				try {
					r.close();
				} catch (Exception e) {
				}
			}
		}
		return 0;
	}

	public void startSocket() throws IOException {

		// Backlog of 1, bound to the local host address. Port 0 lets the system choose a free
		// port.
		ServerSocket shutdownSocket = new ServerSocket(port, 1,
				InetAddress.getLocalHost());

		int effPort = port;
		if (effPort == 0) {
			effPort = shutdownSocket.getLocalPort();
		}

		if (portFile != null) {
			Writer w = new OutputStreamWriter(new FileOutputStream(portFile));
			try {
				w.write(Integer.toString(effPort));
				w.write(';');
				w.write(password);
			} finally {
				w.close();
			}
			// Removed at normal JVM exit, so no leftover file points to a closed port.
			portFile.deleteOnExit();
		}

		/*
		 * Create the thread that will listen on the shutdown socket port and
		 * shutdown the application when requested.
		 */
		Thread thread = new ShutdownSocketThread(shutdownSocket);
		// A daemon thread, so the listener never keeps the JVM alive on its own.
		thread.setDaemon(true);
		thread.start();
	}


	private class ShutdownSocketThread extends Thread {

		private ServerSocket shutdownSocket;

		public ShutdownSocketThread(ServerSocket shutdownSocket) {
			super(ShutdownSocketThread.class.getSimpleName());
			this.shutdownSocket = shutdownSocket;
		}

		@Override
		public void run() {

			/*
			 * Accept a connection on the socket and read from the socket. If a
			 * shutdown command was received then process it and stop the
			 * application.
			 */
			String shutdownCommand = SHUTDOWN_COMMAND + ";" + SocketShutdown.this.password;
			try {
				while (true) {
					Socket socket = null;
					InputStream stream = null;
					Writer writer = null;
					try {
						socket = shutdownSocket.accept();
						// A silent client times out after ten seconds. The read failure is treated
						// as end of input.
						socket.setSoTimeout(10 * 1000); // Ten seconds
						stream = socket.getInputStream();
						writer = new OutputStreamWriter(socket.getOutputStream(), PROTOCOL_ENCODING);
					} catch (AccessControlException ace) {
						BootstrapLog.warn("Application shutdown socket: security exception: "
								+ ace.getMessage(), ace);
						continue;
					} catch (IOException ioe) {
						BootstrapLog.error("Application shutdown socket: accept: ", ioe);
						// Any accept failure ends the whole process with status 1.
						System.exit(1);
					}

					try {
						/*
						 * Read the command. Reading stops at a control
						 * character, at end of stream or once as many
						 * characters as the expected command has were read.
						 */
						StringBuilder command = new StringBuilder();
						// Reads at most the command's length. Extra trailing input is never read,
						// so a longer message starting with the command still matches.
						int expected = shutdownCommand.length();
						while (expected > 0) {
							int ch1;
							try {
								ch1 = stream.read();
							} catch (IOException e) {
								BootstrapLog.warn("Application shutdown socket:  read: ", e);
								ch1 = -1;
							}

							// Characters below 32 and -1 end the command, so a trailing newline is
							// tolerated.
							if (ch1 < 32) // Control character or EOF
								break;

							command.append((char) ch1);
							expected--;
						}

						/*
						 * No further input is read from the client.
						 */
						socket.shutdownInput();

						boolean match = shutdownCommand.equals(command.toString());

						/*
						 * Stop the application if we received a valid command.
						 * Otherwise, just close the socket and continue so we
						 * can accept more connections.
						 */
						if (match) {
							// Sent before stopping, so the client can report progress while stop()
							// runs.
							writer.write(STOPPING + "\n");
							writer.flush();
							BootstrapLog.info("Application shutdown socket: received shutdown command. Stopping framework...");

							long start = System.currentTimeMillis();
							int exitCode = application.stop();
							long duration = System.currentTimeMillis() - start;

							BootstrapLog.info("Application shutdown complete in "
									+ duration + " ms. Exit code: " + exitCode);
							writer.write(STOPPED + exitCode + "\n");
							writer.flush();
							// Only one shutdown is served. Leaving the loop closes the server
							// socket.
							break;
						} else {
							BootstrapLog.warn("Application shutdown socket:  Invalid command '"
									+ command.toString() + "' received");
						}
					} finally {
						try {
							socket.close();
						} catch (IOException e) {
							// Ignore
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					shutdownSocket.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
	}
}
