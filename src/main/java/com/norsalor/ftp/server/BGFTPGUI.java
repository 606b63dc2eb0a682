package com.norsalor.ftp.server;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The window of ftpd (no argument, or -h): starts the same server as BGFTPD and lists its lines
 * as they come. "HIDDEN" builds it without showing it. Closing it stops the server and exits.
 */
public class BGFTPGUI extends JFrame {
	final DefaultListModel<String> lines = new DefaultListModel<>();
	final BGFTPD server;

	public BGFTPGUI(String mode) {
		super("BridgeGate FTP");
		add(new JScrollPane(new JList<>(lines)));
		setSize(640, 400);
		// Closing goes through the listener below, which stops the server before exiting.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				server.stop();
				dispose();
				System.exit(0);
			}
		});
		// Lines can come from FtpServer threads; invokeLater adds them to the model on the Swing
		// event thread. If the server cannot start, this constructor throws and no window is
		// shown.
		server = new BGFTPD(line -> SwingUtilities.invokeLater(() -> lines.addElement(line)));
		if (!"HIDDEN".equals(mode))
			SwingUtilities.invokeLater(() -> setVisible(true));
	}
}
