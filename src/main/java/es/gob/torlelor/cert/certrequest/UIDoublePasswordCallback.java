/*
 * PasswordCallback for choosing a password. Each getPassword shows the prompt dialog and then the
 * confirmation dialog, and repeats with an error message until both entries are equal. Nothing is
 * cached, so every call prompts twice again. Any value given through setPassword is never
 * returned, because getPassword is overridden entirely.
 */
package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.ui.AOUIFactory;

import java.util.Arrays;

import javax.security.auth.callback.PasswordCallback;
import javax.swing.JOptionPane;

/** PasswordCallback que pide dos veces la contrase&ntilde;a y la vuelve a pedir mientras no coincidan.
 * La cancelaci&oacute;n del di&aacute;logo lanza <code>AOCancelledOperationException</code>. */
final class UIDoublePasswordCallback extends PasswordCallback {

	private static final long serialVersionUID = 1L;

	private final String confirmPrompt;
	private final String mismatchMessage;
	private final transient Object icon;
	private final String charSet;
	private final boolean caseSensitive;
	private final transient Object parent;

	/** Crea el PasswordCallback.
	 * @param prompt Texto de la petici&oacute;n de contrase&ntilde;a.
	 * @param confirmPrompt Texto de la petici&oacute;n de confirmaci&oacute;n.
	 * @param mismatchMessage Mensaje cuando las contrase&ntilde;as no coinciden.
	 * @param icon Icono de los di&aacute;logos.
	 * @param charSet Caracteres admitidos, o <code>null</code> para todos.
	 * @param caseSensitive Si se distinguen may&uacute;sculas y min&uacute;sculas.
	 * @param parent Componente padre de los di&aacute;logos. */
	UIDoublePasswordCallback(final String prompt, final String confirmPrompt, final String mismatchMessage,
			final Object icon, final String charSet, final boolean caseSensitive, final Object parent) {
		super(prompt, false);
		this.confirmPrompt = confirmPrompt;
		this.mismatchMessage = mismatchMessage;
		this.icon = icon;
		this.charSet = charSet;
		this.caseSensitive = caseSensitive;
		this.parent = parent;
	}

	@Override
	public char[] getPassword() {
		while (true) {
			final char[] password = AOUIFactory.getPassword(getPrompt(), this.icon, this.charSet, this.caseSensitive, this.parent);
			// Arrays.equals compares contents, so {'a','b'} from the first dialog matches a
			// separate {'a','b'} from the second. The confirmation array is not kept after the
			// comparison.
			if (Arrays.equals(password, AOUIFactory.getPassword(this.confirmPrompt, this.icon, this.charSet, this.caseSensitive, this.parent))) {
				return password;
			}
			// After a mismatch, both dialogs start again from the first prompt. The loop can
			// otherwise be left only by an exception from a dialog, such as a cancel.
			AOUIFactory.showMessageDialog(this.parent, this.mismatchMessage,
				CertRequestMessages.getString("UIDoublePasswordCallback.0"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
		}
	}
}
