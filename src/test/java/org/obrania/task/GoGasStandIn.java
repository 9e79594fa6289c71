/*
 * Starts the Go!Gas server script stubs/GoGasServer.java as a separate java process on a free
 * loopback port, serving a copy of stubs/gogas-data, and returns once it accepts connections.
 * Tests then call connect to aim Preferences at it and stop to end the process.
 */
package org.obrania.task;

import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.obrania.util.Preferences;

/**
 * The Go!Gas stand-in (stubs/GoGasServer.java), started on a free loopback port with a copy of
 * its data in the given folder.
 */
public class GoGasStandIn {

	public final Path data;
	public final String baseUrl;
	private final Process server;

	public GoGasStandIn(Path data) throws Exception {
		this.data = data;
		// Falls back to the working directory when the basedir property is unset.
		Path stubs = Paths.get(System.getProperty("basedir", "."), "stubs");
		try (Stream<Path> files = Files.walk(stubs.resolve("gogas-data"))) {
			for (Path source : (Iterable<Path>) files::iterator) {
				// Files.walk lists a directory before its contents, so each directory exists under
				// data before a file is copied into it.
				Path target = data.resolve(stubs.resolve("gogas-data").relativize(source).toString());
				if (Files.isDirectory(source)) {
					Files.createDirectories(target);
				} else {
					Files.copy(source, target);
				}
			}
		}
		int port;
		// Port 0 lets the system pick a free port; the socket is closed so the server process can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				stubs.resolve("GoGasServer.java").toString(), String.valueOf(port), data.toString()).inheritIO().start();
		baseUrl = "http://127.0.0.1:" + port;
		// Polls up to 300 times, 100 ms apart, returning on the first successful connection.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		fail("the Go!Gas stand-in did not start");
	}

	/** Points the preferences at this stand-in, with its referente's credentials. */
	public void connect(Preferences preferences) {
		preferences.setGoGasBaseUrl(baseUrl);
		preferences.setGoGasUsername("referente");
		preferences.setGoGasPassword("gas2026");
	}

	public void stop() {
		// destroy asks the process to end and does not wait for it.
		server.destroy();
	}
}
