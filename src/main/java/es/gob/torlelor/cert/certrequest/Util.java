/*
 * Detects a Mozilla user profile by asking MozillaKeyStoreUtilities for the profile directory. The
 * directory is accepted only if it exists and differs from the shared NSS directory, and any
 * failure in the lookup means no profile.
 */
package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.keystores.mozilla.MozillaKeyStoreUtilities;
import es.gob.afirma.keystores.mozilla.shared.SharedNssUtil;

import java.io.File;

/** Utilidades generales. */
final class Util {

	private Util() {
		// No instanciable
	}

	/** Indica si Mozilla Firefox est&aacute; instalado, esto es, si se encuentra un perfil de usuario.
	 * @return <code>true</code> si se encuentra un perfil de Mozilla Firefox. */
	static boolean isFirefoxInstalled() {
		// Exception is caught broadly, so runtime failures of the lookup also give false, logged
		// at info level.
		try {
			// Sin perfil de Firefox se obtiene la base de datos NSS compartida, que no es de Firefox
			final String profile = MozillaKeyStoreUtilities.getMozillaUserProfileDirectory();
			return new File(profile).isDirectory() && !profile.equals(SharedNssUtil.getSharedUserProfileDirectory());
		}
		catch (final Exception e) {
			Operation.LOGGER.info("No se ha encontrado un perfil de Mozilla Firefox: " + e); //$NON-NLS-1$
			return false;
		}
	}
}
