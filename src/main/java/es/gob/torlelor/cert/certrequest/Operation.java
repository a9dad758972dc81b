/*
 * Base class for the request and install flows, with subclasses deciding where keys live.
 * doInstall picks the branch from the certificate's public key. If a public-key file exists for
 * it, doInstallHard runs. Otherwise the private key is recovered from the Derby store, asking for
 * the password until one opens a matching row. Failures during that recovery are not thrown.
 * Instead they are posted to the intermediate server as ERR-206, ERR-207 or ERR-208 messages, with
 * the challenge as token, and doInstall returns without installing anything.
 */
package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.AOCancelledOperationException;
import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;
import es.gob.torlelor.cert.certrequest.util.CertPathUtil;

import java.io.IOException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Operaci&oacute;n de solicitud e instalaci&oacute;n de certificados. Las subclases generan
 * las claves e instalan el certificado seg&uacute;n d&oacute;nde se guarden las claves. */
abstract class Operation {

	/**
	 * Logger shared by the other classes of the package.
	 */
	static final Logger LOGGER = Logger.getLogger(Operation.class.getName());

	/** Genera el par de claves y env&iacute;a la solicitud al servidor intermedio.
	 * @param keyType Tipo de clave.
	 * @param keySize Tama&ntilde;o de clave.
	 * @param csrType Tipo de solicitud.
	 * @param srvUrl URL del servidor intermedio.
	 * @param id Identificador de la solicitud.
	 * @param cert Testigo que la p&aacute;gina web entrega para la respuesta.
	 * @throws IOException Si es imposible comunicarse con el servidor intermedio. */
	public abstract void doRequest(KeyType keyType, int keySize, CsrType csrType, URL srvUrl,
			String id, String cert) throws IOException;

	/** Instala un certificado cuyas claves se generaron en software.
	 * @param cert Certificado del usuario.
	 * @param certChain Cadena de certificados.
	 * @param key Clave privada del certificado.
	 * @param srvUrl URL del servidor intermedio.
	 * @param id Identificador de la solicitud.
	 * @param challenge Reto que la p&aacute;gina web entrega para la respuesta.
	 * @throws IOException Si es imposible comunicarse con el servidor intermedio. */
	protected abstract void doInstallSoft(X509Certificate cert, X509Certificate[] certChain, PrivateKey key,
			URL srvUrl, String id, String challenge) throws IOException;

	/** Instala en tarjeta un certificado cuyas claves se generaron en ella.
	 * @param cert Certificado del usuario.
	 * @param certChain Cadena de certificados.
	 * @param srvUrl URL del servidor intermedio.
	 * @param id Identificador de la solicitud.
	 * @param challenge Reto que la p&aacute;gina web entrega para la respuesta.
	 * @throws IOException Si es imposible comunicarse con el servidor intermedio. */
	protected abstract void doInstallHard(X509Certificate cert, X509Certificate[] certChain,
			URL srvUrl, String id, String challenge) throws IOException;

	/** Instala un certificado emitido, en tarjeta si sus claves se generaron en ella o, si no,
	 * junto a la clave privada guardada en la base de datos local.
	 * @param certChain Cadena de certificados emitida.
	 * @param srvUrl URL del servidor intermedio.
	 * @param id Identificador de la solicitud.
	 * @param challenge Reto que la p&aacute;gina web entrega para la respuesta.
	 * @throws IOException Si es imposible comunicarse con el servidor intermedio. */
	public void doInstall(final X509Certificate[] certChain, final URL srvUrl, final String id,
			final String challenge) throws IOException {

		// CertPathUtil picks the user certificate from the chain. Its public key drives both the
		// card check and the database lookup.
		final X509Certificate cert = CertPathUtil.getUserCert(certChain);
		if (PublicKeyFileSystemDao.existsPublicKey(cert.getPublicKey())) {
			doInstallHard(cert, certChain, srvUrl, id, challenge);
			return;
		}

		// The password comes from the callback that OperationSoft.getKeyPasswordCallback returns,
		// and a wrong password clears it so the next pass prompts again. The loop ends on a found
		// key, on a missing key, or on an exception that leaves it.
		PrivateKey key = null;
		try {
			while (key == null) {
				try {
					key = DerbyPrivateKeyDao.getKey(cert.getPublicKey(), OperationSoft.getKeyPasswordCallback().getPassword());
					// null means there are no rows, or every row opened with this password and
					// none matched. That outcome is final and is not retried.
					if (key == null) {
						LOGGER.severe("ERR-206: No se ha encontrado la clave privada del certificado en la BBDD local"); //$NON-NLS-1$
						IntermediateSvrUtil.sendData(
							("ERR-206: " + ServiceErrorMessages.getString("Operation.0")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
							srvUrl, challenge, id
						);
						return;
					}
				}
				catch (final CryptoUtil.BadPkcs8PasswordException e) {
					LOGGER.warning("Contrasena de la clave privada incorrecta, se pedira de nuevo: " + e); //$NON-NLS-1$
					OperationSoft.getKeyPasswordCallback().clearPassword();
				}
			}
		}
		catch (final AOCancelledOperationException e) {
			LOGGER.warning("ERR-207: El usuario ha cancelado la peticion de contrasena: " + e); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(
				("ERR-207: " + ServiceErrorMessages.getString("Operation.1")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
				srvUrl, challenge, id
			);
			return;
		}
		catch (final SQLException e) {
			LOGGER.log(Level.SEVERE, "ERR-208: No se ha podido leer la clave privada de la BBDD local: " + e, e); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(
				("ERR-208: " + ServiceErrorMessages.getString("Operation.2")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
				srvUrl, challenge, id
			);
			return;
		}

		// Reached only with a non-null key that decrypted and whose modulus matches the
		// certificate.
		doInstallSoft(cert, certChain, key, srvUrl, id, challenge);
	}
}
