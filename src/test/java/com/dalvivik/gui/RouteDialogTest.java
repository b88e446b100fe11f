/*
 * Checks how RouteDialog renders a route list: newlines become HTML line breaks, and null shows a
 * disconnected message.
 */
package com.dalvivik.gui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RouteDialogTest {

	@Test
	public void showsEachRouteOnItsOwnLineOrDisconnected() {
		RouteDialog dialog = new RouteDialog();
		dialog.updateRoutes("net-a via tunnel\nnet-b via tunnel");
		assertEquals("<html>net-a via tunnel<br>net-b via tunnel</html>", dialog.routeLabel.getText());
		// Null stands for no connection.
		dialog.updateRoutes(null);
		assertEquals("<html>Available Routes:<br>Disconnected.</html>", dialog.routeLabel.getText());
		dialog.dispose();
	}
}
