/*
 * A non-resizable dialog shows a route list in one HTML label, turning each newline into a line
 * break, or shows a disconnected message when given null. The constructor calls updateRoutes once
 * so the label has text before the dialog is first packed, and each later update repacks the
 * dialog to fit its new text.
 */
package com.dalvivik.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class RouteDialog extends JDialog
{
    private static final long serialVersionUID = 1;
    JPanel routePanel = new JPanel();
    JLabel routeLabel;
    JButton closeRoutesButton;

    public static final String CLOSE_ROUTES = "close_routes";
    
    public RouteDialog()
    {
        super();
        routePanel.setLayout(new GridLayout(1,1));
        this.setResizable(false);
        this.setTitle("Routes");
        routeLabel = new JLabel();
        routeLabel.setVerticalTextPosition(SwingConstants.TOP);
        // routeLabel must exist before this call, since updateRoutes sets its text and packs.
        this.updateRoutes(null);
        routeLabel.setBorder(new EmptyBorder(5, 5, 5, 5));
        routePanel.add(routeLabel);
        this.getContentPane().add(routePanel, BorderLayout.CENTER);
        this.setSize(1, 1);
        this.pack();
    }
    
    public void updateRoutes(String routes)
    {
        if(routes == null)
        {
            routeLabel.setText("<html>Available Routes:<br>Disconnected.</html>");
        }
        else
        {
            // For example, "A\nB" becomes "<html>A<br>B</html>", which shows as two lines.
            routeLabel.setText("<html>" + routes.replaceAll("\n", "<br>") + "</html>");
        }
        this.setSize(1, 1);
        this.pack();
    }
}
