/*
 * Builds a form with the site address, username and password, prefilled from the shared
 * Preferences, and shows it inside an option dialog whose result tells callers whether to retry a
 * remote operation. Confirming writes the three edited values back into Preferences and returns
 * false, so a caller's retry loop runs again. Cancelling or closing returns true to end the loop.
 * A red label above the form carries the error passed in while the dialog is open.
 */
package org.obrania.ui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import org.obrania.util.Preferences;
import org.obrania.util.SpringUtilities;

public class ConnectionPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private Preferences preferences;
	private JTextField url;
	private JTextField username;
	private JTextField password;
	private JLabel connectionNotification;
	
	public ConnectionPanel(Preferences preferences) {
		super(new BorderLayout());
		this.preferences = preferences;
		// The fields are created once and reused by every later dialog showing this panel, so text
		// typed in one attempt is still there in the next.
		draw();
	}
	
	private void draw() {
		// central panel
		JPanel centralPanel = new JPanel(new SpringLayout());
		
		JLabel addressLabel = new JLabel("Indirizzo del sito");
		addressLabel.setToolTipText("Indirizzo di base di Go!Gas (ad esempio: http://nomegas.esempio.example)");
		centralPanel.add(addressLabel);

		url = new JTextField(preferences.getGoGasBaseUrl(), 30);
		url.setToolTipText("Indirizzo di base di Go!Gas (ad esempio: http://nomegas.esempio.example)");
		centralPanel.add(url);

		centralPanel.add(new JLabel("Username"));
		username = new JTextField(preferences.getGoGasUsername(), 30);
		centralPanel.add(username);

		centralPanel.add(new JLabel("Password"));
		password = new JPasswordField(preferences.getGoGasPassword(), 30);
		centralPanel.add(password);
		SpringUtilities.makeCompactGrid(centralPanel, 3, 2, 10, 10, 10, 10);
		
		add(centralPanel, BorderLayout.CENTER);
		
		// top panel
		connectionNotification = new JLabel();
		connectionNotification.setForeground(Color.RED);
		add(connectionNotification, BorderLayout.NORTH);
	}
	
	public boolean getConnectionParams(String errorMessage, String confirmText) {
		int messageType = JOptionPane.PLAIN_MESSAGE;
		String title = "Inserisci parametri di connessione a Go!Gas";
		// A null message means a plain request rather than a failure, which gives the plain
		// message type, the neutral title and an empty notification label.
		if (errorMessage!=null) {
			connectionNotification.setText("ERRORE - "+errorMessage);
			messageType = JOptionPane.ERROR_MESSAGE;
			title = "Errore durante la connessione a Go!Gas";
		}
		int option = JOptionPane.showOptionDialog(
				null,
				this, 
				title, 
				JOptionPane.YES_NO_CANCEL_OPTION, 
				messageType, 
				null, 
				new String[] { confirmText, "Annulla"}, 
				confirmText
		);
		// Cleared after the dialog returns so that a later call with a null message does not show
		// the previous error.
		connectionNotification.setText("");
		// showOptionDialog returns CLOSED_OPTION when the dialog is closed and 1 for "Annulla", the
		// second option, so any other value means the confirm button.
		if (option!=JOptionPane.CLOSED_OPTION && option!=1) {
			// Values are stored only on confirm; cancelling leaves Preferences unchanged even if
			// the fields were edited.
			preferences.setGoGasBaseUrl(url.getText());
			preferences.setGoGasUsername(username.getText());
			preferences.setGoGasPassword(password.getText());
			return false; //continua il loop
		}
		return true;
	}
}
