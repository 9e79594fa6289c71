/*
 * Modal dialog that lets the user pick an order type, then an order of that type, and downloads
 * the chosen order as a file that the owning Smistamento frame opens; sendOrder uploads a file the
 * other way. Every remote call goes through one RemoteConnection inside a SwingWorker. Its
 * doInBackground retries in a loop, showing the shared ConnectionPanel with the error after each
 * failure, and stops with an empty result when the user cancels. Each worker is started before the
 * modal wait dialog is shown, and its done() hides that dialog and updates the UI on the event
 * thread. showOrderSelection builds the layout and starts the order type load, and this class
 * makes the dialog visible only after that load succeeds.
 */
package org.obrania.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SpringLayout;
import javax.swing.SwingWorker;

import org.obrania.model.OrderListModel;
import org.obrania.model.OrderModelItem;
import org.obrania.task.RemoteConnection;
import org.obrania.util.Preferences;
import org.obrania.util.SpringUtilities;

public class DownloadDialog extends JDialog implements ItemListener {
	private static final long serialVersionUID = 1L;
	/**
	 * The owner frame, cast in the constructor; it receives each downloaded file.
	 */
	private Smistamento smistamento;
	private JList orderList;
	private JComboBox orderType;
	private JLabel notification;
	
	private Preferences preferences;
	private RemoteConnection remoteConnection;
	/**
	 * One modal wait dialog reused by every worker: shown right after execute() and hidden in each
	 * done().
	 */
	private JDialog waitDialog;
	private ConnectionPanel connectionPanel;
	
	private Action closeAction = new AbstractAction("Annulla") {
		private static final long serialVersionUID = 1L;
		@Override
		public void actionPerformed(ActionEvent e) {
			DownloadDialog.this.dispose();
		}
	};

	private Action downloadAction = new AbstractAction("Apri") {
		private static final long serialVersionUID = 1L;
		@Override
		public void actionPerformed(ActionEvent e) {
			final OrderModelItem selectedItem = (OrderModelItem)orderList.getSelectedValue();
			// With nothing selected in the list, the button does nothing.
			if (selectedItem==null) return;
			
			
			SwingWorker<File, Void> worker = new SwingWorker<File, Void>() {
				@Override
				protected File doInBackground() throws Exception {
					// Loops until getOrder succeeds or the user cancels the connection panel,
					// which yields null.
					while (true) {
						try {
							return remoteConnection.getOrder(selectedItem.getId());
						} catch (Exception e) {
							e.printStackTrace();
							if (connectionPanel.getConnectionParams(e.getClass().getSimpleName()+": "+e.getMessage(), "Riprova"))
								return null; //termina il loop
						}
					}
				}
				
				@Override
				protected void done() {
					try {
						File result = get();
						// Null means the user gave up after a failure, so the dialog stays open
						// and another order can be tried.
						if (result!=null) {
							// The selection dialog is disposed before the file is opened in the
							// frame, and the file's parent folder is then recorded as the last
							// opened directory.
							DownloadDialog.this.dispose();	
							smistamento.openFile(result);
							preferences.setLastOpenedDir(result.getParentFile());
						}
					} catch (Exception e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(null, 
								"Errore durante l'elaborazione: "+e.getClass().getSimpleName()+" - "+e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
					} finally {
						waitDialog.setVisible(false);
					}
				}
			};
			// execute() must come before setVisible(true). The wait dialog is modal, so setVisible
			// blocks this handler until done() hides it, and a worker started after it would never
			// run while the dialog waited.
			worker.execute();
			waitDialog.setVisible(true);
		}
	}; 

	public DownloadDialog(JFrame frame, Preferences preferences) {
		super(frame, "Caricamento del file da Go!Gas", true);
		this.preferences = preferences;
		// Precondition: the owner frame must be a Smistamento, otherwise this cast throws
		// ClassCastException.
		this.smistamento = (Smistamento)frame;
		this.remoteConnection = new RemoteConnection(preferences);
		this.connectionPanel = new ConnectionPanel(preferences);
		this.waitDialog = createWaitDialog();
	}
	
	private JDialog createWaitDialog() {
		// Modal and owned by this dialog; DO_NOTHING_ON_CLOSE below keeps the user from closing it
		// while a worker is still running.
		JDialog dialog = new JDialog(this, true);
		JLabel label = new JLabel("Connessione a Go!Gas in corso...");
		label.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		dialog.setLocationRelativeTo(this);
		dialog.setTitle("Attendere");
		dialog.add(label);
		dialog.pack();
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		return dialog;
	}
	
	/**
	 * Must be called before the dialog is used. It builds the components, centres the dialog and
	 * ends by starting the order type load, whose completion shows the dialog.
	 */
	public void showOrderSelection() {
		setLayout(new BorderLayout());

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		JPanel topPanel = new JPanel(new SpringLayout());
		topPanel.add(new JLabel("Tipo ordine:"));
		orderType = new JComboBox();
		// Choosing a type in this combo box loads that type's orders into the list below through
		// itemStateChanged.
		orderType.addItemListener(this);
		topPanel.add(orderType);
		JLabel consegnaLabel = new JLabel("Data consegna:");
		consegnaLabel.setVerticalAlignment(JLabel.TOP);
		topPanel.add(consegnaLabel);
		
		orderList = new JList(new OrderListModel(new ArrayList<OrderModelItem>()));
		JScrollPane listScrollPane = new JScrollPane(orderList);
		topPanel.add(listScrollPane);
		// The four components form a 2 by 2 grid: type label and combo box, then date label and
		// scrollable order list.
		SpringUtilities.makeCompactGrid(topPanel, 2, 2, 10, 10, 10, 10);
		mainPanel.add(topPanel, BorderLayout.NORTH);

		// south panel
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10,  0, 0, 0));
		buttonPanel.setOpaque(false);
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(Box.createHorizontalGlue());
		JButton connectButton = new JButton(downloadAction);
		connectButton.setMargin(new Insets(2, 2, 2, 2));
		buttonPanel.add(connectButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(10,20)));
		JButton closeButton = new JButton(closeAction);
		closeButton.setMargin(new Insets(2, 2, 2, 2));
		buttonPanel.add(closeButton);
		buttonPanel.add(Box.createHorizontalGlue());
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		add(mainPanel, BorderLayout.CENTER);
		
		notification = new JLabel();
		add(notification, BorderLayout.SOUTH);
		
		pack();

		// centratura dei frame
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screenSize = tk.getScreenSize();
		int screenHeight = screenSize.height;
		int screenWidth = screenSize.width;
		// Centres the packed dialog; for example, a 400 by 300 dialog on a 1920 by 1080 screen
		// goes to (960 - 200, 540 - 150) = (760, 390).
		setLocation(screenWidth / 2 - getWidth() / 2, screenHeight / 2 - getHeight() / 2);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		loadOrderTypes();
	}
	
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		// A selection change fires DESELECTED for the old item and SELECTED for the new one, so
		// only the second starts a load.
		if (e.getStateChange() == ItemEvent.DESELECTED) return;
		final OrderModelItem item = (OrderModelItem)e.getItem();
		// The placeholder entry has a null id: selecting it just empties the order list, with no
		// remote call.
		if (item.getId()==null) {
			orderList.setModel(new OrderListModel(new ArrayList<OrderModelItem>()));
			return;
		}
		SwingWorker<List<OrderModelItem>, Void> worker = new SwingWorker<List<OrderModelItem>, Void>() {
			@Override
			protected List<OrderModelItem> doInBackground() throws Exception {
				while (true) {
					try {
						return remoteConnection.getOrders(item.getId());
					} catch (Exception e) {
						e.printStackTrace();
						// Cancelling yields an empty list rather than null, so done() can build a
						// model from the result directly.
						if (connectionPanel.getConnectionParams(e.getClass().getSimpleName()+": "+e.getMessage(), "Riprova"))
							return new ArrayList<OrderModelItem>(); //termina il loop
					}
				}
			}
			
			@Override
			protected void done() {
				try {
					orderList.setModel(new OrderListModel(get()));
				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(null, 
							"Errore durante l'elaborazione: "+e.getClass().getSimpleName()+" - "+e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
					// On a failure the list is emptied so that orders of the previously chosen
					// type do not stay on screen.
					orderList.setModel(new OrderListModel(new ArrayList<OrderModelItem>()));
				} finally {
					orderList.repaint();
					waitDialog.setVisible(false);
				}
			}
		};
		worker.execute();
		waitDialog.setVisible(true);
	}
	
	private void loadOrderTypes() {
		SwingWorker<List<OrderModelItem>, Void> worker = new SwingWorker<List<OrderModelItem>, Void>() {
			@Override
			protected List<OrderModelItem> doInBackground() throws Exception {
				while (true) {
					try {
						return remoteConnection.getOrderTypes();
					} catch (Exception e) {
						e.printStackTrace();
						if (connectionPanel.getConnectionParams(e.getClass().getSimpleName()+": "+e.getMessage(), "Riprova"))
							return null; //termina il loop
					}
				}
			}
			
			@Override
			protected void done() {
				try {
					List<OrderModelItem> result = get();
					if (result!=null) {
						// The combo box is rebuilt with the placeholder first. Adding the first
						// item to the emptied combo box selects it, so itemStateChanged sees the
						// null-id placeholder and clears the order list.
						orderType.removeAllItems();
						orderType.addItem(new OrderModelItem(null, "Selezionare una tipologia..."));
						for (OrderModelItem item: result)
							orderType.addItem(item);
						waitDialog.setVisible(false);
						// With a null result from a cancelled retry this branch is skipped, and
						// this method leaves the dialog hidden.
						DownloadDialog.this.setVisible(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(null, 
							"Errore durante l'elaborazione: "+e.getClass().getSimpleName()+" - "+e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
				} finally {
					waitDialog.setVisible(false);
				}
			}
		};
		worker.execute();
		waitDialog.setVisible(true);
	}

	/**
	 * Uploads currentFile for the given order id. Only a true result shows the success message;
	 * false, or null from a cancelled retry, shows nothing.
	 */
	public void sendOrder(final String idDataOrdine, final File currentFile){
		SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
			@Override
			protected Boolean doInBackground() throws Exception {
				while (true) {
					try {
						return remoteConnection.sendOrder(idDataOrdine, currentFile);
					} catch (Exception e) {
						e.printStackTrace();
						if (connectionPanel.getConnectionParams(e.getClass().getSimpleName()+": "+e.getMessage(), "Riprova"))
							return null; //termina il loop
					}
				}
			}
			
			@Override
			protected void done() {
				try {
					Boolean result = get();
					waitDialog.setVisible(false);
					// The null check comes first so that unboxing a cancelled result cannot throw.
					if (result!=null && result) 
						JOptionPane.showMessageDialog(null, "Quantità aggiornate con successo", "Aggiornamento quantità su Go!Gas", JOptionPane.INFORMATION_MESSAGE);
				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(null, 
							"Errore durante l'elaborazione: "+e.getClass().getSimpleName()+" - "+e.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
				} finally {
					waitDialog.setVisible(false);
				}
			}
		};
		worker.execute();
		waitDialog.setVisible(true);	}	
}
