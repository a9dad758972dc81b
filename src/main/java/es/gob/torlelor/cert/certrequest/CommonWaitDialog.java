/*
 * Modal Swing dialog that shows a message above an indeterminate progress bar. Because the dialog
 * is modal, setVisible(true) blocks the caller until other code hides or disposes of it. The
 * title-bar close button is disabled, so the user cannot dismiss the dialog.
 */
package es.gob.torlelor.cert.certrequest;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/** Di&aacute;logo modal de espera con un mensaje y una barra de progreso indeterminada. */
final class CommonWaitDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Crea el di&aacute;logo de espera.
	 * @param parent Ventana padre.
	 * @param title T&iacute;tulo del di&aacute;logo.
	 * @param message Mensaje de espera. */
	CommonWaitDialog(final Frame parent, final String title, final String message) {
		super(parent, title, true);
		final JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		final JPanel panel = new JPanel(new BorderLayout(0, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		panel.add(new JLabel(message), BorderLayout.CENTER);
		panel.add(progressBar, BorderLayout.SOUTH);
		setContentPane(panel);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// pack must run after the content pane is set, so the size fits the label and the bar. It
		// must also run before centring, so that setLocationRelativeTo uses the final size.
		pack();
		setLocationRelativeTo(parent);
	}
}
