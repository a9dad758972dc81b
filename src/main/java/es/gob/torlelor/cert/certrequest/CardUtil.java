/*
 * Waits for a smart card in any reader. It polls the default PC/SC terminal list in a loop, and
 * between checks it shows an OK/Cancel warning dialog, so the loop moves on only when the user
 * answers. If the readers cannot be queried, the failure is logged and treated as "no card".
 */
package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.ui.AOUIFactory;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.swing.JOptionPane;

/** Utilidades para la espera de la tarjeta FNMT-CERES en el lector. */
final class CardUtil {

	/** Espera a que haya una tarjeta en alg&uacute;n lector, pidiendo al usuario que la inserte.
	 * @return <code>true</code> si hay una tarjeta, <code>false</code> si el usuario cancela la espera. */
	boolean waitForCard() {
		while (!isCardPresent()) {
			final int option = AOUIFactory.showConfirmDialog(null,
				CertRequestMessages.getString("CardUtil.0"), //$NON-NLS-1$
				CertRequestMessages.getString("CardUtil.1"), //$NON-NLS-1$
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE
			);
			// Any answer other than OK ends the wait with false, including closing the dialog.
			if (option != JOptionPane.OK_OPTION) {
				return false;
			}
		}
		return true;
	}

	private static boolean isCardPresent() {
		try {
			return !TerminalFactory.getDefault().terminals().list(CardTerminals.State.CARD_PRESENT).isEmpty();
		}
		catch (final Exception e) {
			Operation.LOGGER.warning("No se ha podido consultar los lectores de tarjetas: " + e); //$NON-NLS-1$
			return false;
		}
	}
}
