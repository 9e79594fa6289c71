/*
 * Wires a parsed SmistamentoModel to the left, body and footer table models and two total labels,
 * then checks that an edit in one model shows up in the others, in the labels and in the undo
 * history. Every test parses a fresh copy of /ordine.smi, and the setup links the models to each
 * other before setting the labels.
 */
package org.obrania.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JLabel;
import javax.swing.undo.UndoManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obrania.util.Preferences;

/**
 * The table models joined as Smistamento.openFile joins them; the tests run in the Italian locale
 * (see pom.xml), so quantities read "1,500".
 */
public class SummaryTableModelsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SmistamentoModel model;
	/**
	 * A fresh Preferences for each test; the left-table test relies on its default leaving
	 * automatic distribution off.
	 */
	private Preferences preferences = new Preferences();
	private UndoManager undoManager = new UndoManager();
	private SummaryBodyTableModel body;
	private SummaryHeaderTableModel left;
	private SummaryFooterTableModel footer;
	private JLabel totalOrdered = new JLabel();
	private JLabel totalDispatched = new JLabel();

	@Before
	public void open() throws Exception {
		File file = folder.newFile("ordine.smi");
		Files.copy(getClass().getResourceAsStream("/ordine.smi"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		model = SmistamentoModel.parseFile(file);
		left = new SummaryHeaderTableModel(model, preferences);
		body = new SummaryBodyTableModel(model, undoManager);
		footer = new SummaryFooterTableModel(model);
		left.setSummaryBodyTableModel(body);
		body.setExternalTableModel(left, footer);
		body.setTotalLabel(totalDispatched);
		left.setTotalLabel(totalOrdered);
	}

	@Test
	public void editingAQuantityUpdatesTheTotalsAndCanBeUndone() {
		assertEquals(1, body.getPackages(0, 0));
		// Body cells are addressed as item row, user column; "7,5" uses the Italian decimal comma.
		body.setValueAt("7,5", 1, 1);

		assertEquals("7,500", body.getValueAt(1, 1));
		// 13,50 = the first user's 6 of this item plus the new 7,5; the dispatched total rises by
		// 11,25 from the 85,25 restored at the end.
		assertEquals("13,50", left.getValueAt(1, 6));
		assertEquals("49,00 \u20ac", footer.getValueAt(0, 1));
		assertEquals("Totale smistamento: 96,50 \u20ac", totalDispatched.getText());
		assertTrue(body.valueChanged(1, 1));
		assertFalse(body.valueChanged(0, 0));

		body.setValueAt("20", 0, 0);
		// 20 kg in 10 kg packages gives 2 packages.
		assertEquals(2, body.getPackages(0, 0));
		body.setValueAt("", 0, 0);
		assertNull(body.getValueAt(0, 0));
		// Clearing the cell removes the quantity, so the item total drops from 15 to the other
		// user's 5.
		assertEquals("5,00", left.getValueAt(0, 6));
		assertEquals(0, body.getPackages(0, 0));

		// Undos unwind in reverse: the clearing, then the 20, then the 7,5 edit.
		undoManager.undo();
		undoManager.undo();
		assertEquals("10,000", body.getValueAt(0, 0));
		undoManager.undo();
		assertNull(body.getValueAt(1, 1));
		assertEquals("Totale smistamento: 85,25 \u20ac", totalDispatched.getText());
	}

	@Test
	public void leftTableEditsUpdateTheDerivedColumnsAndTotalOrdered() {
		// For item 0: 1,50 packages is 15 kg dispatched over 10 kg packages, 75% is 15 of the 20
		// kg actual weight, and 5,00 is 20 minus 15 still to share.
		assertEquals("1,50", left.getValueAt(0, 5));
		assertEquals("75%", left.getValueAt(0, 8));
		assertEquals("5,00", left.getValueAt(0, 9));
		assertTrue(left.isCellEditable(0, 7));
		// Column 7, the actual weight, can be edited; the dispatched total in column 6 is
		// computed.
		assertFalse(left.isCellEditable(0, 6));

		left.setValueAt("3,00", 0, 4);
		assertTrue(totalOrdered.getText().endsWith(" 138,00 \u20ac"));
		left.setValueAt("15,00", 0, 7);
		// Actual 15 against dispatched 15 gives 100% and an empty remaining cell.
		assertEquals("100%", left.getValueAt(0, 8));
		assertEquals("", left.getValueAt(0, 9));
		left.setValueAt("0,00", 0, 7);
		// An actual weight of 0 makes getWeightCoverPercentage return -1, shown as "-".
		assertEquals("-", left.getValueAt(0, 8));
		left.setValueAt("0,00", 0, 3);
		// A package weight of 0 makes getResultingPackages return 0.
		assertEquals("0,00", left.getValueAt(0, 5));
		// Without automatic distribution the members keep their quantities.
		assertEquals("10,000", body.getValueAt(0, 0));
	}

	@Test
	public void distributionCanBeUndoneAndRedone() {
		preferences.setAutomaticallyDistributeQty(true);
		left.setValueAt("30,00", 0, 7);
		// Raising the actual weight to 30 against 15 dispatched scales every share by 2: 10
		// becomes 20 and 5 becomes 10.
		assertEquals("20,000", body.getValueAt(0, 0));
		assertEquals("10,000", body.getValueAt(0, 1));
		assertEquals("30,00", left.getValueAt(0, 6));

		// The whole distribution is one undoable edit: a single undo restores both users and the
		// total.
		assertTrue(undoManager.canUndo());
		undoManager.undo();
		assertEquals("10,000", body.getValueAt(0, 0));
		assertEquals("5,000", body.getValueAt(0, 1));
		assertEquals("15,00", left.getValueAt(0, 6));
		undoManager.redo();
		assertEquals("20,000", body.getValueAt(0, 0));
		assertEquals("10,000", body.getValueAt(0, 1));

		// With nothing ordered of an item there is nothing to share: its zero stays.
		body.setValueAt("0", 1, 0);
		left.setValueAt("12,00", 1, 7);
		assertEquals("0,000", body.getValueAt(1, 0));
	}
}
