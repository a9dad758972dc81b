/*
 * Looks up the texts of error messages sent to the intermediate server, from the
 * serviceerrormessages bundle. The bundle is loaded once for the default locale, and a missing key
 * throws MissingResourceException.
 */
package es.gob.torlelor.cert.certrequest;

import java.util.ResourceBundle;

/** Textos de los mensajes de error que se env&iacute;an al servidor intermedio. */
final class ServiceErrorMessages {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("es/gob/torlelor/cert/certrequest/serviceerrormessages"); //$NON-NLS-1$

	private ServiceErrorMessages() {
		// No instanciable
	}

	/** Obtiene un texto.
	 * @param key Clave del texto.
	 * @return Texto. */
	static String getString(final String key) {
		return BUNDLE.getString(key);
	}

	/** Obtiene un texto con un par&aacute;metro, que sustituye a <code>%0</code>.
	 * @param key Clave del texto.
	 * @param param Par&aacute;metro.
	 * @return Texto con el par&aacute;metro. */
	static String getString(final String key, final String param) {
		// Every %0 is replaced, so "Error: %0" with "x" gives "Error: x". A null param throws
		// NullPointerException.
		return BUNDLE.getString(key).replace("%0", param); //$NON-NLS-1$
	}
}
