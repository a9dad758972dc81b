/*
 * PasswordCallback that asks through AOUIFactory only on the first getPassword and returns the
 * same answer afterwards. Repeated lookups, such as retry loops around decryption, therefore see a
 * single prompt until clearPassword drops the cache and forces a new dialog.
 */
package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.ui.AOUIFactory;

import javax.security.auth.callback.PasswordCallback;

/** PasswordCallback que pide la contrase&ntilde;a una vez y la recuerda hasta que se borra.
 * La cancelaci&oacute;n del di&aacute;logo lanza <code>AOCancelledOperationException</code>. */
final class UICachePasswordCallback extends PasswordCallback {

	private static final long serialVersionUID = 1L;

	private final transient Object icon;
	private final String charSet;
	private final boolean caseSensitive;
	private final transient Object parent;
	/**
	 * null means no password has been asked for yet, or it was cleared. The array is returned as
	 * is, not copied, so every caller shares it.
	 */
	private char[] cachedPassword = null;

	/** Crea el PasswordCallback.
	 * @param prompt Texto de la petici&oacute;n de contrase&ntilde;a.
	 * @param icon Icono del di&aacute;logo.
	 * @param charSet Caracteres admitidos, o <code>null</code> para todos.
	 * @param caseSensitive Si se distinguen may&uacute;sculas y min&uacute;sculas.
	 * @param parent Componente padre del di&aacute;logo. */
	UICachePasswordCallback(final String prompt, final Object icon, final String charSet,
			final boolean caseSensitive, final Object parent) {
		super(prompt, false);
		this.icon = icon;
		this.charSet = charSet;
		this.caseSensitive = caseSensitive;
		this.parent = parent;
	}

	@Override
	public char[] getPassword() {
		if (this.cachedPassword == null) {
			// If the dialog is cancelled and throws, the cache stays null and the next call
			// prompts again.
			this.cachedPassword = AOUIFactory.getPassword(getPrompt(), this.icon, this.charSet, this.caseSensitive, this.parent);
		}
		return this.cachedPassword;
	}

	@Override
	public void clearPassword() {
		this.cachedPassword = null;
		// The cached array is dropped by reference only, so its characters are not overwritten
		// here.
		super.clearPassword();
	}
}
