/*
 * Tests SmistamentoModel's save-and-reopen round trip and its merge of another file. Each test
 * starts from a fresh copy of the /ordine.smi resource in a temporary folder, and write builds
 * further files there from literal text. The literals show the layout the parser reads: a users
 * line of id|name|email|phone records split by ';', a line of ';'-led user ids for the user
 * orders, and one line per item of id|description|price|unit|package weight|packages|finished
 * followed by ';'-separated fields for the listed users.
 */
package org.obrania.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmistamentoModelTest {

	/**
	 * Three users; the third ends with an empty phone field, which must read back as "".
	 */
	private static final String USERS = "u1|Mario Rossi|mario@example.org|333111;u2|Anna Bianchi|anna@example.org|333222;u3|Luca Verdi|luca@example.org|\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SmistamentoModel model;

	@Before
	public void open() throws Exception {
		File file = folder.newFile("ordine.smi");
		Files.copy(getClass().getResourceAsStream("/ordine.smi"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		model = SmistamentoModel.parseFile(file);
	}

	private File write(String name, String content) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void savedFileReopensWithTheSameValues() throws Exception {
		// Edits the second user's quantity of the second item and finishes the first item, so the
		// reopened file must keep both, with the edited cell's original quantity reading back as
		// null.
		model.getUserOrder(1).setQuantity(model.getOrderItem(1), 7.5);
		model.getOrderItem(0).setFinished(true);
		File saved = new File(folder.getRoot(), "salvato.smi");
		model.saveOnFile(saved);

		SmistamentoModel reopened = SmistamentoModel.parseFile(saved);
		assertEquals("101", reopened.getIdDataOrdine());
		assertEquals(3, reopened.getUsersMap().size());
		assertEquals("", reopened.getUsersMap().get("u3").getPhone());
		assertEquals(2, reopened.getUserOrderCount());
		assertEquals("u2", reopened.getUserOrder(1).getUser().getId());
		OrderItem apples = reopened.getOrderItem(0);
		assertEquals("Mele Golden", apples.getDescription());
		assertEquals(2.0, apples.getPrice(), 0);
		assertEquals(10.0, apples.getPackageWeight(), 0);
		assertTrue(apples.isFinished());
		// 15 is the users' quantities summed; 20 is the actual weight, which OrderItem starts at
		// package weight 10 times the ordered packages, so 2 packages.
		assertEquals(15.0, apples.getTotalWeight(), 0);
		assertEquals(20.0, apples.getActualTotalWeight(), 0);
		assertEquals(7.5, reopened.getUserOrder(1).getQuantity(reopened.getOrderItem(1)), 0);
		assertNull(reopened.getUserOrder(1).getOriginalQuantity(reopened.getOrderItem(1)));

		// A model without an order id writes no #ORDER line and reads back without one.
		reopened.setIdDataOrdine(null);
		reopened.saveOnFile(saved);
		// The text starts with "u" because, with no #ORDER line, the users line led by u1 comes
		// first.
		assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).startsWith("u"));
		assertNull(SmistamentoModel.parseFile(saved).getIdDataOrdine());
	}

	@Test
	public void mergeTakesOverTheItemsFinishedInTheOtherFile() throws Exception {
		// The other file has user orders for u1 and u3 only and marks it1 finished.
		model.mergeFile(write("altro.smi", USERS + ";u1;u3\n"
				+ "it1|Mele Golden|2.5|kg|12.0|3.0|true;12.0|10.0;8.0|\n"
				+ "it2|Arance|1.5|kg|15.0|1.0|false;1.0|1.0;2.0|\n"));

		OrderItem apples = model.getOrderItem(0);
		assertTrue(apples.isFinished());
		assertEquals(2.5, apples.getPrice(), 0);
		assertEquals(12.0, apples.getPackageWeight(), 0);
		assertEquals(3.0, apples.getOrderedPackages(), 0);
		// 36 = 12 kg package weight times 3 packages, both taken from the other file.
		assertEquals(36.0, apples.getActualTotalWeight(), 0);
		assertEquals(12.0, model.getUserOrder(0).getQuantity(apples), 0);
		assertEquals(10.0, model.getUserOrder(0).getOriginalQuantity(apples), 0);
		// u2 has no order in the other file, so loses the item; u3 gets a new column.
		assertNull(model.getUserOrder(1).getQuantity(apples));
		assertEquals(3, model.getUserOrderCount());
		assertEquals("u3", model.getUserOrder(2).getUser().getId());
		assertTrue(model.getUsersWithOrder().contains("u3"));
		assertEquals(8.0, model.getUserOrder(2).getQuantity(apples), 0);
		// 20 = u1's 12 plus u3's 8, with u2's share gone.
		assertEquals(20.0, apples.getTotalWeight(), 0);
		// Items not finished there keep this file's values.
		assertEquals(6.0, model.getUserOrder(0).getQuantity(model.getOrderItem(1)), 0);
	}

	@Test
	public void mergeRefusesUnknownOrTwiceFinishedItemsAndChangesNothing() throws Exception {
		// The first set names it9, an item this file lacks; the second finishes it3 alongside it1.
		String[] refused = {
				"it1|Mele Golden|2.5|kg|12.0|3.0|true;12.0|\nit9|Kiwi|3.0|kg|5.0|1.0|true;1.0|\n",
				"it1|Mele Golden|2.5|kg|12.0|3.0|true;12.0|\nit3|Parmigiano|18.5|kg|1.0|3.0|true;1.0|\n" };
		for (String items : refused) {
			try {
				model.mergeFile(write("altro.smi", USERS + ";u1\n" + items));
				// fail throws AssertionError, which catch (Exception) does not catch, so an
				// accepted merge still fails the test.
				fail("merge accepted " + items);
			} catch (Exception e) {
				// The refusal is recognised by a fixed phrase in the message, so rewording that
				// message breaks this check.
				assertTrue(e.getMessage(), e.getMessage().contains("l'unione viene annullata"));
			}
			// Checked after each refused file: unchanged finished flag, price and quantity show a
			// refused merge alters nothing.
			assertFalse(model.getOrderItem(0).isFinished());
			assertEquals(2.0, model.getOrderItem(0).getPrice(), 0);
			assertEquals(10.0, model.getUserOrder(0).getQuantity(model.getOrderItem(0)), 0);
		}
	}
}
