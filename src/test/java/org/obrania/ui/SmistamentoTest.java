/*
 * Runs the Smistamento window on the event thread against a fresh copy of the ordine.smi resource
 * and checks what a user sees through its menus, dialogs, tables and keyboard. Each test starts
 * with no smistamento.properties and finds the three tables in component order as left, body and
 * footer. Steps that may open a modal dialog go through later, and answer then finds that dialog
 * and replies to it, so a test reads as a user's sequence of clicks. Two @After methods dispose
 * the frame and stop any server that was started.
 */
package org.obrania.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obrania.model.SmistamentoModel;
import org.obrania.task.GoGasStandIn;
import org.obrania.util.Preferences;

/**
 * The main window under a display (xvfb-run, see README), started as main starts it.
 */
public class SmistamentoTest {

	/**
	 * A new folder per test, so copied order files, backups and server data never carry over
	 * between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File file;
	private Smistamento frame;
	private JTable left;
	private JTable body;
	private JTable footer;
	private GoGasStandIn server;

	@Before
	public void startWithoutPreferences() throws Exception {
		// Tests that save Preferences write this file in the working directory, so removing it
		// keeps one test's columns or Go!Gas settings out of the next.
		new File("smistamento.properties").delete();
		start();
	}

	private void start() throws Exception {
		file = new File(folder.getRoot(), "ordine.smi");
		// REPLACE_EXISTING lets start run again on the same path and resets the file to the
		// resource's content.
		Files.copy(getClass().getResourceAsStream("/ordine.smi"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		frame = onEdt(() -> new Smistamento(new String[] { file.getPath() }));
		findTables();
	}

	private void findTables() {
		List<JTable> tables = new ArrayList<>();
		// The fields rely on depth-first component order being left, body, footer. Tests call this
		// again after another file is opened, so the fields point at the tables shown then.
		collect(frame.getContentPane(), JTable.class, tables);
		left = tables.get(0);
		body = tables.get(1);
		footer = tables.get(2);
	}

	/** Restarts the window with its preferences pointing at a new Go!Gas stand-in. */
	private void connectToGoGas() throws Exception {
		server = new GoGasStandIn(folder.newFolder("gogas").toPath());
		Preferences preferences = new Preferences();
		server.connect(preferences);
		// The saved file is what the restarted window finds, because start builds a new
		// Smistamento after close disposes this one.
		preferences.save();
		close();
		start();
	}

	@After
	public void close() throws Exception {
		// Runs after every test and is also called mid-test to restart; each call disposes the
		// frame that start made last.
		onEdt(() -> {
			frame.dispose();
			return null;
		});
	}

	@After
	public void stopGoGas() {
		if (server != null) {
			server.stop();
		}
	}

	private static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		// invokeAndWait blocks until the task ends, so a task that opens a modal dialog would hang
		// the test; such steps use later instead.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	private static <T> void collect(Container container, Class<T> type, List<T> found) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			} else if (c instanceof Container) {
				collect((Container) c, type, found);
			}
		}
	}

	private static Component find(Container container, Predicate<Component> which) {
		for (Component c : container.getComponents()) {
			// Checks each component before its children and returns the first depth-first match,
			// or null.
			Component found = which.test(c) ? c : c instanceof Container ? find((Container) c, which) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Runs task on the event thread; returns when it ends or when it has opened a modal dialog. */
	private static void later(Runnable task) throws Exception {
		SwingUtilities.invokeLater(task);
		// The empty task queues behind the real one. It runs when that task ends, or sooner when
		// the task opens a modal dialog, because the dialog's own event loop keeps dispatching the
		// queue.
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	/** Waits until condition gives something other than null or false, and returns it. */
	private static <T> T waitFor(Callable<T> condition) throws Exception {
		// 300 tries 50 ms apart give about 15 seconds. Each check runs on the event thread, and a
		// null or false result means try again.
		for (int i = 0; i < 300; i++) {
			T result = onEdt(condition);
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** The component that matches in a dialog on screen, or null. */
	private static Component inDialogNow(Predicate<Component> which) {
		for (Window w : Window.getWindows()) {
			Component found = w instanceof JDialog && w.isShowing() ? find(w, which) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits for a dialog on screen that holds a component which matches, and returns it. */
	private static Component inDialog(Predicate<Component> which) throws Exception {
		return waitFor(() -> inDialogNow(which));
	}

	/**
	 * Answers the dialog on screen: a file chooser with a File, an option pane with an option, any
	 * other dialog by pressing the button named. Returns the option pane's message.
	 */
	private static Object answer(Object answer) throws Exception {
		// The answer's type picks the target: a File looks for a file chooser, an Integer such as
		// JOptionPane.YES_OPTION for an option pane, and anything else for a button with that
		// text, so answer("Aggiungi") clicks the Aggiungi button.
		Component target = inDialog(answer instanceof File ? JFileChooser.class::isInstance
				: answer instanceof Integer ? JOptionPane.class::isInstance
						: c -> c instanceof JButton && answer.equals(((JButton) c).getText()));
		// Answering through later keeps the test going when the answer opens the next dialog, such
		// as a save error after a confirmation.
		later(() -> {
			// Setting an option pane's value closes the dialog that JOptionPane's show methods
			// built around it.
			if (target instanceof JFileChooser) {
				((JFileChooser) target).setSelectedFile((File) answer);
				((JFileChooser) target).approveSelection();
			} else if (target instanceof JOptionPane) {
				((JOptionPane) target).setValue(answer);
			} else {
				((JButton) target).doClick();
			}
		});
		// Read from the pane kept in target, so tests can check an error or success text after the
		// dialog closed.
		return target instanceof JOptionPane ? ((JOptionPane) target).getMessage() : null;
	}

	private String label(String start) {
		// String.valueOf turns a label with no text into "null", so the startsWith test needs no
		// null check.
		return ((JLabel) find(frame.getContentPane(),
				c -> c instanceof JLabel && String.valueOf(((JLabel) c).getText()).startsWith(start))).getText();
	}

	/** Enters a quantity in a body cell as the cell editor does. */
	private void enter(String value, int row, int column) throws Exception {
		// Waits for setValueAt to finish, since tests read the body and footer right after.
		onEdt(() -> {
			body.setValueAt(value, row, column);
			return null;
		});
	}

	private void focusBody() throws Exception {
		onEdt(() -> {
			frame.toFront();
			body.requestFocus();
			return null;
		});
		// toFront and requestFocus do not give focus at once, so this polls for up to 5 seconds.
		// Robot's keys go to the focus owner.
		for (int i = 0; i < 100 && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != body; i++) {
			Thread.sleep(50);
		}
		assertTrue("the table has no keyboard focus", body.isFocusOwner());
	}

	private void select(int row, int column, int toRow, int toColumn) throws Exception {
		onEdt(() -> {
			// A single cell is selected first and then extended with extend set, like a click and
			// a shift-click, so select(0, 0, 1, 1) selects the top-left two-by-two block.
			body.changeSelection(row, column, false, false);
			body.changeSelection(toRow, toColumn, false, true);
			return null;
		});
	}

	private JMenuItem item(String text) {
		JMenuBar bar = frame.getJMenuBar();
		for (int m = 0; m < bar.getMenuCount(); m++) {
			JMenuItem found = item(bar.getMenu(m), text);
			if (found != null) {
				return found;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	private static JMenuItem item(JMenu menu, String text) {
		for (Component c : menu.getMenuComponents()) {
			// A JMenu is also a JMenuItem, so a submenu whose own text matches is returned only
			// when nothing inside it matches.
			if (c instanceof JMenu && item((JMenu) c, text) != null) {
				return item((JMenu) c, text);
			}
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
				return (JMenuItem) c;
			}
		}
		return null;
	}

	private void click(String text) throws Exception {
		// Goes through later because many menu actions open a modal dialog that the test answers
		// next.
		later(() -> item(text).doClick());
	}

	private static void doubleClick(Component c, Rectangle where) throws Exception {
		onEdt(() -> {
			// A single MOUSE_CLICKED with click count 2 is sent 2 pixels inside the rectangle's
			// top-left corner; no press or release is sent.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					where.x + 2, where.y + 2, 2, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	@Test
	public void startOpensTheFileGivenAsArgument() throws Exception {
		assertEquals("Gestione smistamento - " + file.getAbsolutePath(), frame.getTitle());
		JMenuBar bar = frame.getJMenuBar();
		String[] menus = { "File", "Modifica", "Visualizza", "Impostazioni", "?" };
		for (int m = 0; m < menus.length; m++) {
			assertEquals(menus[m], bar.getMenu(m).getText());
		}
		assertEquals(3, left.getRowCount());
		assertEquals("Mele Golden", left.getValueAt(0, 0));
		assertEquals("2,00 \u20ac", left.getValueAt(0, 1));
		assertEquals(2, body.getColumnCount());
		assertTrue(body.getColumnName(1).contains("<b>2</b><br>Anna<br>Bianchi"));
		assertEquals("47,50 \u20ac", footer.getValueAt(0, 0));
		assertTrue(new File(file.getPath() + ".bak").exists());
		// Each footer column is expected to take the width of the body column above it.
		for (int i = 0; i < body.getColumnCount(); i++) {
			assertEquals(body.getColumnModel().getColumn(i).getWidth(), footer.getColumnModel().getColumn(i).getPreferredWidth());
		}
		assertTrue(item("Invia a Go!Gas").isEnabled());
	}

	@Test
	public void aFailedOpenKeepsTheFileShownAndTheFileSavedTogether() throws Exception {
		File broken = folder.newFile("rotto.smi");
		Files.write(broken.toPath(), "u1|Solo nome\n;u1\n".getBytes("UTF-8"));
		try {
			onEdt(() -> {
				frame.openFile(broken);
				return null;
			});
			fail("opened a broken file");
		} catch (ArrayIndexOutOfBoundsException e) {
			// parseFile's error, which the open action shows in its dialog
		}
		assertEquals("Gestione smistamento - " + file.getAbsolutePath(), frame.getTitle());
		assertEquals("Mele Golden", left.getValueAt(0, 0));

		// A backup that cannot be written (a folder has its name) leaves the new file shown and saved.
		File other = folder.newFile("altro.smi");
		Files.copy(file.toPath(), other.toPath(), StandardCopyOption.REPLACE_EXISTING);
		new File(other.getPath() + ".bak").mkdir();
		try {
			onEdt(() -> {
				frame.openFile(other);
				return null;
			});
			fail("wrote a backup over a folder");
		} catch (IOException e) {
			// copyFile's error, which the open action shows in its dialog
		}
		// Tables are found again for the newly shown file. The quantity saved with Salva must land
		// in other, so the file saved follows the file shown.
		findTables();
		enter("4", 1, 1);
		click("Salva");
		SmistamentoModel saved = SmistamentoModel.parseFile(other);
		assertEquals(Double.valueOf(4), saved.getUserOrder(1).getQuantity(saved.getOrderItem(1)));
	}

	@Test
	public void cancelOrAFailedSaveKeepsTheFileOpen() throws Exception {
		// Annulla in Apri's close dialog shows no file chooser.
		click("Apri da file");
		answer(JOptionPane.CANCEL_OPTION);
		// Gives a file chooser time to appear, so that none being shown proves something.
		Thread.sleep(500);
		assertNull(onEdt(() -> inDialogNow(JFileChooser.class::isInstance)));

		// A save that fails (a folder now has the file's name) keeps the file open on Chiudi and Esci.
		file.delete();
		file.mkdir();
		click("Chiudi");
		answer(JOptionPane.YES_OPTION);
		assertTrue(String.valueOf(answer(JOptionPane.OK_OPTION)).startsWith("Errore durante il salvataggio"));
		assertEquals("Gestione smistamento - " + file.getAbsolutePath(), frame.getTitle());
		click("Esci");
		answer(JOptionPane.YES_OPTION);
		answer(JOptionPane.YES_OPTION);
		assertTrue(String.valueOf(answer(JOptionPane.OK_OPTION)).startsWith("Errore durante il salvataggio"));
		assertTrue(frame.isShowing());
	}

	@Test
	public void columnsMenuShowsAndHidesLeftColumns() throws Exception {
		assertEquals(3, left.getColumnCount());
		// The two new columns follow the default three, with Peso reale first.
		click("Peso reale");
		click("Rimanenze");
		assertEquals(5, left.getColumnCount());
		assertTrue(left.getColumnName(3).contains("Peso<br>reale"));
		click("Peso reale");
		assertEquals(4, left.getColumnCount());
		assertTrue(left.getColumnName(3).contains("Rima<br>nenze"));

		// The next start shows the columns saved in the preferences.
		Preferences saved = new Preferences();
		// After the restart, the two flags saved here show as five columns with Peso Collo at
		// index 3, and the Rimanenze item is checked to match.
		saved.setVisibleColumn(0, true);
		saved.setVisibleColumn(6, true);
		saved.save();
		close();
		start();
		assertEquals(5, left.getColumnCount());
		assertTrue(left.getColumnName(3).contains("Peso<br>Collo"));
		assertTrue(item("Rimanenze").isSelected());
	}

	@Test
	public void finishedUsersAndItemsAreReadOnlyAndToggleBack() throws Exception {
		onEdt(() -> {
			body.changeSelection(0, 1, false, false);
			return null;
		});
		// Marking the selected cell's user makes that column read-only while column 0 stays
		// editable; a double click on its header clears the mark.
		click("Utente completato");
		assertFalse(body.isCellEditable(0, 1));
		assertTrue(body.isCellEditable(0, 0));
		doubleClick(body.getTableHeader(), body.getTableHeader().getHeaderRect(1));
		assertTrue(body.isCellEditable(0, 1));

		onEdt(() -> {
			body.changeSelection(1, 0, false, false);
			return null;
		});
		// Works the same for an item: the row turns read-only, and a double click on its row in
		// the left table clears the mark.
		click("Prodotto completato");
		assertFalse(body.isCellEditable(1, 0));
		doubleClick(left, left.getCellRect(1, 0, false));
		assertTrue(body.isCellEditable(1, 0));
	}

	@Test
	public void undoIsEnabledAgainByTheNextEdit() throws Exception {
		enter("3", 1, 1);
		// Undoing the only edit empties the cell and leaves nothing to undo, so Annulla is off
		// until the next edit.
		click("Annulla");
		assertNull(body.getValueAt(1, 1));
		assertFalse(item("Annulla").isEnabled());
		enter("4", 1, 1);
		assertTrue(item("Annulla").isEnabled());
		click("Annulla");
		assertNull(body.getValueAt(1, 1));
		assertTrue(item("Ripeti").isEnabled());
	}

	@Test
	public void typingDigitsReplacesTheValueAndOtherKeysDoNotEdit() throws Exception {
		// Real key events need a display and a body that owns the focus.
		Robot robot = new Robot();
		robot.setAutoDelay(30);
		select(0, 0, 0, 0);
		focusBody();

		robot.keyPress(KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_A);
		robot.waitForIdle();
		assertFalse(body.isEditing());
		robot.keyPress(KeyEvent.VK_7);
		robot.keyRelease(KeyEvent.VK_7);
		robot.keyPress(KeyEvent.VK_ENTER);
		robot.keyRelease(KeyEvent.VK_ENTER);
		robot.waitForIdle();
		// The typed 7 replaces the cell's value rather than being appended, and the footer total
		// of user column 0 changes with it.
		assertEquals("7,000", body.getValueAt(0, 0));
		assertEquals("41,50 \u20ac", footer.getValueAt(0, 0));

		// Copy through the menu takes the focused table's selection.
		select(0, 0, 1, 1);
		click("Copy");
		// Cells are joined by tabs and rows end with \r\n; the empty cell at 1,1 gives nothing
		// between its tab and the row end.
		assertEquals("7,000\t5,000\r\n6,000\t\r\n",
				Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

		// A shortcut runs its menu action without opening an editor on the cell.
		robot.keyPress(KeyEvent.VK_CONTROL);
		robot.keyPress(KeyEvent.VK_T);
		robot.keyRelease(KeyEvent.VK_T);
		robot.keyRelease(KeyEvent.VK_CONTROL);
		robot.waitForIdle();
		assertFalse(body.isEditing());
		// After Ctrl+T, cell 0,0 is read-only.
		assertFalse(body.isCellEditable(0, 0));
	}

	@Test
	public void addedUserGetsAColumnThatCountsInTheFooter() throws Exception {
		click("Aggiungi utente");
		answer("Aggiungi");
		assertEquals(3, body.getColumnCount());
		assertTrue(body.getColumnName(2).contains("<b>3</b><br>Luca<br>Verdi"));
		enter("2", 0, 2);
		// Worked number: Mele Golden costs 2,00 € in the left table, so 2 of it gives 4,00 € in
		// the new user's footer column.
		assertEquals("4,00 \u20ac", footer.getValueAt(0, 2));

		// Every user has an order now: Aggiungi has no one to add.
		click("Aggiungi utente");
		answer("Aggiungi");
		answer("Annulla");
		assertEquals(3, body.getModel().getColumnCount());
	}

	@Test
	public void pasteWritesCopiedQuantitiesAndRefusesText() throws Exception {
		focusBody();
		// Row 0's two copied cells, pasted from 1,0, fill 1,0 and 1,1 once the question is
		// answered yes.
		select(0, 0, 0, 1);
		click("Copy");
		select(1, 0, 1, 0);
		click("Paste");
		answer(JOptionPane.YES_OPTION);
		assertEquals("10,000", body.getValueAt(1, 0));
		assertEquals("5,000", body.getValueAt(1, 1));
		assertEquals("45,25 \u20ac", footer.getValueAt(0, 1));

		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("tre"), null);
		// Focus is restored before each paste, since the dialogs answered in between may have
		// taken it.
		focusBody();
		click("Paste");
		answer(JOptionPane.YES_OPTION);
		assertEquals("Le informazioni incollate contengono dei valori non numerici", answer(JOptionPane.OK_OPTION));
		assertEquals("10,000", body.getValueAt(1, 0));

		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("3"), null);
		focusBody();
		click("Paste");
		answer(JOptionPane.YES_OPTION);
		assertEquals("3,000", body.getValueAt(1, 0));
	}

	@Test
	public void saveAsAddsTheExtensionAndCloseEmptiesTheWindow() throws Exception {
		enter("4", 1, 1);
		click("Salva come...");
		// Given a name without an extension, the window saves to copia.smi and shows that path in
		// its title.
		answer(new File(folder.getRoot(), "copia"));
		File saved = new File(folder.getRoot(), "copia.smi");
		assertEquals("Gestione smistamento - " + saved.getAbsolutePath(), frame.getTitle());
		SmistamentoModel model = SmistamentoModel.parseFile(saved);
		assertEquals(4.0, model.getUserOrder(1).getQuantity(model.getOrderItem(1)), 0);

		click("Chiudi");
		answer(JOptionPane.NO_OPTION);
		assertEquals("Gestione smistamento", frame.getTitle());
		assertEquals(0, frame.getContentPane().getComponentCount());
		assertFalse(item("Salva").isEnabled());
		assertFalse(item("Unisci").isEnabled());
	}

	@Test
	public void mergeTakesFinishedItemsAndRefreshesTheTotals() throws Exception {
		File other = folder.newFile("altro.smi");
		// The merged file lists a third user, u3; the Arance line's 12 and 8 are what show up in
		// row 1.
		Files.write(other.toPath(), ("#ORDER=101\n"
				+ "u1|Mario Rossi||;u2|Anna Bianchi||;u3|Luca Verdi||\n;u1;u2;u3\n"
				+ "it1|Mele Golden|2.0|kg|10.0|2.0|false;10.0|10.0;5.0|5.0;|\n"
				+ "it2|Arance|1.5|kg|10.0|3.0|true;12.0|12.0;8.0|8.0;10.0|10.0\n"
				+ "it3|Parmigiano|18.5|kg|1.0|3.0|false;1.0|1.0;1.5|1.5;|\n").getBytes("UTF-8"));
		click("Unisci");
		answer(other);
		answer(JOptionPane.NO_OPTION);
		answer(JOptionPane.YES_OPTION);
		assertEquals(3, body.getColumnCount());
		assertEquals("12,000", body.getValueAt(1, 0));
		assertEquals("8,000", body.getValueAt(1, 1));
		assertEquals("Totale ordinato:           140,50 \u20ac", label("Totale ordinato"));
		assertEquals("Totale smistamento: 121,25 \u20ac", label("Totale smistamento"));
	}

	@Test
	public void downloadFromGoGasOpensTheChosenOrder() throws Exception {
		connectToGoGas();
		File downloaded = new File("downloads", "ordine_102.smi");
		downloaded.delete();
		click("Apri da Go!Gas");
		JComboBox<?> types = (JComboBox<?>) inDialog(JComboBox.class::isInstance);
		// The order list fills after the type is chosen, so the test waits for its two entries.
		later(() -> types.setSelectedIndex(1));
		JList<?> orders = (JList<?>) inDialog(JList.class::isInstance);
		waitFor(() -> orders.getModel().getSize() == 2);
		later(() -> orders.setSelectedIndex(1));
		answer("Apri");
		waitFor(() -> frame.getTitle().endsWith("ordine_102.smi"));
		assertEquals("Gestione smistamento - " + downloaded.getAbsolutePath(), frame.getTitle());
		findTables();
		assertEquals("Carote", left.getValueAt(1, 0));
	}

	@Test
	public void uploadToGoGasSendsTheEditedQuantities() throws Exception {
		connectToGoGas();
		enter("4", 1, 1);
		click("Invia a Go!Gas");
		answer(JOptionPane.OK_OPTION);
		assertEquals("Quantit\u00e0 aggiornate con successo", answer(JOptionPane.OK_OPTION));
		// Reads the uploaded order 101 back from the server's data folder to check the 4 written
		// to user 1's item 1.
		SmistamentoModel sent = SmistamentoModel.parseFile(server.data.resolve("orders").resolve("101.smi").toFile());
		assertEquals(4.0, sent.getUserOrder(1).getQuantity(sent.getOrderItem(1)), 0);
	}
}
