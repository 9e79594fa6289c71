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
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obrania.util.Preferences;

/**
 * The main window under a display (xvfb-run, see README), started as main starts it.
 */
public class SmistamentoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File file;
	private Smistamento frame;
	private JTable left;
	private JTable body;
	private JTable footer;

	@Before
	public void startWithoutPreferences() throws Exception {
		new File("smistamento.properties").delete();
		start();
	}

	private void start() throws Exception {
		file = new File(folder.getRoot(), "ordine.smi");
		Files.copy(getClass().getResourceAsStream("/ordine.smi"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		frame = onEdt(() -> new Smistamento(new String[] { file.getPath() }));
		List<JTable> tables = new ArrayList<>();
		collectTables(frame.getContentPane(), tables);
		left = tables.get(0);
		body = tables.get(1);
		footer = tables.get(2);
	}

	@After
	public void close() throws Exception {
		onEdt(() -> {
			frame.dispose();
			return null;
		});
	}

	private static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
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

	private static void collectTables(Container container, List<JTable> tables) {
		for (Component c : container.getComponents()) {
			if (c instanceof JTable) {
				tables.add((JTable) c);
			} else if (c instanceof Container) {
				collectTables((Container) c, tables);
			}
		}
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
		onEdt(() -> {
			item(text).doClick();
			return null;
		});
	}

	private static void doubleClick(Component c, Rectangle where) throws Exception {
		onEdt(() -> {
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
		for (int i = 0; i < body.getColumnCount(); i++) {
			assertEquals(body.getColumnModel().getColumn(i).getWidth(), footer.getColumnModel().getColumn(i).getPreferredWidth());
		}
		assertTrue(item("Invia a Go!Gas").isEnabled());
	}

	@Test
	public void aFileThatDoesNotParseLeavesTheOpenOneInPlace() throws Exception {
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
	}

	@Test
	public void columnsMenuShowsAndHidesLeftColumns() throws Exception {
		assertEquals(3, left.getColumnCount());
		click("Peso reale");
		click("Rimanenze");
		assertEquals(5, left.getColumnCount());
		assertTrue(left.getColumnName(3).contains("Peso<br>reale"));
		click("Peso reale");
		assertEquals(4, left.getColumnCount());
		assertTrue(left.getColumnName(3).contains("Rima<br>nenze"));

		// The next start shows the columns saved in the preferences.
		Preferences saved = new Preferences();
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
		click("Utente completato");
		assertFalse(body.isCellEditable(0, 1));
		assertTrue(body.isCellEditable(0, 0));
		doubleClick(body.getTableHeader(), body.getTableHeader().getHeaderRect(1));
		assertTrue(body.isCellEditable(0, 1));

		onEdt(() -> {
			body.changeSelection(1, 0, false, false);
			return null;
		});
		click("Prodotto completato");
		assertFalse(body.isCellEditable(1, 0));
		doubleClick(left, left.getCellRect(1, 0, false));
		assertTrue(body.isCellEditable(1, 0));
	}

	@Test
	public void undoIsEnabledAgainByTheNextEdit() throws Exception {
		onEdt(() -> {
			body.setValueAt("3", 1, 1);
			return null;
		});
		click("Annulla");
		assertNull(body.getValueAt(1, 1));
		assertFalse(item("Annulla").isEnabled());
		onEdt(() -> {
			body.setValueAt("4", 1, 1);
			return null;
		});
		assertTrue(item("Annulla").isEnabled());
		click("Annulla");
		assertNull(body.getValueAt(1, 1));
		assertTrue(item("Ripeti").isEnabled());
	}

	@Test
	public void typingDigitsReplacesTheValueAndOtherKeysDoNotEdit() throws Exception {
		Robot robot = new Robot();
		robot.setAutoDelay(30);
		onEdt(() -> {
			frame.toFront();
			body.changeSelection(0, 0, false, false);
			body.requestFocus();
			return null;
		});
		for (int i = 0; i < 100 && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != body; i++) {
			Thread.sleep(50);
		}
		assertTrue("the table has no keyboard focus", body.isFocusOwner());

		robot.keyPress(KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_A);
		robot.waitForIdle();
		assertFalse(body.isEditing());
		robot.keyPress(KeyEvent.VK_7);
		robot.keyRelease(KeyEvent.VK_7);
		robot.keyPress(KeyEvent.VK_ENTER);
		robot.keyRelease(KeyEvent.VK_ENTER);
		robot.waitForIdle();
		assertEquals("7,000", body.getValueAt(0, 0));
		assertEquals("41,50 \u20ac", footer.getValueAt(0, 0));

		// Copy through the menu takes the focused table's selection.
		onEdt(() -> {
			body.changeSelection(0, 0, false, false);
			body.changeSelection(1, 1, false, true);
			return null;
		});
		click("Copy");
		assertEquals("7,000\t5,000\r\n6,000\t\r\n",
				Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

		// A shortcut runs its menu action without opening an editor on the cell.
		robot.keyPress(KeyEvent.VK_CONTROL);
		robot.keyPress(KeyEvent.VK_T);
		robot.keyRelease(KeyEvent.VK_T);
		robot.keyRelease(KeyEvent.VK_CONTROL);
		robot.waitForIdle();
		assertFalse(body.isEditing());
		assertFalse(body.isCellEditable(0, 0));
	}
}
