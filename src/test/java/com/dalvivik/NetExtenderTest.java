/*
 * One recording window and one control are created once and shared by every test, so each test
 * clears the recorded events before acting and puts back any field it changes. Tests drive the
 * window through its fields and button on the Swing thread, then poll the event list from the test
 * thread until the control has reported what is expected. Swing state is checked on the event
 * thread only after earlier queued work has run.
 */
package com.dalvivik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs NetExtenderControl against the stand-in library, with the NX_STUB_* settings of the pom,
 * and a window that records what the control asks of it instead of opening dialogs.
 */
public class NetExtenderTest {

	static class RecordingNetExtender extends NetExtender {
		/**
		 * Appended from the Swing thread and from whatever thread calls the control, while the
		 * test thread reads it, hence a copy-on-write list.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();
		char[] answer = "secret".toCharArray();

		public void actionPerformed(ActionEvent e) {
			events.add(e.getActionCommand());
			// A reconnect is only recorded, so it never starts a second connection thread.
			if (!e.getActionCommand().equals("reconnect")) super.actionPerformed(e);
		}
		void displayErrorMessage(String message) { events.add("message: " + message); }
		char[] promptForPassword(String text) { return answer("password: " + text); }
		char[] getRsaNewPin(String text) { return answer("newpin: " + text); }
		char[] getRsaSysPin(String text) { return answer("syspin: " + text); }
		char[] getRsaNextToken(String text) { return answer("token: " + text); }
		int getCertVerifyConfirm(String sbjName, byte[] certInfo) {
			events.add("cert: " + sbjName + " " + new String(certInfo, StandardCharsets.UTF_8));
			return 1;
		}
		void showPasswordExpirationWarning(int days) { events.add("expired: " + days); }

		private char[] answer(String event) {
			events.add(event);
			// A clone is handed out, so whatever the caller does to the returned array leaves
			// answer intact for the next prompt.
			return answer == null ? null : answer.clone();
		}
	}

	static RecordingNetExtender nx;
	static NetExtenderControl control;

	@BeforeClass
	public static void startProgram() {
		nx = new RecordingNetExtender();
		// Must be set before the control is created, since NetExtender.getInstance only builds a
		// new window when instance is null.
		NetExtender.instance = nx;
		control = NetExtenderControl.getInstance();
		nx.control = control;
	}

	static void await(String event) throws InterruptedException {
		// Polls at most 100 times, 100 ms apart, so it gives up after about ten seconds.
		for (int i = 0; i < 100 && !nx.events.contains(event); i++) Thread.sleep(100);
		assertTrue("no " + event + " in " + nx.events, nx.events.contains(event));
	}

	static void connect(final String server, final String password) throws Exception {
		nx.events.clear();
		// doClick records "Connect" at once and queues the connect step, which starts the
		// control's thread.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				nx.serverField.setText(server);
				nx.userField.setText("alice");
				nx.passwordField.setText(password);
				nx.connectButton.doClick();
			}
		});
	}

	static void onSwingThread(Runnable check) throws Exception {
		// The empty task lets work queued by tasks already in the queue, such as perform calls
		// from actionPerformed, run before the check.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
		SwingUtilities.invokeAndWait(check);
	}

	@Test
	public void connectsThroughThePromptsAndDisconnects() throws Exception {
		connect("vpn.example", "secret");
		await("token: Enter the next RSA token code:");
		assertEquals(Arrays.asList("Connect", "cert: CN=vpn.example Subject: CN=vpn.example\nIssuer: CN=vpn.example (self-signed)\n",
			"newpin: Enter a new RSA PIN:", "syspin: Enter the RSA system PIN:", "token: Enter the next RSA token code:"), nx.events);
		// The label changes only on the window's one-second timer, so this waits up to about five
		// seconds.
		for (int i = 0; i < 50 && !nx.statusLabel.getText().equals("Connected"); i++) Thread.sleep(100);
		onSwingThread(new Runnable() {
			public void run() {
				assertEquals("Connected", nx.statusLabel.getText());
				assertTrue(NetExtender.logArea.getText().contains("Launching NetExtender..."));
				// The button now reads "Disconnect", so this click disconnects.
				nx.connectButton.doClick();
			}
		});
		await("message: NetExtender disconnected");
		assertEquals("disconnected", nx.events.get(nx.events.size() - 2));
		onSwingThread(new Runnable() {
			public void run() { assertEquals("Connect", nx.connectButton.getText()); }
		});
	}

	@Test
	public void wrongPasswordLetsTheUserTryAgain() throws Exception {
		connect("vpn.example", "wrong");
		await("expired: -3");
		// The failed login posts auth_failed just before the expiration warning.
		assertEquals("auth_failed", nx.events.get(nx.events.size() - 2));
		onSwingThread(new Runnable() {
			public void run() {
				assertEquals("", new String(nx.passwordField.getPassword()));
				assertEquals("Connect", nx.connectButton.getText());
			}
		});
	}

	@Test
	public void emptyServerFailsAtOnce() throws Exception {
		connect("", "secret");
		await("message: Failed to connect");
		assertEquals(Arrays.asList("Connect", "disconnected", "message: Failed to connect"), nx.events);
	}

	@Test
	public void promptsGiveUtf8BytesOrNullForCancel() {
		// ä and ö encode to two bytes each and € to three, so a char-by-char conversion would not
		// match.
		nx.answer = "pässwörd€".toCharArray();
		byte[] utf8 = "pässwörd€".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(utf8, control.getPassFromGUI("Password:"));
		assertArrayEquals(utf8, control.getRsaNewPinFromGUI("PIN:"));
		assertArrayEquals(utf8, control.getRsaSysPinFromGUI("PIN:"));
		assertArrayEquals(utf8, control.getRsaNextTokenFromGUI("Token:"));
		nx.answer = null;
		assertNull(control.getPassFromGUI("Password:"));
		assertNull(control.getRsaNewPinFromGUI("PIN:"));
		assertNull(control.getRsaSysPinFromGUI("PIN:"));
		assertNull(control.getRsaNextTokenFromGUI("Token:"));
		nx.answer = "secret".toCharArray();
	}

	@Test
	public void namedExitCodesPostTheirActionsAndMessages() throws Exception {
		String checkLog = "message: Failed to connect - check log for details";
		Object[][] cases = {
			{ NetExtenderControl.NX_EXIT_SUCCESS, "message: NetExtender disconnected" },
			{ NetExtenderControl.NX_EXIT_EPCCHECK_FAILURE, "message: Epc check failed" },
			{ NetExtenderControl.NX_EXIT_PPPD_FAILURE, checkLog, "show_log" },
			{ NetExtenderControl.NX_EXIT_PPPD_PERMISSION_FAILURE, checkLog },
			{ NetExtenderControl.NX_EXIT_NO_ROUTES,
				"message: Failed to connect - No routes found. Contact your administrator for assistance." },
			{ NetExtenderControl.NX_EXIT_SERVER_ERROR, checkLog, "show_log" },
		};
		for (Object[] c : cases) {
			nx.events.clear();
			// Events are recorded as the call makes them, so the list can be compared without
			// waiting.
			control.notifyOfNXExit((Integer) c[0], false);
			// Replacing the exit code turns the row into the expected list, which always starts
			// with the disconnected action.
			c[0] = "disconnected";
			assertEquals(Arrays.asList(c), nx.events);
		}
		nx.events.clear();
		control.notifyOfNXExit(NetExtenderControl.NX_EXIT_SUCCESS, true);
		await("reconnect");
	}
}
