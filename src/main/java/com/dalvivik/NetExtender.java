package com.dalvivik;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * The main window. It is a singleton created by getInstance(); main() shows it and then creates
 * the NetExtenderControl that Connect runs on a thread. The control calls back into it for
 * prompts, messages and the session's end.
 */
public class NetExtender implements ActionListener {

	private static final Logger logger = Logger.getLogger(NetExtender.class.getName());

	/**
	 * Kept here so that the level and the handler set by initLogging2 are not collected.
	 */
	private static final Logger appLogger = Logger.getLogger("com.dalvivik");

	/**
	 * Indexed by NetExtenderControl's NXSTATE_* values.
	 */
	private static final String[] STATE_NAMES = { "Disconnected", "Connected", "Connecting", "Disconnecting", "Reconnecting" };

	static NetExtender instance=null;

	static final JTextArea logArea = new JTextArea(25, 90);
	static JFrame logFrame;

	NetExtenderControl control;

	JFrame mainFrame = new JFrame("NetExtender");
	JTextField serverField = new JTextField(20);
	JTextField userField = new JTextField(20);
	JPasswordField passwordField = new JPasswordField(20);
	JTextField domainField = new JTextField(20);
	JButton connectButton = new JButton("Connect");
	JLabel statusLabel = new JLabel(STATE_NAMES[NetExtenderControl.NXSTATE_DISCONNECTED]);

	public static NetExtender getInstance() {
		if (instance == null) instance = new NetExtender();
		return instance;
	}

	/**
	 * Builds the window without showing it. The control is not created here, since its
	 * constructor asks for this instance.
	 */
	protected NetExtender() {
		JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel("Server:"));
		panel.add(serverField);
		panel.add(new JLabel("Username:"));
		panel.add(userField);
		panel.add(new JLabel("Password:"));
		panel.add(passwordField);
		panel.add(new JLabel("Domain:"));
		panel.add(domainField);
		panel.add(statusLabel);
		panel.add(connectButton);
		connectButton.addActionListener(this);
		mainFrame.getContentPane().add(panel);
		mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		mainFrame.pack();

		new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (control != null)
					statusLabel.setText(STATE_NAMES[control.getNetExtenderState()]);
			}
		}).start();
	}

	/**
	 * Sends every record of the com.dalvivik loggers, fine and finer ones too, to the log window.
	 */
	static void initLogging2() {
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				final String line = getFormatter().format(record);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() { logArea.append(line); }
				});
			}
			public void flush() {}
			public void close() {}
		};
		handler.setFormatter(new SimpleFormatter());
		handler.setLevel(Level.ALL);
		appLogger.setLevel(Level.ALL);
		appLogger.addHandler(handler);
	}

	static boolean isMacMode() {
		return System.getProperty("os.name").startsWith("Mac");
	}

	/**
	 * The control posts its events from the native thread, so each is handled on the Swing event
	 * thread, in the order posted.
	 */
	public void actionPerformed(ActionEvent e) {
		final String command = e.getActionCommand();
		logger.fine("NetExtender: action " + command);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { perform(command); }
		});
	}

	private void perform(String command) {
		if (command.equals("Connect") || command.equals("reconnect")) {
			connect();
		} else if (command.equals("Disconnect")) {
			control.disconnectNX();
		} else if (command.equals("disconnected")) {
			connectButton.setText("Connect");
		} else if (command.equals("auth_failed")) {
			connectButton.setText("Connect");
			passwordField.setText("");
			passwordField.requestFocusInWindow();
		} else if (command.equals("show_log")) {
			if (logFrame == null) {
				logFrame = new JFrame("NetExtender Log");
				logFrame.getContentPane().add(new JScrollPane(logArea));
				logFrame.pack();
			}
			logFrame.setVisible(true);
		}
	}

	/**
	 * Hands the fields to the control and runs it on a new thread. The password's chars are
	 * zeroed once the control has its copy.
	 */
	private void connect() {
		control.setDestination(serverField.getText());
		control.setUsername(userField.getText());
		control.setDomain(domainField.getText());
		char[] password = passwordField.getPassword();
		control.setPassword(password);
		Arrays.fill(password, (char)0);
		connectButton.setText("Disconnect");
		new Thread(control).start();
	}

	void displayErrorMessage(String message) {
		JOptionPane.showMessageDialog(mainFrame, message, "NetExtender", JOptionPane.ERROR_MESSAGE);
	}

	char[] promptForPassword(String text) {
		return promptForSecret(text);
	}

	char[] getRsaNewPin(String text) {
		return promptForSecret(text);
	}

	char[] getRsaSysPin(String text) {
		return promptForSecret(text);
	}

	char[] getRsaNextToken(String text) {
		return promptForSecret(text);
	}

	/**
	 * OK gives the entered chars; Cancel or closing the dialog gives null.
	 */
	private char[] promptForSecret(String text) {
		JPasswordField field = new JPasswordField(20);
		int answer = JOptionPane.showConfirmDialog(mainFrame, new Object[] { text, field }, "NetExtender",
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		return answer == JOptionPane.OK_OPTION ? field.getPassword() : null;
	}

	/**
	 * 1 when the user trusts the certificate, 0 otherwise.
	 */
	int getCertVerifyConfirm(String sbjName, byte[] certInfo) {
		String text = "Subject: " + sbjName + "\n\n" + new String(certInfo, StandardCharsets.UTF_8) +
			"\nDo you trust this certificate?";
		return JOptionPane.showConfirmDialog(mainFrame, text, "NetExtender", JOptionPane.YES_NO_OPTION,
			JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION ? 1 : 0;
	}

	void showPasswordExpirationWarning(int days) {
		JOptionPane.showMessageDialog(mainFrame, "Your password has expired and must be changed.", "NetExtender",
			JOptionPane.WARNING_MESSAGE);
	}

	public static void main(String[] args) {
		NetExtender netExtender = getInstance();
		netExtender.mainFrame.setVisible(true);
		netExtender.control = NetExtenderControl.getInstance();
	}
}
