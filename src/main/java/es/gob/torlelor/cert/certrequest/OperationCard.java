package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.ui.AOUIFactory;
import es.gob.afirma.keystores.callbacks.UIPasswordCallback;

import java.io.IOException;
import java.net.URL;
import java.security.KeyStoreException;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.JOptionPane;

/** Carga una operaci&oacute;n de solicitud basada en el almacenamiento de claves en tarjeta
 * esto es, se generan las claves en la tarjeta y ya no se almacenan en Mozilla y ni en
 * el SO.<br>
 * Realiza operaciones espec&iacute;ficas regentadas por
 * Operation, como son la generaci&oacute;n del par de claves
 * y la instalaci&oacute;n del certificado.
 */
final class OperationCard extends OperationSoft {

	/** Realiza la operaci&oacute;n de solicitud. Primero genera el par de claves en la tarjeta
	 * indicada por el usuario y despu&eacute;s env&iacute;a la solicitud al servidor intermedio.
	 * @throws IOException Si es imposible comunicarse con el servidor intermedio
	 */
	@Override
	public void doRequest(final KeyType keyType, final int keySize, final CsrType csrType, final URL srvUrl,
            final String id, final String cert) throws IOException {

		// Preparamos la tarjeta a traves de PKCS11
		// Primero esperamos a que se introduzca la tarjeta
		if ( !new CardUtil().waitForCard()) {

			// Si cancelamos el proceso tenemos que notificar al servidor intermedio
			LOGGER.warning("ERR-228: Se ha cancelado manualmente el proceso de solicitud"); //$NON-NLS-1$
			// Cancelling while waiting for the card still needs an error sent, because the
			// intermediate server expects a reply for this id.
			IntermediateSvrUtil.sendData(
					("ERR-228: " + ServiceErrorMessages.getString("OperationCard.2")).getBytes(),  //$NON-NLS-1$//$NON-NLS-2$
					srvUrl, cert, id
				);
			return;
		}


		final Pkcs11Util.CsrAndKeyPair pr;
		// nextInt(88888889) yields 0..88888888, so csrId always falls in 111111111..199999999 and
		// always has nine digits.
		final Integer csrId = Integer.valueOf(new Random().nextInt(88888889) + 111111111);
		try {
			// keyType and csrType play no part in the generation on the card; they are only passed
			// on to a retry.
			pr = Pkcs11Util.createKeyPairOnCard(keySize, null,
				new UIPasswordCallback(CertRequestMessages.getString("KeyInstallerCardExternal.1")),  //$NON-NLS-1$
				null, csrId);
		}
		catch (final ExecutionException | InterruptedException e) {
			LOGGER.log(Level.SEVERE,
				"ERR-219: No se ha podido generar el par de claves en la tarjeta: " + e, e //$NON-NLS-1$
			);
			IntermediateSvrUtil.sendData(
				("ERR-219: " + ServiceErrorMessages.getString("OperationCard.0")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
				srvUrl, cert, id
			);
			return;
		}
		catch (final KeyStoreException  e) {
			LOGGER.log(Level.SEVERE,
				"ERR-227: No se ha podido generar el par de claves en la tarjeta: " + e, e //$NON-NLS-1$
			);
			// Opcion de reintentar de nuevo
			final int option = AOUIFactory.showConfirmDialog(null,
				CertRequestMessages.getString("OperationSoft.12"), //$NON-NLS-1$
				CertRequestMessages.getString("OperationSoft.13"), //$NON-NLS-1$
				JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE
			);
			// OK_OPTION and YES_OPTION share the value 0, so "yes" retries. The recursive call
			// does the whole request again, including waiting for the card, and sends any result
			// to the server itself. The return keeps this frame from sending a second message.
			if (option == JOptionPane.OK_OPTION) {
				doRequest(keyType, keySize, csrType, srvUrl, id, cert);
				return;
			}

			LOGGER.log(Level.SEVERE,
				"ERR-227: No se ha podido generar el par de claves en la tarjeta: " + e, e //$NON-NLS-1$
			);
			IntermediateSvrUtil.sendData(
				("ERR-227: " + ServiceErrorMessages.getString("OperationCard.0")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
				srvUrl, cert, id
			);
			return;
		}

		// Par de claves generado correctamente
		if (CertRequest.DEBUG) {
			LOGGER.info("Generado correctamente el par de claves en tarjeta"); //$NON-NLS-1$
		}

		// Guardo la clave publica en disco
		try {
			// The public key is kept on disk because only it leaves the card. The later install on
			// the card removes it again after writing the certificate.
			PublicKeyFileSystemDao.storePublicKey(pr.getKeyPair().getPublic());
		}
		catch (final IOException e) {
			LOGGER.log(Level.SEVERE, "ERR-220: No se ha podido guardar la clave publica en la BBDD local: " + e, e); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(
					("ERR-220: " + ServiceErrorMessages.getString("OperationCard.1")).getBytes(),  //$NON-NLS-1$//$NON-NLS-2$
					srvUrl, cert, id
				);
			return;
		}

		// Se cierra la conexion con la bbdd interna
		DerbyPrivateKeyDao.close();

		if (CertRequest.DEBUG) {
			LOGGER.info("Clave publica almacenada correctamente en BBDD local"); //$NON-NLS-1$
		}

		// Enviamos la solicitud
		IntermediateSvrUtil.sendData(pr.getCsr(), srvUrl, cert, id);
		if (CertRequest.DEBUG) {
			LOGGER.info("CSR enviado al servidor intermedio"); //$NON-NLS-1$
		}

		// Informamos al usuario de que hemos terminado correctamente
		AOUIFactory.showMessageDialog(null,
			CertRequestMessages.getString("KeyInstallerCardExternal.2"), //$NON-NLS-1$
			CertRequestMessages.getString("KeyInstallerCardExternal.3"), //$NON-NLS-1$
			JOptionPane.INFORMATION_MESSAGE
		);
	}

}
