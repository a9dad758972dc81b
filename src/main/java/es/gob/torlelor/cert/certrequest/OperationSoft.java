package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.AOCancelledOperationException;
import es.gob.afirma.core.misc.Base64;
import es.gob.afirma.core.ui.AOUIFactory;
import es.gob.afirma.core.ui.GenericFileFilter;
import es.gob.afirma.keystores.callbacks.UIPasswordCallback;
import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;
import es.gob.torlelor.cert.certrequest.util.CertPathUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.callback.PasswordCallback;
import javax.swing.JOptionPane;

/** Carga una operaci&oacute;n de solicitud basada en el almacenamiento de claves software.<br>
 * Realiza operaciones espec&iacute;ficas regentadas por
 * Operation, como son la generaci&oacute;n del par de claves
 * y la instalaci&oacute;n del certificado.
 */
class OperationSoft extends Operation {

	/**
	 * This is sent to the intermediate server as the reply for a successful install; errors are
	 * sent as "ERR-nnn: " plus a message.
	 */
	protected static final String OK_RESULT = "OK"; //$NON-NLS-1$

	/**
	 * A single static instance is shared by every operation and returned by
	 * getKeyPasswordCallback, so any state it keeps carries across calls.
	 */
	protected static final PasswordCallback CBK =
		new UICachePasswordCallback(CertRequestMessages.getString("OperationSoft.15"), null, null, true, null); //$NON-NLS-1$

	/** Indica cu&aacute;l es el PasswordCallback que se usa para recuperar las contrase&ntilde;as
	 * con las que se protegen las claves privadas.
	 * @return PasswordCallback de cach&eacute; con el que se recuperan las contrase&ntilde;as
	 * de protecci&oacute;n de las claves privadas. */
	static PasswordCallback getKeyPasswordCallback() {
		return CBK;
	}

	/** Realiza la operaci&oacute;n de solicitud. Genera el par de claves en la JVM,
	 * guarda la clave privada protegida en la base de datos local y env&iacute;a
	 * la solicitud al servidor intermedio. */
	@Override
	public void doRequest(final KeyType keyType, final int keySize, final CsrType csrType, final URL srvUrl,
            final String id, final String cert) throws IOException {

		//**********************************************************************************
		// Se comprueba que se trabaje con un algoritmo compatible
		//**********************************************************************************

		if (!KeyType.RSA.equals(keyType)) {
			LOGGER.severe("ERR-200: No se soporta el algoritmo de claves " + keyType); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(
					("ERR-200: " + ServiceErrorMessages.getString("OperationSoft.0", keyType.toString())).getBytes(),  //$NON-NLS-1$//$NON-NLS-2$
					srvUrl, cert, id
				);
			return;
		}

		char[] pcPass = null;
		PasswordCallback cbkControlled =
				new UIDoublePasswordCallback(
					CertRequestMessages.getString("OperationSoft.14"),  //$NON-NLS-1$
					CertRequestMessages.getString("OperationSoft.2"),  //$NON-NLS-1$
					CertRequestMessages.getString("OperationSoft.9"), //$NON-NLS-1$
					null, null, true, null
				);

		// The loop ends only with a non-empty password, or when the user confirms cancelling.
		// Answering "no" to the cancel question asks for the password again.
		do {

			try {
				pcPass = cbkControlled.getPassword();
			}
			catch (final AOCancelledOperationException e) {
				// Se cancelara la operacion por pedirlo el usuario, pero puede ocurrir por error
				final int option = AOUIFactory.showConfirmDialog(null,
					CertRequestMessages.getString("OperationSoft.5"), //$NON-NLS-1$
					CertRequestMessages.getString("OperationSoft.6"), //$NON-NLS-1$
				   JOptionPane.YES_NO_OPTION,
				   JOptionPane.WARNING_MESSAGE
				);
				if (option == JOptionPane.OK_OPTION) {
					LOGGER.severe(
						"ERR-230: Proceso cancelado por el usuario al pedirle contrasena: " + e //$NON-NLS-1$
					);
					IntermediateSvrUtil.sendData(
							("ERR-230: " + ServiceErrorMessages.getString("OperationSoft.16")).getBytes(),	 //$NON-NLS-1$ //$NON-NLS-2$
							srvUrl, cert, id
						);
					return;
				}
			}

		} while (pcPass == null || pcPass.length < 1);

		//**********************************************************************************
		// Se genera el par de claves en la jvm

		// Generamos el par de claves
		final KeyPair keys;
		try {
			keys = CryptoUtil.generateKeyPair(keySize, null);
		}
		catch (final NoSuchAlgorithmException e) {
			LOGGER.severe("ERR-201: Error generando el par de claves: " + e); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(
					("ERR-201: " + ServiceErrorMessages.getString("OperationSoft.1")).getBytes(),  //$NON-NLS-1$//$NON-NLS-2$
					srvUrl, cert, id
				);
			return;
		}

		if (CertRequest.DEBUG) {
			LOGGER.info("Generado el par de claves correctamente"); //$NON-NLS-1$
		}

		//**********************************************************************************
		// Se crea el CSR

		byte[] csr;
		// Only SPKAC is built here; every other CSR type gets ERR-203 in the else branch.
		if (CsrType.SPKAC.equals(csrType)) {
			try {
				csr = CryptoUtil.encodeSpkac(keys);
			}
			catch (final InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException | SignatureException | IOException e) {
				LOGGER.severe("ERR-202: Error final generando el SPKAC: " + e); //$NON-NLS-1$
				IntermediateSvrUtil.sendData(
						("ERR-202: " + ServiceErrorMessages.getString("OperationSoft.2")).getBytes(),  //$NON-NLS-1$//$NON-NLS-2$
						srvUrl, cert, id
					);
				return;
			}

			if (CertRequest.DEBUG) {
				LOGGER.info("Generado el CSR correctamente"); //$NON-NLS-1$
			}

			//**********************************************************************************
			// Se genera el PKCS#8 de la clave privada protegido con contrasena

			final String keyStr;
			try {
				// The PKCS#8 is encrypted with the user's password and Base64-encoded so it can be
				// stored as text.
				keyStr = Base64.encode(
					CryptoUtil.encodePkcs8(keys.getPrivate(), pcPass)
				);
			}
			catch (final InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException |
						 NoSuchPaddingException | InvalidAlgorithmParameterException |
						 IllegalBlockSizeException | BadPaddingException | InvalidParameterSpecException | IOException e) {
				LOGGER.log(Level.SEVERE, "ERR-204: Error generando el PKCS#8: " + e, e); //$NON-NLS-1$
				IntermediateSvrUtil.sendData(
						("ERR-204: " + ServiceErrorMessages.getString("OperationSoft.4")).getBytes(),  //$NON-NLS-1$//$NON-NLS-2$
						srvUrl, cert, id
					);
				return;
			}

			if (CertRequest.DEBUG) {
				LOGGER.info("Generado el PKCS#8 correctamente"); //$NON-NLS-1$
			}

			//**********************************************************************************
			// Se guarda el PKCS#8 en una base de datos interna

			try {
				// The key is stored before the CSR is sent. If storing fails, the server gets
				// ERR-205 instead of a CSR whose private key would be lost.
				DerbyPrivateKeyDao.storeKey(keyStr);
			}
			catch (final SQLException e) {
				LOGGER.severe("ERR-205: Error almacenando el PKCS#8: " + e); //$NON-NLS-1$
				IntermediateSvrUtil.sendData(
						("ERR-205: " + ServiceErrorMessages.getString("OperationSoft.5")).getBytes(),  //$NON-NLS-1$//$NON-NLS-2$
						srvUrl, cert, id
					);
				return;
			}

			// Se cierra la conexion con la bbdd interna
			DerbyPrivateKeyDao.close();


			if (CertRequest.DEBUG) {
				LOGGER.info("PKCS#8 almacenado correctamente en BBDD local"); //$NON-NLS-1$
			}

			//**********************************************************************************
			// Se envia el CSR al servidor intermedio

			IntermediateSvrUtil.sendData(csr, srvUrl, cert, id);

			if (CertRequest.DEBUG) {
				LOGGER.info("CSR enviado al servidor intermedio"); //$NON-NLS-1$
			}

			if (CertRequest.DEBUG) {
				LOGGER.warning("Modo de depuracion activado, se escribiran los datos en el directorio temporal"); //$NON-NLS-1$

				// Only in debug mode: the file holds the Base64 SPKAC and the encrypted PKCS#8,
				// and it is written after the CSR has already been sent.
				final File tmpKeys = File.createTempFile("FNMT_REQUEST_DATA_", ".txt"); //$NON-NLS-1$ //$NON-NLS-2$
				try (
					final OutputStream tmpKeysfos = new FileOutputStream(tmpKeys);
				) {
					tmpKeysfos.write(
							("BASE64 SPKAC\r\n" + Base64.encode(csr) + "\r\n\r\nBASE64 PKCS#8\r\n" + keyStr). //$NON-NLS-1$ //$NON-NLS-2$
								getBytes()
						);
					tmpKeysfos.flush();
					tmpKeysfos.close();

					LOGGER.info("Datos de depuracion guardados en: " + tmpKeys.getAbsolutePath()); //$NON-NLS-1$
				}
				catch (final Exception e) {
					LOGGER.warning("No se han podido escribir los datos de depuracion: " + e); //$NON-NLS-1$
				}

				LOGGER.info("Clave publica generada:\n" + keys.getPublic());  //$NON-NLS-1$
			}
		}
		else  {
			LOGGER.severe("ERR-203: No se soportan los CSR de tipo " + csrType); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(
					("ERR-203: " + ServiceErrorMessages.getString("OperationSoft.3", csrType.toString())).getBytes(),  //$NON-NLS-1$//$NON-NLS-2$
					srvUrl, cert, id
				);
			return;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void doInstallSoft(final X509Certificate cert,
			                         final X509Certificate[] certChain,
			                         final PrivateKey key,
			                         final URL srvUrl,
			                         final String id,
			                         final String challenge) throws IOException {

		char[] pcPass = null;
		// Unlike the request, an empty password is accepted here; only null repeats the prompt.
		// The same password protects the PKCS#12 and is needed to delete the stored key.
		do {

			// Pedimos la contrasena para la clave
			try {
				pcPass = getKeyPasswordCallback().getPassword();
			}
			catch (final AOCancelledOperationException e) {
				// Se cancelara la operacion por pedirlo el usuario, pero puede ocurrir por error
				final int option = AOUIFactory.showConfirmDialog(null,
					CertRequestMessages.getString("OperationSoft.5"), //$NON-NLS-1$
					CertRequestMessages.getString("OperationSoft.6"), //$NON-NLS-1$
				   JOptionPane.YES_NO_OPTION,
				   JOptionPane.WARNING_MESSAGE
				);
				if (option == JOptionPane.OK_OPTION) {
					LOGGER.info(
						"ERR-231: El usuario ha cancelado el proceso de descarga cuando se le solicitaba la" + //$NON-NLS-1$
						" contrasena: " + e //$NON-NLS-1$
					);
					IntermediateSvrUtil.sendData(
							("ERR-231: " + ServiceErrorMessages.getString("OperationSoft.17")).getBytes(),	 //$NON-NLS-1$ //$NON-NLS-2$
							srvUrl, challenge, id
						);
					return;
				}
			}
		} while (pcPass == null);

		File pkcs12File = null;
		// Se pregunta al usuario si quiere hacer una copia de seguridad
		final int option = AOUIFactory.showConfirmDialog(null,
			CertRequestMessages.getString("OperationSoft.0"), CertRequestMessages.getString("OperationSoft.1"), //$NON-NLS-1$ //$NON-NLS-2$
		   JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Any answer but "yes" skips the backup and leaves pkcs12File null, which later rules out
		// the manual install fallback.
		if (option == JOptionPane.OK_OPTION) {

			// Se crea el PKCS#12
			final byte[] pkcs12;
			try {
				pkcs12 = CryptoUtil.encodePkcs12(
					new KeyStore.PrivateKeyEntry(key, CertPathUtil.buildCertPath(certChain)),
					pcPass
				);
			}
			catch (final KeyStoreException | NoSuchAlgorithmException | CertificateException | NoSuchProviderException | IOException e) {
				LOGGER.log(Level.SEVERE, "ERR-209: No se ha podido crear el PKCS#12: " + e, e); //$NON-NLS-1$
				IntermediateSvrUtil.sendData(("ERR-209: " + ServiceErrorMessages.getString("OperationSoft.6")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
						srvUrl, challenge, id);
				return;
			}

			if (CertRequest.DEBUG) {
				final StringBuilder info = new StringBuilder();
				info.append("Cadena de certificados generada para la copia de seguridad:\n"); //$NON-NLS-1$
				for (final X509Certificate chainCert : CertPathUtil.buildCertPath(certChain)) {
					info.append(chainCert.getSubjectX500Principal()).append("\n"); //$NON-NLS-1$
				}
				LOGGER.info(info.toString());
			}

			// Se guarda
			boolean ok = false;
			// The loop ends only when the file is saved or the user confirms dropping the backup.
			// Answering "no" to that question, or an I/O error, opens the save dialog again. A
			// null result with no exception also repeats the dialog.
			do {
				try {
					pkcs12File = AOUIFactory.getSaveDataToFile(
						pkcs12,
						CertRequestMessages.getString("OperationSoft.3"), //$NON-NLS-1$
						null,
						CryptoUtil.getAlias(cert).replaceAll("[\\\\/:*?\"<>|]", "_") + ".p12", //$NON-NLS-1$ //$NON-NLS-2$
						Collections.singletonList(
							new GenericFileFilter(
								new String[] { "pfx", "p12" }, //$NON-NLS-1$ //$NON-NLS-2$
								CertRequestMessages.getString("OperationSoft.4")  //$NON-NLS-1$
							)
						),
						null
					);
				}
				catch (final AOCancelledOperationException e) {
					final int option2 = AOUIFactory.showConfirmDialog(null,
						CertRequestMessages.getString("OperationSoft.16"), CertRequestMessages.getString("OperationSoft.17"), //$NON-NLS-1$ //$NON-NLS-2$
					   JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if (option2 == JOptionPane.OK_OPTION) {
						ok = true;
						LOGGER.info("El usuario ha cancelado la creacion de la copia de seguridad: " + e); //$NON-NLS-1$
					}
				}
				catch (final IOException e) {
					LOGGER.log(Level.SEVERE, "Error creando la copia de seguridad PKCS#12 en disco: " + e, e); //$NON-NLS-1$
					AOUIFactory.showMessageDialog(null,
							CertRequestMessages.getString("OperationSoft.7"), //$NON-NLS-1$
							CertRequestMessages.getString("OperationSoft.8"), //$NON-NLS-1$
							JOptionPane.ERROR_MESSAGE);
					ok = false;
				}

				if (pkcs12File != null) {
					LOGGER.info("Copia de seguridad PKCS#12 guardada en: " + pkcs12File.getAbsolutePath()); //$NON-NLS-1$

					AOUIFactory.showMessageDialog(null,
						CertRequestMessages.getString("OperationSoft.18", pkcs12File.getAbsolutePath()), //$NON-NLS-1$
						CertRequestMessages.getString("OperationSoft.1"), //$NON-NLS-1$
						JOptionPane.INFORMATION_MESSAGE
					);

					ok = true;
				}
			} while (!ok);
		}

		LOGGER.info("Se instalaran las claves en el sistema operativo y en los navegadores"); //$NON-NLS-1$

		final KeyInstaller ki = KeyInstallerFactory.getKeyInstaller();

		// Instalamos en el sistema
		try {
			ki.install(key, certChain);
		}
		catch (final IOException e) {
			// Manual install is only possible when a backup was saved. Without a file, a failed
			// programmatic install ends the process with ERR-212.
			if (pkcs12File == null) {
				// Fallo en la instalacion programatica del navegador
				LOGGER.log(Level.SEVERE, "ERR-212: Ha fallado la instalacion programatica del certificado: " + e, e); //$NON-NLS-1$
				IntermediateSvrUtil.sendData(
						("ERR-212: " + ServiceErrorMessages.getString("OperationSoft.8")).getBytes(),  //$NON-NLS-1$//$NON-NLS-2$
						srvUrl, challenge, id
					);
				return;
			}
			// Si el sistema falla instalandolo tratamos de abrir el PKCS#12
			LOGGER.log(
				Level.SEVERE,
				"ERR-210: Ha fallado la instalacion programatica del certificado y se ha iniciado la manual: " + e, e //$NON-NLS-1$
			);
			try {
				// The PKCS#12 is handed to the system's default handler. If that opens, the flow
				// goes on to the Firefox step as if the install had worked.
				Desktop.getDesktop().open(pkcs12File);
			}
			catch (final IOException e1) {
				// Fallo en la instalacion tanto programatica como a mano del almacen
				LOGGER.log(Level.SEVERE,
					"ERR-211: Ha fallado la instalacion (tanto manual como programatica) del certificado: " + e1, e1 //$NON-NLS-1$
				);
				IntermediateSvrUtil.sendData(
						("ERR-211: " + ServiceErrorMessages.getString("OperationSoft.7")).getBytes(),  //$NON-NLS-1$//$NON-NLS-2$
						srvUrl, challenge, id
					);
				return;
			}
		}

		// Revisamos si tenemos instalado Mozilla Firefox
		if ( !Util.isFirefoxInstalled()) {
			LOGGER.warning(
				"Mozilla Firefox no se encuentra instalado en el equipo, la instalacion del certificado no se realizara en este navegador" //$NON-NLS-1$
			);
			try {
				// The stored PKCS#8 is protected with the key password, so deleting it needs
				// pcPass. A failure is only logged and OK is still reported.
				DerbyPrivateKeyDao.deleteKey(cert.getPublicKey(), pcPass);
			}
			catch (final SQLException | CryptoUtil.BadPkcs8PasswordException e) {
				LOGGER.log(Level.SEVERE, "Error borrando la clave de la base de datos: " + e, e); //$NON-NLS-1$
			}
			DerbyPrivateKeyDao.close();

			IntermediateSvrUtil.sendData(OK_RESULT.getBytes(), srvUrl, challenge, id);
			LOGGER.info("Proceso finalizado con exito"); //$NON-NLS-1$
			return;
		}

		// Instalamos en el navegador
		try {
			ki.installMozilla(key, certChain);
		}
		catch (final IOException e) {
			LOGGER.log(
				Level.SEVERE, "ERR-213: Ha fallado la instalacion programatica del certificado en Firefox: " + e, e  //$NON-NLS-1$
			);
			IntermediateSvrUtil.sendData(
					("ERR-213: " + ServiceErrorMessages.getString("OperationSoft.9")).getBytes(),  //$NON-NLS-1$//$NON-NLS-2$
					srvUrl, challenge, id
				);
			return;
		}

		// Borramos la clave de la memoria de la base de datos interna
		try {
			// This runs only after both installs succeed, so on any install error the encrypted
			// key stays in the local database.
			DerbyPrivateKeyDao.deleteKey(cert.getPublicKey(), pcPass);
		}
		catch (final SQLException | CryptoUtil.BadPkcs8PasswordException e) {
			LOGGER.log(Level.SEVERE, "Error borrando la clave de la base de datos: " + e, e); //$NON-NLS-1$
		}

		// Se cierra la conexion con la bbdd interna
		DerbyPrivateKeyDao.close();

		IntermediateSvrUtil.sendData(OK_RESULT.getBytes(), srvUrl, challenge, id);
		LOGGER.info("Proceso finalizado con exito"); //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	@Override
	protected void doInstallHard(final X509Certificate cert,
			                         final X509Certificate[] certChain,
			                         final URL srvUrl,
			                         final String id,
			                         final String challenge) throws IOException {

		// A null certificate is rejected before the card is touched or any reply is sent; the
		// exception goes to the caller.
		if (cert == null) {
			throw new IllegalArgumentException("El certificado a instalar no puede ser nulo"); //$NON-NLS-1$
		}

		String ckaId = ""; //$NON-NLS-1$
		try {
			ckaId = DerbyPrivateKeyDao.getCkaId(
				Pkcs11Util.getCertTempAlias(cert.getPublicKey())
			);
		}
		catch (final Exception e) {
			// A failed lookup is only logged; the process continues with ckaId at its initial
			// value.
			LOGGER.log(Level.SEVERE, "No se ha podido recuperar el CKA_ID de las claves en tarjeta: " + e, e); //$NON-NLS-1$
		}

		// Preparamos la tarjeta a traves de PKCS11
		// Primero esperamos a que se introduzca la tarjeta
		if ( !new CardUtil().waitForCard()) {

			LOGGER.warning("ERR-221: Se ha cancelado la operacion por no disponer de tarjeta FNMT-CERES o lector de tarjetas"); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(
					("ERR-221: " + ServiceErrorMessages.getString("OperationSoft.15")).getBytes(), //$NON-NLS-1$//$NON-NLS-2$
					srvUrl, challenge, id
				);
			return;
		}

		// signum 1 reads the bytes as unsigned and "%x" prints them in hex, so "AB" (0x41 0x42)
		// gives "4142". A first byte below 0x10 is not zero-padded.
		final String cardAlias = String.format("%x", new BigInteger(1, ckaId.getBytes(Charset.defaultCharset()))); //$NON-NLS-1$
		if (CertRequest.DEBUG) {
			LOGGER.info("CKA_ID recuperado: " + ckaId + " (en hexadecimal: " + cardAlias + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		KeyStore ks;
		try {
			ks = Pkcs11Util.loadPkcs11(
				new UIPasswordCallback(CertRequestMessages.getString("KeyInstallerCardExternal.1")), //$NON-NLS-1$
				null, null, cardAlias
			); // Pedimos contrasena tarjeta
		}
		catch (final IOException e) {
			LOGGER.log(Level.SEVERE, "ERR-215: No se ha podido acceder a la tarjeta: " + e, e); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(
					("ERR-215: " + ServiceErrorMessages.getString("OperationSoft.11")).getBytes(),  //$NON-NLS-1$//$NON-NLS-2$
					srvUrl, challenge, id
				);
			return;
		}
		catch (final KeyStoreException e) {

			LOGGER.log(Level.SEVERE, "ERR-226: No se ha podido acceder a la tarjeta: " + e, e); //$NON-NLS-1$

			// Volvemos a intentar o cancelamos
			final int option = AOUIFactory.showConfirmDialog(null,
				CertRequestMessages.getString("OperationSoft.12"), //$NON-NLS-1$
				CertRequestMessages.getString("OperationSoft.13"), //$NON-NLS-1$
				JOptionPane.YES_NO_OPTION,
				JOptionPane.ERROR_MESSAGE
			);


			// The retry repeats the whole install, including waiting for the card and asking the
			// PIN again. The return stops this frame after the nested call has replied.
			if (option == JOptionPane.OK_OPTION) {
				doInstallHard(
					cert,
					certChain,
					srvUrl,
					id,
					challenge
				);
			}
			else {
				IntermediateSvrUtil.sendData(
					("ERR-226: " + ServiceErrorMessages.getString("OperationSoft.11")).getBytes(),  //$NON-NLS-1$//$NON-NLS-2$
					srvUrl, challenge, id
					);
			}
			return;
		}

		final KeyStore.PrivateKeyEntry pke;
		try {
			// A missing entry comes back as null rather than an exception and is handled below.
			pke = (KeyStore.PrivateKeyEntry) ks.getEntry(
				ckaId,
				null
			);
		}
		catch (final NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e) {
			LOGGER.log(Level.SEVERE, "ERR-216: No se ha podido acceder a la clave privada ya existente en la tarjeta: " + e, e); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(
					("ERR-216: " + ServiceErrorMessages.getString("OperationSoft.12")).getBytes(),  //$NON-NLS-1$//$NON-NLS-2$
					srvUrl, challenge, id
				);
			return;
		}

		if (pke == null) {
			// Confirmamos con el usuario
			final int option = AOUIFactory.showConfirmDialog(null,
				CertRequestMessages.getString("OperationSoft.10"), //$NON-NLS-1$
				CertRequestMessages.getString("OperationSoft.11"), //$NON-NLS-1$
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE
			);

			// "Yes" makes another attempt, for example after changing the card. Any other answer
			// ends with ERR-217.
			if (option == JOptionPane.YES_OPTION) {
				doInstallHard(
					cert,
					certChain,
					srvUrl,
					id,
					challenge
				);
			}
			else {
				LOGGER.severe("ERR-217: No se ha encontrado la clave en la tarjeta, posiblemente sea una tarjeta distinta");  //$NON-NLS-1$
				IntermediateSvrUtil.sendData(
						("ERR-217: " + ServiceErrorMessages.getString("OperationSoft.13")).getBytes(),  //$NON-NLS-1$//$NON-NLS-2$
						srvUrl, challenge, id
					);
			}

			return;
		}

		// Se introduce el certificado en la posicion indicada
		try {
			// Only the user certificate is written under the existing CKA_ID, not the whole chain;
			// the card entry takes no password.
			ks.setKeyEntry(ckaId, pke.getPrivateKey(), null, new X509Certificate[] {
				CertPathUtil.getUserCert(certChain)
			});
		}
		catch (final KeyStoreException e) {
			LOGGER.log(Level.SEVERE, "ERR-218: No se ha podido insertar el certificado en la tarjeta: " + e, e); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(
					("ERR-218: " + ServiceErrorMessages.getString("OperationSoft.14")).getBytes(),  //$NON-NLS-1$//$NON-NLS-2$
					srvUrl, challenge, id
				);
			return;
		}

		// Borramos la clave publica del archivo local
		PublicKeyFileSystemDao.deletePublicKey(cert.getPublicKey());

		// Se cierra la conexion con la bbdd interna
		DerbyPrivateKeyDao.close();

		IntermediateSvrUtil.sendData(OK_RESULT.getBytes(), srvUrl, challenge, id);
		LOGGER.info("Proceso finalizado con exito"); //$NON-NLS-1$
	}

}
