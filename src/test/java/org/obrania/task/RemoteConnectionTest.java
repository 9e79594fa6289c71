/*
 * Drives RemoteConnection through a GoGasStandIn that serves one temporary folder for the whole
 * class. The tests check the listing of order types and orders, the download of an order file, a
 * round trip of an edited quantity, and how failures reach the caller. JUnit builds a new instance
 * for each test, so each test gets fresh Preferences and a connection bound to them, which connect
 * hands to the server object before the test runs.
 */
package org.obrania.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obrania.exception.ConnectionException;
import org.obrania.model.OrderModelItem;
import org.obrania.model.SmistamentoModel;
import org.obrania.util.Preferences;

/**
 * RemoteConnection against the Go!Gas stand-in (stubs/GoGasServer.java), started on a free
 * loopback port with a copy of its data.
 */
public class RemoteConnectionTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static GoGasStandIn server;

	private Preferences preferences = new Preferences();
	private RemoteConnection connection = new RemoteConnection(preferences);

	@BeforeClass
	public static void startServer() throws Exception {
		server = new GoGasStandIn(folder.getRoot().toPath());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void connect() {
		server.connect(preferences);
		// Removes an earlier download from the working directory, so a file found there after
		// getOrder was written during this test.
		new File("downloads", "ordine_102.smi").delete();
	}

	@Test
	public void downloadListsTypesAndClosedOrdersAndFetchesTheFile() throws Exception {
		List<OrderModelItem> types = connection.getOrderTypes();
		assertEquals("1", types.get(0).getId());
		assertEquals("Frutta e verdura", types.get(0).toString());

		List<OrderModelItem> orders = connection.getOrders("1");
		assertEquals(2, orders.size());
		assertEquals("102", orders.get(1).getId());
		assertEquals("2026-12-04", orders.get(1).toString());

		File file = connection.getOrder("102");
		// The download lands in downloads under the working directory, named ordine_ plus the
		// order id.
		assertEquals(new File("downloads", "ordine_102.smi").getAbsolutePath(), file.getAbsolutePath());
		SmistamentoModel model = SmistamentoModel.parseFile(file);
		assertEquals("102", model.getIdDataOrdine());
		assertEquals("Carote", model.getOrderItem(1).getDescription());
	}

	@Test
	public void uploadedQuantitiesComeBackInTheNextDownload() throws Exception {
		File file = connection.getOrder("102");
		SmistamentoModel model = SmistamentoModel.parseFile(file);
		// User 1's quantity of item 0 is written into the downloaded file, which sendOrder then
		// uploads.
		model.getUserOrder(1).setQuantity(model.getOrderItem(0), 9.5);
		model.saveOnFile(file);
		assertTrue(connection.sendOrder("102", file));

		// With the local copy deleted, the 9.5 read back can only come from the new download.
		file.delete();
		SmistamentoModel again = SmistamentoModel.parseFile(connection.getOrder("102"));
		assertEquals(9.5, again.getUserOrder(1).getQuantity(again.getOrderItem(0)), 0);
	}

	@Test
	public void errorsReachTheCaller() throws Exception {
		preferences.setGoGasPassword("sbagliata");
		try {
			connection.getOrderTypes();
			fail("wrong credentials accepted");
		} catch (ConnectionException e) {
			assertEquals(403, e.getCode());
		}

		// An empty password is expected to fail with code 0, which no HTTP response carries.
		preferences.setGoGasPassword("");
		try {
			connection.getOrders("1");
			fail("empty settings accepted");
		} catch (ConnectionException e) {
			assertEquals(0, e.getCode());
		}

		// A file of another order comes back with "error": true.
		preferences.setGoGasPassword("gas2026");
		// Restores the accepted password, then fetches order 102's file to send under another id.
		File file = connection.getOrder("102");
		try {
			connection.sendOrder("201", file);
			fail("a file of order 102 was accepted for 201");
		} catch (Exception e) {
			assertNotNull(e.getMessage());
			// Any exception type passes; only its message is checked, which must begin with
			// FileNonValido and a space.
			assertTrue(e.getMessage(), e.getMessage().startsWith("FileNonValido "));
		}
	}
}
