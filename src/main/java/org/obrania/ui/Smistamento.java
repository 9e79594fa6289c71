/*
 * Runs the main window of a desktop tool that splits a group order among users, read from and
 * saved to ".smi" files. The menu actions drive everything: openFile parses a file into a
 * SmistamentoModel and builds a split view with a left item table, a right body table with one
 * column per user order, a footer row of per-user values and two total labels. The actions share
 * currentFile, model, undoManager, preferences and the tables built by openFile. Actions that
 * touch the tables stay disabled until openFile calls setEnabledFileActions(true), and close
 * disables them again. The constructor loads preferences, builds the menu, opens the file named by
 * the first argument if there is one, then shows the window.
 */
package org.obrania.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import org.obrania.model.OrderItem;
import org.obrania.model.SmistamentoModel;
import org.obrania.model.SummaryBodyTableModel;
import org.obrania.model.SummaryFooterTableModel;
import org.obrania.model.SummaryHeaderTableModel;
import org.obrania.model.User;
import org.obrania.model.UserOrder;
import org.obrania.util.FileUtil;
import org.obrania.util.Preferences;

/**
 * Frame that owns the open file, the model and every menu action. All file-level state lives in
 * the fields below, and the anonymous action classes read it at call time.
 */
@SuppressWarnings("serial")
public class Smistamento extends JFrame {

    private static final long serialVersionUID = 1L;

    private static final String WINDOW_TITLE = "Gestione smistamento";

    /**
     * Used both by the chooser filter and by save-as, which appends it when the chosen name lacks
     * it.
     */
    private static final String FILE_EXTENSION = ".smi";

    /**
     * Formats a total with exactly two decimals followed by a space and the euro sign. The
     * separator comes from the default locale, so 12.5 shows as "12.50 €" or "12,50 €".
     */
    private static final DecimalFormat currencyDecimalFormat = new DecimalFormat(
            "0.00 \u20ac");

    /**
     * Null means no file is open. fileOpenAction tests it to decide whether to close first, and
     * exit() tests it to decide whether to ask about saving.
     */
    private File currentFile = null;
    
    /**
     * Shared with SummaryBodyTableModel and TableTransferHandler in openFile, which register the
     * edits. Reading undoAction and redoAction inside addEdit works only because edits arrive
     * after every field initialiser has run. At that point both action fields are set.
     */
    private UndoManager undoManager = new UndoManager() {

        private static final long serialVersionUID = 0L;

        @Override
        public synchronized boolean addEdit(UndoableEdit anEdit) {
            boolean added = super.addEdit(anEdit);
            // A new edit can be undone, and it drops what was left to redo.
            undoAction.setEnabled(canUndo());
            redoAction.setEnabled(canRedo());
            return added;
        }
    };

    /**
     * Shown together with the release string by versionAction.
     */
    private static final String applicationVersion = "1.2.2";

    private static final String applicationReleaseDate = "21/04/2016";

    /**
     * Directories pass so the user can move through folders. Files pass only when the name ends
     * with ".smi" exactly, so the test is case-sensitive and "ordine.SMI" is hidden.
     */
    private FileFilter inputFileFilter = new FileFilter() {

        @Override
        public String getDescription() {
            return "File ordine per smistamento G.A.S.";
        }

        @Override
        public boolean accept(File f) {
            if (f.isDirectory() || f.getName().endsWith(FILE_EXTENSION)) {
                // allow this file
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Opens a file chosen by the user, first closing any file that is already open.
     */
    private Action fileOpenAction = new AbstractAction("Apri da file") {

        private static final long serialVersionUID = 0L;

        @Override
        public void actionPerformed(ActionEvent e) {
            // An open file goes through the close dialog before the chooser is shown. A file still
            // open after it (Cancel, or a failed save) stays, and no chooser is shown.
            if (currentFile != null) {
                closeAction.actionPerformed(e);
                if (currentFile != null) {
                    return;
                }
            } 
            
            // Null keeps the chooser's default approve button text.
            JFileChooser fileChooser = createFileChooser(null);

            int returnVal = fileChooser.showOpenDialog(null);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                try {
                    File file = fileChooser.getSelectedFile();
                    System.out.println("Opening: " + file.getName() + ".");
                    // If openFile throws, the next line is skipped, so the remembered directory
                    // changes only after a successful load.
                    openFile(file);
                    preferences.setLastOpenedDir(file.getParentFile());
                } catch (Exception e1) {
                    // The message shows the exception's simple class name and its message, so a
                    // parse error and an I/O error can be told apart.
                    JOptionPane
                            .showMessageDialog(
                                    self,
                                    "Errore durante l'apertura del file: "
                                            + e1.getClass().getSimpleName()
                                            + " - " + e1.getMessage(),
                                    "Errore caricamento",
                                    JOptionPane.ERROR_MESSAGE);
                    e1.printStackTrace();
                }
            } else {
                System.out.println("Open command cancelled by user.");
            }
        }
    };

    /**
     * Writes the model to a newly chosen file, which then becomes the current one.
     */
    private Action saveAsAction = new AbstractAction("Salva come...") {

        private static final long serialVersionUID = 0L;

        @Override
        public void actionPerformed(ActionEvent e) {

            JFileChooser fileChooser = createFileChooser("Salva");

            int returnVal = fileChooser.showOpenDialog(null);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                // The extension is appended when the name lacks it. "ordine" becomes "ordine.smi",
                // and "ordine.SMI" becomes "ordine.SMI.smi" because the test is case-sensitive.
                if (!file.getName().endsWith(FILE_EXTENSION)) {
                    file = new File(file.getAbsolutePath() + FILE_EXTENSION);
                }
                System.out.println("Saving: " + file.getName());
                try {
                    // currentFile and the title change only after saveOnFile returns. A failed
                    // save therefore leaves the previous file current.
                    model.saveOnFile(file);
                    currentFile = file;
                    self.setTitle(WINDOW_TITLE + " - "
                            + currentFile.getAbsolutePath());
                } catch (Exception e1) {
                    JOptionPane
                            .showMessageDialog(
                                    self,
                                    "Errore durante il salvataggio del file: "
                                            + e1.getClass().getSimpleName()
                                            + " - " + e1.getMessage(),
                                    "Errore salvataggio",
                                    JOptionPane.ERROR_MESSAGE);
                    e1.printStackTrace();
                }
            } else {
                System.out.println("Save command cancelled by user.");
            }

        }
    };

    /**
     * Overwrites currentFile. It is only enabled while a file is open, because
     * setEnabledFileActions(false) runs at start-up and on close.
     */
    private Action saveAction = new AbstractAction("Salva") {

        private static final long serialVersionUID = 0L;

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                model.saveOnFile(currentFile);
            } catch (Exception e1) {
                // On failure the file stays open and current, and only the error is shown.
                JOptionPane.showMessageDialog(self,
                        "Errore durante il salvataggio del file: "
                                + e1.getClass().getSimpleName() + " - "
                                + e1.getMessage(), "Errore salvataggio",
                        JOptionPane.ERROR_MESSAGE);
                e1.printStackTrace();
            }
        }
    };

    /**
     * Closes the current file after asking whether to save it.
     */
    private Action closeAction = new AbstractAction("Chiudi") {

        private static final long serialVersionUID = 0L;

        @Override
        public void actionPerformed(ActionEvent e) {
            int result = JOptionPane.showConfirmDialog(null,
                    "Salvare il file prima di chiuderlo?", "Chiusura file",
                    JOptionPane.YES_NO_CANCEL_OPTION);
            // Yes saves and then falls through into No, so both answers close the file; a failed
            // save keeps it open. Cancel, or dismissing the dialog, returns without touching
            // anything.
            switch (result) {
            case JOptionPane.YES_OPTION:
                try {
                    model.saveOnFile(currentFile);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    JOptionPane
                            .showMessageDialog(
                                    self,
                                    "Errore durante il salvataggio su file: "
                                            + e1.getClass().getSimpleName()
                                            + " - " + e1.getMessage(),
                                    "Errore salvataggio",
                                    JOptionPane.ERROR_MESSAGE);
                    return;
                }
            case JOptionPane.NO_OPTION:
                break;
            default:
                return;
            }

            // The old model and table fields keep their references. Every action that reads them
            // is disabled a few lines below, so they cannot be reached until the next openFile.
            self.getContentPane().removeAll();
            self.setTitle(WINDOW_TITLE);
            // Makes the emptied content pane lay itself out and repaint, so the old tables
            // disappear at once.
            SwingUtilities.updateComponentTreeUI(self.getContentPane());

            currentFile = null;

            // This runs after currentFile is cleared. The upload action is disabled through the
            // enabled flag no matter what the model holds.
            setEnabledFileActions(false);
        }
    };

    /**
     * Imports values from a second file into the open model after two confirmations.
     */
    private Action mergeAction = new AbstractAction("Unisci") {

        private static final long serialVersionUID = 0L;

        @Override
        public void actionPerformed(ActionEvent e) {
            JFileChooser fileChooser = createFileChooser("Scegli");

            int returnVal = fileChooser.showOpenDialog(null);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                // Holds the step under way, so the error dialog can say whether saving or merging
                // failed.
                String action = "";
                try {

                    File file = fileChooser.getSelectedFile();

                    int result = JOptionPane
                            .showConfirmDialog(
                                    null,
                                    "Alcuni dati verranno sovrascritti, salvare il file prima di continuare?",
                                    "Unione file",
                                    JOptionPane.YES_NO_CANCEL_OPTION);
                    // Yes saves and falls through to continue. A failed save goes straight to the
                    // catch with the saving step named, so nothing is merged. Cancel, or closing
                    // the dialog, returns.
                    switch (result) {
                    case JOptionPane.YES_OPTION:
                        action = "il salvataggio del file";
                        model.saveOnFile(currentFile);
                    case JOptionPane.NO_OPTION:
                        break;
                    default:
                        return;
                    }

                    result = JOptionPane
                            .showConfirmDialog(
                                    null,
                                    "Proseguendo verranno importati dal file selezionato i valori dei soli prodotti segnati come completati. Continuare?",
                                    "Unione file", JOptionPane.YES_NO_OPTION);

                    // The merge runs only on an explicit Yes. The dialog tells the user that only
                    // products marked completed in the chosen file are imported.
                    if (result == JOptionPane.YES_OPTION) {

                        System.out
                                .println("Merging with: " + file.getName() + ".");
                        action = "l'unione dei file";

                        // Body and footer are told their whole structure changed, so they read
                        // rows and columns again from the merged model. The two total labels are
                        // then set by hand from the model's totals.
                        model.mergeFile(file);

                        ((SummaryBodyTableModel) summaryBodyTable.getModel())
                                .fireTableStructureChanged();
                        ((SummaryFooterTableModel) footerTable.getModel())
                                .fireTableStructureChanged();
                        totaleOrdinato.setText("Totale ordinato:           "
                                + currencyDecimalFormat.format(model.getTotalOrdered()));
                        totaleSmistato.setText("Totale smistamento: "
                                + currencyDecimalFormat.format(model.getTotalDispatched()));
                        SwingUtilities
                                .updateComponentTreeUI(self.getContentPane());

                        // The remembered directory is updated only when the merge got this far
                        // without an exception.
                        preferences.setLastOpenedDir(file.getParentFile());
                    }
                } catch (Exception e1) {
                    JOptionPane.showMessageDialog(self,
                            "Errore durante " + action + ": "
                                    + e1.getClass().getSimpleName() + " - "
                                    + e1.getMessage(), "Errore caricamento",
                            JOptionPane.ERROR_MESSAGE);
                    e1.printStackTrace();
                }
            } else {
                System.out.println("Open command cancelled by user.");
            }
        }
    };

    /**
     * Shares exit() with the window close button, so both paths ask the same questions.
     */
    private Action exitAction = new AbstractAction("Esci") {

        private static final long serialVersionUID = 0L;

        @Override
        public void actionPerformed(ActionEvent e) {
            exit();
        }
    };

    /**
     * Shows a modal information dialog over the main window.
     */
    private Action versionAction = new AbstractAction("Versione") {

        private static final long serialVersionUID = 0L;

        @Override
        public void actionPerformed(ActionEvent e) {
            JOptionPane.showMessageDialog(self, "Versione: "
                    + applicationVersion + "\nRilasciata il: "
                    + applicationReleaseDate, "Versione",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    };

    /**
     * The label is read from undoManager while fields are being initialised. undoManager must
     * therefore stay declared above this field, or the field would still be null here.
     */
    private Action undoAction = new AbstractAction(undoManager.getUndoPresentationName()) {

        private static final long serialVersionUID = 0L;

        @Override
        public void actionPerformed(ActionEvent event) {
            // undo() throws when nothing is left to undo, so the guard keeps a stale enabled state
            // from raising an exception.
            if (undoManager.canUndo()) {
                undoManager.undo();
            }
            System.out.println("CanUndo:" + undoManager.canUndo() + " - CanRedo:" + undoManager.canRedo());
            // Both states are read again after the step, because one undo can make redo possible
            // and use up the last undo.
            undoAction.setEnabled(undoManager.canUndo());
            redoAction.setEnabled(undoManager.canRedo());

        }
    };

    /**
     * Mirror of undoAction. The guard avoids the exception redo() throws when nothing is left to
     * redo.
     */
    private Action redoAction = new AbstractAction(undoManager.getRedoPresentationName()) {

        private static final long serialVersionUID = 0L;

        @Override
        public void actionPerformed(ActionEvent event) {
            // After a redo, undo becomes possible again, so both actions are refreshed below.
            if (undoManager.canRedo()) {
                undoManager.redo();
            }
            System.out.println("CanUndo:" + undoManager.canUndo() + " - CanRedo:" + undoManager.canRedo());
            undoAction.setEnabled(undoManager.canUndo());
            redoAction.setEnabled(undoManager.canRedo());
            
        }
    };

    /**
     * Toggles the finished flag of the user order whose column is selected in the body table.
     */
    private Action completeUserAction = new AbstractAction("Utente completato") {

        private static final long serialVersionUID = 0L;

        @Override
        public void actionPerformed(ActionEvent event) {

            // The view column index goes straight to getUserOrder. This relies on view and model
            // column positions matching, and openFile turns off header reordering for the body
            // table.
            int selectedColumn = summaryBodyTable.getSelectedColumn();

            if (selectedColumn > -1) {
                UserOrder order = model.getUserOrder(selectedColumn);
                order.setFinished(!order.isFinished());

                ((AbstractTableModel) footerTable.getModel())
                        .fireTableCellUpdated(0, selectedColumn);
                ((AbstractTableModel) summaryBodyTable.getModel())
                        .fireTableDataChanged();
                summaryBodyTable.getTableHeader().repaint();
            }
        }

    };

    /**
     * Opens a modal dialog that adds an order for a user who does not yet have one.
     */
    private Action addNewUserAction = new AbstractAction("Aggiungi utente") {

        private static final long serialVersionUID = 0L;

        @Override
        public void actionPerformed(ActionEvent e) {

            final JDialog newUserDialog = new JDialog(self,
                    "Inserisci nuovo utente", true);
            newUserDialog.setLayout(new BorderLayout(2, 2));
            JLabel label = new JLabel("Utente:");
            newUserDialog.add(label, BorderLayout.WEST);

            // Users without an order are the usersMap keys minus getUsersWithOrder, which holds
            // user ids, as the add below shows. With keys {a, b, c} and b already ordering, only a
            // and c are offered.
            List<String> usersWithoutOrderList = new ArrayList<String>(
                    model.getUsersMap().keySet());
            usersWithoutOrderList.removeAll(model.getUsersWithOrder());

            Vector<User> usersWithoutOrderVector = new Vector<User>();
            for (String user : usersWithoutOrderList) {
                usersWithoutOrderVector.add(model.getUsersMap().get(user));
            }
            // Sorted by User's natural order, so User must be Comparable.
            Collections.sort(usersWithoutOrderVector);

            final JComboBox usersList = new JComboBox(usersWithoutOrderVector);
            usersList.setRenderer(new DefaultListCellRenderer() {

                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList list,
                        Object value, int index, boolean isSelected,
                        boolean cellHasFocus) {
                    JLabel c = (JLabel) super.getListCellRendererComponent(
                            list, value, index, isSelected, cellHasFocus);
                    // The combo holds only User objects, or none when it is empty, so the cast
                    // holds. Only the name is shown, not the full toString.
                    c.setText(value != null ? ((User) value).getName() : "");
                    return c;
                }
            });
            newUserDialog.add(usersList, BorderLayout.CENTER);

            JPanel buttonsPanel = new JPanel(new BorderLayout(2, 2));

            JButton ok = new JButton(new AbstractAction("Aggiungi") {
                
                private static final long serialVersionUID = 0L;
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    User selectedUser = (User) usersList.getSelectedItem();
                    // The list is empty when every user already has an order.
                    if (selectedUser == null) {
                        return;
                    }
                    // The id is recorded next to the new order, so the next time the dialog opens
                    // this user is no longer offered.
                    model.addUserOrder(new UserOrder(selectedUser));
                    model.getUsersWithOrder().add(selectedUser.getId());
                    ((SummaryBodyTableModel)summaryBodyTable.getModel()).fireTableStructureChanged();
                    ((SummaryFooterTableModel)footerTable.getModel()).fireTableStructureChanged();
                    // Hiding the modal dialog makes the setVisible(true) call below return.
                    newUserDialog.setVisible(false);
                }
            });

            buttonsPanel.add(ok, BorderLayout.WEST);

            JButton cancel = new JButton(new AbstractAction("Annulla") {

                private static final long serialVersionUID = 0L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    newUserDialog.setVisible(false);
                }
            });

            buttonsPanel.add(cancel, BorderLayout.EAST);

            newUserDialog.add(buttonsPanel, BorderLayout.SOUTH);

            newUserDialog.pack();
            // Blocks here until Aggiungi or Annulla hides the dialog, because it was created
            // modal.
            newUserDialog.setVisible(true);
        }
    };

    /**
     * Toggles the finished flag of the product on the selected row, then refreshes body, footer
     * and header.
     */
    private Action completeItemAction = new AbstractAction("Prodotto completato") {

        private static final long serialVersionUID = 0L;

        @Override
        public void actionPerformed(ActionEvent event) {

            // The view row index is used directly as the model item index. No row sorter is
            // installed on the body table.
            int selectedRow = summaryBodyTable.getSelectedRow();

            if (selectedRow > -1) {
                OrderItem item = model.getOrderItem(selectedRow);
                item.setFinished(!item.isFinished());

                ((AbstractTableModel) summaryBodyTable.getModel())
                        .fireTableDataChanged();
                ((SummaryFooterTableModel) footerTable.getModel()).fireTableStructureChanged();
                summaryBodyTable.getTableHeader().repaint();
            }
        }

    };

    /**
     * Asks the body model to split the selected row's quantity. Without a selected row it does
     * nothing.
     */
    private Action distributeQuantity = new AbstractAction("Distribuisci quantità") {

        private static final long serialVersionUID = 0L;

        @Override
        public void actionPerformed(ActionEvent event) {
            int selectedRow = summaryBodyTable.getSelectedRow();
            if (selectedRow > -1) {
                ((SummaryBodyTableModel) summaryBodyTable.getModel()).distributeItemQty(selectedRow);
            }
        }
    };

    /**
     * Stores the check box state in preferences. createMenu reads it back to set the initial tick,
     * and preferences is also passed to other classes.
     */
    private Action automaticallyDistributeQuantity = new AbstractAction(
            "Distribuisci automaticamente quantità") {

        private static final long serialVersionUID = 0L;

        @Override
        public void actionPerformed(ActionEvent event) {
            // The source is the JCheckBoxMenuItem built in createMenu, so the cast holds.
            // isSelected already reflects the new tick when the action fires.
            JMenuItem checkboxMenuItem = (JMenuItem) event.getSource();
            preferences.setAutomaticallyDistributeQty(checkboxMenuItem.isSelected());
        }
    };

    /**
     * Never touched by setEnabledFileActions, so it stays usable with or without a file open.
     */
    private Action downloadAction = new AbstractAction("Apri da Go!Gas") {

        private static final long serialVersionUID = 0L;

        @Override
        public void actionPerformed(ActionEvent e) {
            DownloadDialog dialog = new DownloadDialog(self, preferences);
            dialog.showOrderSelection();
        }
    };

    /**
     * Saves first so the file that is sent matches what the tables show, then sends it with the
     * order's id.
     */
    private Action uploadAction = new AbstractAction("Invia a Go!Gas") {

        private static final long serialVersionUID = 0L;

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Only an explicit OK goes on. Cancel, or closing the dialog, leaves both file and
                // model untouched.
                if (JOptionPane.showConfirmDialog(self, "Il file verrà salvato ed inviato a Go!Gas per l'aggiornamento delle quantità smistate. Continuare?", "Invio a Go!Gas", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
                    model.saveOnFile(currentFile);
                    DownloadDialog dialog = new DownloadDialog(self, preferences);
                    dialog.sendOrder(model.getIdDataOrdine(), currentFile);
                }
            } catch (Exception e1) {
                JOptionPane.showMessageDialog(self,
                        "Errore durante il salvataggio su file: "
                                + e1.getClass().getSimpleName() + " - "
                                + e1.getMessage(), "Errore salvataggio",
                                JOptionPane.ERROR_MESSAGE);
                e1.printStackTrace();
            }
        }
    };

    private Action connectionSettingsAction = new AbstractAction("Connessione a Go!Gas") {
    
        private static final long serialVersionUID = 0L;
    
        @Override
        public void actionPerformed(ActionEvent e) {
           // Edits the connection parameters held in preferences, with "Salva" as the confirm
           // label.
           ConnectionPanel connectionPanel = new ConnectionPanel(preferences);
            connectionPanel.getConnectionParams(null, "Salva");
        }
    };
    
    /**
     * Rebuilt by each openFile and enabled or disabled together with the other file actions.
     */
    private List<Action> columnActions = new ArrayList<Action>();
    private JMenuBar menuBar;
    /**
     * The table fields below are null until the first openFile. Every action that reads them is
     * disabled until then.
     */
    private PackableTable summaryBodyTable;
    private PackableTable summaryLeftTable;
    private SummaryHeaderTableModel headerTableModel;
    private JTable footerTable;
    /**
     * Lets the anonymous action classes pass the frame as a dialog parent, where plain this would
     * be the action itself.
     */
    private JFrame self = this;
    private JMenuItem viewColumnMenuItem;
    private JMenuItem copyMenuItem;
    private JMenuItem cutMenuItem;
    private JMenuItem pasteMenuItem;
    /**
     * Updated by the table models after openFile hands them over with setTotalLabel. mergeAction
     * also sets them.
     */
    private JLabel totaleOrdinato;
    private JLabel totaleSmistato;
    private JSplitPane summarySplitPane;
    private SmistamentoModel model;
    /**
     * Created empty here and filled from disk in the constructor before anything reads it.
     */
    private Preferences preferences = new Preferences();

    /**
     * Any exception from loading preferences or the first file ends construction before the window
     * is shown.
     */
    public Smistamento(String[] args) throws Exception {

        // Must come before createMenu, which reads the automatic-distribution flag, and before
        // openFile, which reads column visibility.
        preferences.loadFromFile();

        createMenu();
        
        setTitle(WINDOW_TITLE);
        setSize(800, 600);
        // Closing the window does nothing by itself. The listener sends it to exit(), which can
        // refuse to quit.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });

        // Only the first argument is used, and extra arguments are ignored.
        if (args.length > 0) {
            openFile(new File(args[0]));
        }

        setVisible(true);
    }

    /**
     * Builds the four menus. The column menu is left empty for openFile to fill.
     */
    private void createMenu() {
        menuBar = new JMenuBar();

        // File
        JMenu menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        menu.getAccessibleContext().setAccessibleDescription("File");
        menuBar.add(menu);

        JMenuItem openMenuItem = new JMenuItem(fileOpenAction);
        // Ctrl+A opens a file.
        openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
                ActionEvent.CTRL_MASK));
        openMenuItem.getAccessibleContext().setAccessibleDescription(
                "Apri un nuovo file");
        menu.add(openMenuItem);

        JMenuItem saveMenuItem = new JMenuItem(saveAction);
        saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                ActionEvent.CTRL_MASK));
        saveMenuItem.getAccessibleContext().setAccessibleDescription(
                "Salva file");
        menu.add(saveMenuItem);

        JMenuItem saveAsMenuItem = new JMenuItem(saveAsAction);
        saveAsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK));
        saveAsMenuItem.getAccessibleContext().setAccessibleDescription(
                "Salva file come...");
        menu.add(saveAsMenuItem);

        JMenuItem closeMenuItem = new JMenuItem(closeAction);
        closeMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H,
                ActionEvent.CTRL_MASK));
        closeMenuItem.getAccessibleContext().setAccessibleDescription(
                "Salva file come...");
        menu.add(closeMenuItem);

        menu.addSeparator();
        
        JMenuItem downloadMenuItem = new JMenuItem(downloadAction);
        downloadMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                ActionEvent.CTRL_MASK));
        downloadMenuItem.getAccessibleContext().setAccessibleDescription(
                "Apri da Go!Gas");
        menu.add(downloadMenuItem);

        JMenuItem uploadMenuItem = new JMenuItem(uploadAction);
        uploadMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I,
                ActionEvent.CTRL_MASK));
        uploadMenuItem.getAccessibleContext().setAccessibleDescription(
                "Invia a Go!Gas");
        menu.add(uploadMenuItem);

        menu.addSeparator();
        
        JMenuItem mergeMenuItem = new JMenuItem(mergeAction);
        mergeMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M,
                ActionEvent.CTRL_MASK));
        mergeMenuItem.getAccessibleContext().setAccessibleDescription(
                "Unisci due file");
        menu.add(mergeMenuItem);

        menu.addSeparator();
        
        JMenuItem exitMenuItem = new JMenuItem(exitAction);
        exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E,
                ActionEvent.CTRL_MASK));
        exitMenuItem.getAccessibleContext().setAccessibleDescription(
                "Esci dall'applicazione");
        menu.add(exitMenuItem);

        // Modifica
        JMenu edit = new JMenu("Modifica");
        edit.setMnemonic(KeyEvent.VK_M);
        edit.getAccessibleContext().setAccessibleDescription("Modifica");
        menuBar.add(edit);

        JMenuItem addUserMenuItem = new JMenuItem(addNewUserAction);
        addUserMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
                ActionEvent.CTRL_MASK));
        addUserMenuItem.getAccessibleContext().setAccessibleDescription(
                "Aggiungi un nuovo utente");
        edit.add(addUserMenuItem);

        JMenuItem completeUserMenuItem = new JMenuItem(completeUserAction);
        completeUserMenuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_T, ActionEvent.CTRL_MASK));
        completeUserMenuItem.getAccessibleContext().setAccessibleDescription(
                "Utente completato");
        edit.add(completeUserMenuItem);

        edit.addSeparator();

        JMenuItem completeItemMenuItem = new JMenuItem(completeItemAction);
        completeItemMenuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_P, ActionEvent.CTRL_MASK));
        completeItemMenuItem.getAccessibleContext().setAccessibleDescription(
                "Prodotto completato");
        edit.add(completeItemMenuItem);

        edit.addSeparator();
        
        // At most 200 edits are kept. Beyond that the oldest ones are dropped, and they can no
        // longer be undone.
        undoManager.setLimit(200);
        JMenuItem undoMenuItem = new JMenuItem(undoAction);
        undoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
                ActionEvent.CTRL_MASK));
        undoMenuItem.getAccessibleContext().setAccessibleDescription(
                "Undo");
        edit.add(undoMenuItem);
        JMenuItem redoMenuItem = new JMenuItem(redoAction);
        redoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y,
                ActionEvent.CTRL_MASK));
        redoMenuItem.getAccessibleContext().setAccessibleDescription(
                "Redo");
        edit.add(redoMenuItem);

        edit.addSeparator();
        
        // One listener serves cut, copy and paste. The action commands are the TransferHandler
        // action names, the same keys openFile puts into the body table's ActionMap, so the two
        // match up.
        TransferActionListener actionListener = new TransferActionListener();

        cutMenuItem = new JMenuItem("Cut");
        cutMenuItem.setActionCommand((String) TransferHandler.getCutAction()
                .getValue(Action.NAME));
        cutMenuItem.addActionListener(actionListener);
        cutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
                ActionEvent.CTRL_MASK));
        cutMenuItem.setMnemonic(KeyEvent.VK_T);
        edit.add(cutMenuItem);

        copyMenuItem = new JMenuItem("Copy");
        copyMenuItem.setActionCommand((String) TransferHandler.getCopyAction()
                .getValue(Action.NAME));
        copyMenuItem.addActionListener(actionListener);
        copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
                ActionEvent.CTRL_MASK));
        copyMenuItem.setMnemonic(KeyEvent.VK_C);
        edit.add(copyMenuItem);

        pasteMenuItem = new JMenuItem("Paste");
        pasteMenuItem.setActionCommand((String) TransferHandler.getPasteAction()
                .getValue(Action.NAME));
        pasteMenuItem.addActionListener(actionListener);
        pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
                ActionEvent.CTRL_MASK));
        pasteMenuItem.setMnemonic(KeyEvent.VK_P);
        edit.add(pasteMenuItem);

        edit.addSeparator();

        JMenuItem distributeQuantityMenuItem = new JMenuItem(
                distributeQuantity);
        distributeQuantityMenuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_D, ActionEvent.CTRL_MASK));
        distributeQuantityMenuItem.getAccessibleContext()
                .setAccessibleDescription("Distribuisci quantità");
        edit.add(distributeQuantityMenuItem);

        // A check box item, so its selection flips before the action reads it.
        JMenuItem automaticallyDistributeQuantityMenuItem = new JCheckBoxMenuItem(
                automaticallyDistributeQuantity);
        automaticallyDistributeQuantityMenuItem
                .getAccessibleContext()
                .setAccessibleDescription(
                        "Distribuisci automaticamente le quantità al variare del peso reale");
        // The tick starts from the stored preference, not from a default.
        automaticallyDistributeQuantityMenuItem.setSelected(preferences.isAutomaticallyDistributeQty());
        edit.add(automaticallyDistributeQuantityMenuItem);

        // Visualizza
        JMenu view = new JMenu("Visualizza");
        view.setMnemonic(KeyEvent.VK_V);
        view.getAccessibleContext().setAccessibleDescription("Visualizza");
        menuBar.add(view);

        // A JMenu held as a JMenuItem. openFile clears it and adds one check box per optional
        // column.
        viewColumnMenuItem = new JMenu("Colonne");
        viewColumnMenuItem.getAccessibleContext().setAccessibleDescription(
                "Visualizza colonne");
        view.add(viewColumnMenuItem);
        
        // Impostazioni
        JMenu settings = new JMenu("Impostazioni");
        settings.setMnemonic(KeyEvent.VK_I);
        settings.getAccessibleContext().setAccessibleDescription("Impostazioni");
        menuBar.add(settings);

        JMenuItem connectionSettingsMenuItem = new JMenuItem(connectionSettingsAction);
        connectionSettingsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, ActionEvent.CTRL_MASK));
        connectionSettingsMenuItem.getAccessibleContext().setAccessibleDescription("Connessione a Go!Gas");
        settings.add(connectionSettingsMenuItem);
        
        // Aiuto
        JMenu help = new JMenu("?");
        help.setMnemonic(KeyEvent.VK_H);
        help.getAccessibleContext().setAccessibleDescription("Aiuto");
        menuBar.add(help);

        JMenuItem versionMenuItem = new JMenuItem(versionAction);
        // F1 with no modifier keys.
        versionMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1,
                0));
        versionMenuItem.getAccessibleContext().setAccessibleDescription(
                "Visualizza versione applicazione");
        help.add(versionMenuItem);

        // setto enabled sulle azioni
        setEnabledFileActions(false);

        setJMenuBar(menuBar);

    }

    /**
     * A new chooser each time, starting in the last directory stored in preferences when one is
     * known.
     */
    private JFileChooser createFileChooser(String approveButtonText) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setFileFilter(inputFileFilter);
        if (approveButtonText != null) {
            fileChooser.setApproveButtonText(approveButtonText);
        }
        if (preferences.getLastOpenedDir() != null) {
            fileChooser.setCurrentDirectory(preferences.getLastOpenedDir());
        }
        return fileChooser;
    }

    /**
     * Switches every action that needs an open file. downloadAction, connection settings, version
     * and exit are left out, so they always stay usable.
     */
    protected void setEnabledFileActions(boolean enabled) {
        saveAction.setEnabled(enabled);
        saveAsAction.setEnabled(enabled);
        closeAction.setEnabled(enabled);
        mergeAction.setEnabled(enabled);
        undoAction.setEnabled(enabled);
        redoAction.setEnabled(enabled);

        for (Action columnAction : columnActions) {
            columnAction.setEnabled(enabled);
        }
        addNewUserAction.setEnabled(enabled);

        completeUserAction.setEnabled(enabled);
        completeItemAction.setEnabled(enabled);
        distributeQuantity.setEnabled(enabled);

        // Cut, copy and paste are plain menu items rather than Actions, so they are switched
        // directly.
        copyMenuItem.setEnabled(enabled);
        cutMenuItem.setEnabled(enabled);
        pasteMenuItem.setEnabled(enabled);
        
        // Upload also needs an order id from the model. A file opened without one keeps upload
        // disabled even while other actions turn on.
        uploadAction.setEnabled(enabled && model != null && model.getIdDataOrdine() != null);
    }

    /**
     * Loads a file and rebuilds the whole view around it. Anything that throws before currentFile
     * is set leaves the title and currentFile unchanged.
     */
    protected void openFile(File inputFile) throws Exception {
        // If parsing throws, the model field keeps its previous value and nothing below runs.
        model = SmistamentoModel.parseFile(inputFile);
        // The edits of the previous file cannot be undone on this one.
        undoManager.discardAllEdits();

        // A fresh header model for each file, built with preferences so it can apply the stored
        // column visibility.
        headerTableModel = new SummaryHeaderTableModel(model, preferences);

        // menu delle colonne visibili
        viewColumnMenuItem.removeAll();
        columnActions.clear();
        // Names from index 3 onward become toggles, with column index i - 3. The accelerator is
        // VK_0 + i - 2, so i = 3 gives Ctrl+1 and i = 4 gives Ctrl+2.
        for (int i = 3; i < SummaryHeaderTableModel.MENU_COLUMN_NAMES.length; i++) {
            Action columnAction = new ShowColumnAction(
                    SummaryHeaderTableModel.MENU_COLUMN_NAMES[i], i - 3,
                    headerTableModel, preferences);
            columnActions.add(columnAction);
            JMenuItem columnMenuItem = new JCheckBoxMenuItem(
                    columnAction);
            columnMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0
                    + i - 2, ActionEvent.CTRL_MASK));
            columnMenuItem.setSelected(preferences.isColumnVisible(i - 3));
            viewColumnMenuItem.add(columnMenuItem);
        }
        // tabella di sinistra
        summaryLeftTable = new PackableTable(headerTableModel,
                JTable.AUTO_RESIZE_NEXT_COLUMN, true);
        JScrollPane scrollPaneHeader = new JScrollPane(summaryLeftTable);
        scrollPaneHeader
                .setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        // add keyListener per editor intero
        summaryLeftTable.setDefaultEditor(Object.class, new DefaultCellEditor(
                new OverwriteJTextField()));
        summaryLeftTable.addKeyListener(new DigitKeyListener());
        summaryLeftTable.setFillsViewportHeight(true);
        summaryLeftTable.getTableHeader().setReorderingAllowed(false);
        summaryLeftTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Handed the left table's column model so it can act on the columns that table shows.
        headerTableModel.setColumnModel(summaryLeftTable.getColumnModel());
        summaryLeftTable.pack();

        // totale sotto di sinistra
        JLabel totale = new JLabel("TOTALE:    ");
        totale.setOpaque(true);
        totale.setBackground(Color.ORANGE);
        totale.setForeground(Color.DARK_GRAY);
        totale.setFont(totale.getFont().deriveFont(Font.BOLD));
        // Height 34 matches the footer scroll pane set further down, so the totals strip lines up
        // with the footer row.
        totale.setPreferredSize(new Dimension((int) totale.getPreferredSize()
                .getWidth(), 34));
        totale.setHorizontalAlignment(SwingConstants.RIGHT);
        totale.setVerticalAlignment(SwingConstants.TOP);

        // The padding spaces keep the two total figures roughly aligned one above the other.
        totaleOrdinato = new JLabel("Totale ordinato:           "
                + currencyDecimalFormat.format(model.getTotalOrdered()));
        totaleOrdinato.setOpaque(true);
        totaleOrdinato.setBackground(Color.ORANGE);
        totaleOrdinato.setForeground(Color.DARK_GRAY);
        totaleOrdinato.setFont(totale.getFont().deriveFont(Font.BOLD));
        totaleOrdinato.setVerticalAlignment(SwingConstants.TOP);

        totaleSmistato = new JLabel("Totale smistamento: "
                + currencyDecimalFormat.format(model.getTotalDispatched()));
        totaleSmistato.setOpaque(true);
        totaleSmistato.setBackground(Color.ORANGE);
        totaleSmistato.setForeground(Color.DARK_GRAY);
        totaleSmistato.setFont(totale.getFont().deriveFont(Font.BOLD));
        totaleSmistato.setVerticalAlignment(SwingConstants.TOP);

        JPanel leftSouthTotalsPane = new JPanel(new BorderLayout());
        leftSouthTotalsPane.setBackground(Color.ORANGE);
        leftSouthTotalsPane.setOpaque(true);
        leftSouthTotalsPane.add(totaleOrdinato, BorderLayout.NORTH);
        leftSouthTotalsPane.add(totaleSmistato, BorderLayout.SOUTH);

        JPanel leftSouthPane = new JPanel(new BorderLayout());
        leftSouthPane.setBackground(Color.ORANGE);
        leftSouthPane.setOpaque(true);
        leftSouthPane.add(totale, BorderLayout.CENTER);
        leftSouthPane.add(leftSouthTotalsPane, BorderLayout.WEST);

        // pannello della tabella di sinistra
        JPanel leftPane = new JPanel(new BorderLayout());
        leftPane.setBackground(Color.ORANGE);
        leftPane.setOpaque(true);
        leftPane.add(scrollPaneHeader, BorderLayout.CENTER);
        leftPane.add(leftSouthPane, BorderLayout.SOUTH);

        // data model per la summaryTable
        final SummaryBodyTableModel summaryBodyTableModel = new SummaryBodyTableModel(
                model, undoManager);
        headerTableModel.setSummaryBodyTableModel(summaryBodyTableModel);

        // tabella di destra
        summaryBodyTable = new PackableTable(summaryBodyTableModel,
                JTable.AUTO_RESIZE_NEXT_COLUMN, true);

        // The table is packed and laid out at its preferred size first. Turning auto-resize off
        // afterwards keeps those column widths, so the table scrolls instead of squeezing columns.
        summaryBodyTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        summaryBodyTable.setDefaultRenderer(Object.class,
                new SummaryBodyTableCellRenderer(model));

        summaryBodyTable.pack();
        summaryBodyTable.setSize(summaryBodyTable.getPreferredSize());
        summaryBodyTable.doLayout();
        summaryBodyTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        summaryBodyTable.getTableHeader().setReorderingAllowed(false);

        JScrollPane bodyScrollPane = new JScrollPane(summaryBodyTable);
        // The body's own horizontal bar is hidden. The footer's bar, always shown and linked both
        // ways below, scrolls both tables.
        bodyScrollPane.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        summaryBodyTable.setFillsViewportHeight(true);
        
        // Registers the transfer actions under their own names, the keys the Edit menu items send
        // as action commands.
        ActionMap map = summaryBodyTable.getActionMap();
        map.put(TransferHandler.getCutAction().getValue(Action.NAME),
            TransferHandler.getCutAction());
        map.put(TransferHandler.getCopyAction().getValue(Action.NAME),
            TransferHandler.getCopyAction());
        map.put(TransferHandler.getPasteAction().getValue(Action.NAME),
            TransferHandler.getPasteAction());

        //setto handler per cut copy paste
        TableTransferHandler tth = new TableTransferHandler(undoManager);
        summaryBodyTable.setTransferHandler(tth);

        // One tooltip per user order, in the same order as the body columns, using each User's
        // toString.
        String[] tooltips = new String[model.getUserOrderCount()];
        for (int i = 0; i < model.getUserOrderCount(); i++) {
            tooltips[i] = model.getUserOrder(i).getUser().toString();
        }
        summaryBodyTable.setTooltips(tooltips);

        // add keyListener per editor intero
        summaryBodyTable.setDefaultEditor(Object.class, new DefaultCellEditor(
                new OverwriteJTextField()));
        summaryBodyTable.addKeyListener(new DigitKeyListener());

        // ridimensiono h headerTable
        summaryLeftTable.getTableHeader().setPreferredSize(
                new Dimension((int) summaryLeftTable.getTableHeader()
                        .getPreferredSize().getWidth(), (int) summaryBodyTable
                        .getTableHeader().getPreferredSize().getHeight()));

        // footer
        footerTable = new JTable(new SummaryFooterTableModel(model));
        footerTable.getTableHeader().setVisible(false);
        footerTable
                .getTableHeader()
                .setPreferredSize(new Dimension(-1, 0));
        // Sized from the body's preferred size so the footer columns start out as wide as the body
        // columns.
        footerTable.setSize(summaryBodyTable.getPreferredSize());
        footerTable.doLayout();
        footerTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        JScrollPane footerScrollPane = new JScrollPane(footerTable);
        footerScrollPane.setPreferredSize(new Dimension(
                (int) footerScrollPane.getPreferredSize().getWidth(), 34));
        // Shown even when nothing overflows, because it is the only horizontal bar for the body
        // and footer pair.
        footerScrollPane
                .setHorizontalScrollBarPolicy(
                        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        // sincronizzo lo scroll della footerTable con quello della summaryTable
        footerScrollPane
                .getHorizontalScrollBar()
                .addAdjustmentListener(
                        new TableAdjustmentListener(bodyScrollPane
                                .getHorizontalScrollBar()));
        bodyScrollPane
                .getHorizontalScrollBar()
                .addAdjustmentListener(
                        new TableAdjustmentListener(footerScrollPane
                                .getHorizontalScrollBar()));

        // cellRenderer per l'header
        final JTableHeader summaryBodyTableHeader = summaryBodyTable
                .getTableHeader();
        // The header renderer wraps the default one and is also registered as a mouse listener, so
        // header clicks reach it.
        final SummaryBodyTableHeaderRenderer headerRenderer = new SummaryBodyTableHeaderRenderer(
                summaryBodyTableHeader.getDefaultRenderer(), model,
                (AbstractTableModel) footerTable.getModel(), summaryBodyTable);

        summaryBodyTableHeader.setDefaultRenderer(headerRenderer);
        summaryBodyTableHeader.addMouseListener(headerRenderer);

        // pannello della tabella di destra
        JPanel rightPane = new JPanel(new BorderLayout());
        rightPane.add(bodyScrollPane, BorderLayout.CENTER);
        rightPane.add(footerScrollPane, BorderLayout.SOUTH);

        SummaryHeaderTableCellRenderer summaryHeaderCellRenderer = new SummaryHeaderTableCellRenderer(
                summaryBodyTable, model);
        summaryLeftTable.setDefaultRenderer(Object.class,
                summaryHeaderCellRenderer);
        summaryLeftTable.addMouseListener(summaryHeaderCellRenderer);

        footerTable.setDefaultRenderer(Object.class,
                new SummaryFooterTableCellRenderer(summaryBodyTable, model));
        // sincronizzo lo scroll dell'header con quello dell'header summaryTable
        bodyScrollPane
                .getVerticalScrollBar()
                .addAdjustmentListener(
                        new TableAdjustmentListener(scrollPaneHeader
                                .getVerticalScrollBar()));
        scrollPaneHeader
                .getVerticalScrollBar()
                .addAdjustmentListener(
                        new TableAdjustmentListener(bodyScrollPane
                                .getVerticalScrollBar()));

        // ascoltatore della selezione
        RepaintSelectionListener summaryTableSelectionListener = new RepaintSelectionListener(
                null, summaryBodyTable, footerTable, summaryLeftTable);
        summaryBodyTable.getSelectionModel().addListSelectionListener(
                summaryTableSelectionListener);
        summaryBodyTable.getColumnModel().addColumnModelListener(
                summaryTableSelectionListener);
        // The body columns were sized before this listener, so their widths are copied once now.
        summaryTableSelectionListener.columnMarginChanged(new ChangeEvent(
                summaryBodyTable.getColumnModel()));
        // Row selection in the left table is passed on to the body table through this listener.
        summaryLeftTable
                .getSelectionModel()
                .addListSelectionListener(
                        new SummaryHeaderRepaintSelectionListener(
                                summaryBodyTable, summaryLeftTable));

        // propago al modello della summary table le modifiche alla sua
        // tableModel
        summaryBodyTableModel.setExternalTableModel(
                headerTableModel,
                (AbstractTableModel) footerTable.getModel());

        // aggiungo labels
        summaryBodyTableModel.setTotalLabel(totaleSmistato);
        headerTableModel.setTotalLabel(totaleOrdinato);

        // SplitPane
        summarySplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPane,
                rightPane);
        summarySplitPane.setDividerSize(2);
        summarySplitPane
                .setDividerLocation(450);
        summarySplitPane.setContinuousLayout(true);

        summarySplitPane.addPropertyChangeListener(new SplitDividerListener(
                summaryLeftTable));

        // removeAll first, so the view of a file opened earlier is replaced and not stacked.
        self.getContentPane().removeAll();
        self.getContentPane().add(summarySplitPane);
        
        headerTableModel.setSplitPane(summarySplitPane);

        // Set only after the whole view is built, so a failure above keeps the previous file as
        // current.
        currentFile = inputFile;

        self.setTitle(WINDOW_TITLE + " - " + currentFile.getAbsolutePath());

        // Enabled here, after the tables exist, because the enabled actions read them. Upload is
        // tested against the new model's order id.
        setEnabledFileActions(true);

        SwingUtilities.updateComponentTreeUI(self.getContentPane());

        // copio il file
        // Last, so a backup that cannot be written leaves this file open and current.
        FileUtil.copyFile(inputFile, new File(inputFile.getAbsolutePath()
                + ".bak"));
    }

    /**
     * Asks for confirmation, saves preferences, and then offers to save an open file before the
     * process ends.
     */
    private void exit() {
        // Only an explicit No stays. Closing this dialog returns a different code, so it continues
        // to the exit path.
        if (JOptionPane.showConfirmDialog(null, "Uscire dall'applicazione?",
                "Uscita", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
            return;
        }
        // Preferences are written before the save question, so they are stored even if the user
        // then cancels.
        preferences.save();
        if (currentFile == null) {
            System.exit(0);
        } else {
            int result = JOptionPane.showConfirmDialog(self,
                    "Salvare prima di uscire dall'applicazione?", "Attenzione",
                    JOptionPane.YES_NO_CANCEL_OPTION);
            // Yes saves and then falls through to exit. A failed save is shown, and the
            // application keeps running. Cancel or closing the dialog keeps it running too.
            switch (result) {
            case JOptionPane.YES_OPTION:
                try {
                    model.saveOnFile(currentFile);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    JOptionPane.showMessageDialog(self,
                            "Errore durante il salvataggio su file: "
                                    + e1.getClass().getSimpleName() + " - "
                                    + e1.getMessage(), "Errore salvataggio",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
            case JOptionPane.NO_OPTION:
                break;
            default:
                return;
            }

            System.exit(0);
        }
    }

    /**
     * Sets the look and feel by class name. If that class cannot be loaded, the exception is
     * ignored and the default look and feel stays.
     */
    public static void main(String[] args) throws Exception {
        // utilizzo il PlasticXP L&F di default
        try {
            UIManager
                    .setLookAndFeel("com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
        } catch (Exception e) {
        }

        // The constructor shows the window itself, so the reference does not need to be kept.
        new Smistamento(args);
    }

}
