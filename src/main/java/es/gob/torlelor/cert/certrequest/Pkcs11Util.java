package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.AOCancelledOperationException;
import es.gob.afirma.core.misc.AOUtil;
import es.gob.afirma.core.misc.Base64;
import es.gob.afirma.core.misc.Platform;
import es.gob.afirma.keystores.AOKeyStore;
import es.gob.afirma.keystores.KeyStoreUtilities;
import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;

import java.awt.Component;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.PasswordCallback;
import javax.swing.SwingWorker;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.CertIOException;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/** Utilidades para el uso de PKCS#11.
 * Contiene, entre otras, utilidades para la carga y el uso de proveedores PKCS#11 */
final class Pkcs11Util {

	static final Logger LOGGER = Logger.getLogger(Pkcs11Util.class.getName());

	private static final String PATH_SEPARATOR = "/"; //$NON-NLS-1$

	private static final Map<String, String> P11_LIB_NAMES;
	static {
		P11_LIB_NAMES = new HashMap<>(5);
		P11_LIB_NAMES.put(PATH_SEPARATOR + Platform.OS.WINDOWS + PATH_SEPARATOR + "64" + PATH_SEPARATOR, "FNMT_P11_x64.dll"); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
		P11_LIB_NAMES.put(PATH_SEPARATOR + Platform.OS.WINDOWS + PATH_SEPARATOR + "32" + PATH_SEPARATOR, "FNMT_P11.dll");     //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		P11_LIB_NAMES.put(PATH_SEPARATOR + Platform.OS.MACOSX + PATH_SEPARATOR + "64" + PATH_SEPARATOR, "libpkcs11-fnmtdnie.so"); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
		P11_LIB_NAMES.put(PATH_SEPARATOR + Platform.OS.LINUX + PATH_SEPARATOR + "64" + PATH_SEPARATOR, "libpkcs11-fnmtdnie.so");   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		P11_LIB_NAMES.put(PATH_SEPARATOR + Platform.OS.LINUX + PATH_SEPARATOR + "32" + PATH_SEPARATOR, "libpkcs11-fnmtdnie.so");   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static final Map<String, String[]> P11_LIB_DEPENDENCIES;
	static {
		P11_LIB_DEPENDENCIES = new HashMap<>(5);
		// Windows libraries need no extra files. The macOS and Linux entries list every file name
		// and version link that the library loads.
		P11_LIB_DEPENDENCIES.put(PATH_SEPARATOR + Platform.OS.WINDOWS + PATH_SEPARATOR + "64" + PATH_SEPARATOR, new String[] { //$NON-NLS-1$
		});
		P11_LIB_DEPENDENCIES.put(PATH_SEPARATOR + Platform.OS.WINDOWS + PATH_SEPARATOR + "32" + PATH_SEPARATOR, new String[] { //$NON-NLS-1$
		});
		P11_LIB_DEPENDENCIES.put(PATH_SEPARATOR + Platform.OS.MACOSX + PATH_SEPARATOR + "64" + PATH_SEPARATOR, new String[] { //$NON-NLS-1$
			"libpkcs11-fnmtdnie-asn1.0.dylib", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-asn1.dylib", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-asn1skeletons.0.dylib", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-asn1skeletons.dylib", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-cryptopp.0.dylib", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-cryptopp.dylib", //$NON-NLS-1$
		});
		P11_LIB_DEPENDENCIES.put(PATH_SEPARATOR + Platform.OS.LINUX + PATH_SEPARATOR + "64" + PATH_SEPARATOR, new String[] { //$NON-NLS-1$
			"libpkcs11-fnmtdnie-asn1.so", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-asn1.so.0", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-asn1.so.0.0.0", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-asn1skeletons.so", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-asn1skeletons.so.0", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-asn1skeletons.so.0.0.0", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-cryptopp.so", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-cryptopp.so.0", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-cryptopp.so.0.0.0", //$NON-NLS-1$
		});
		P11_LIB_DEPENDENCIES.put(PATH_SEPARATOR + Platform.OS.LINUX + PATH_SEPARATOR + "32" + PATH_SEPARATOR, new String[] { //$NON-NLS-1$
			"libpkcs11-fnmtdnie-asn1.so", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-asn1.so.0", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-asn1.so.0.0.0", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-asn1skeletons.so", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-asn1skeletons.so.0", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-asn1skeletons.so.0.0.0", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-cryptopp.so", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-cryptopp.so.0", //$NON-NLS-1$
			"libpkcs11-fnmtdnie-cryptopp.so.0.0.0", //$NON-NLS-1$
		});
	}

	/**
	 * This is the name under which the SpongyCastle provider registers itself. It is used both to
	 * test for the provider and to remove it.
	 */
	private static final String BOUNCYCASTLE_PROVIDER_NAME = "SC"; //$NON-NLS-1$

	private Pkcs11Util() {
		// No instanciable
	}

	/** Copia las bibliotecas de las que depende una biblioteca PKCS#11.
	 * @param libNames Nombre de las bibliotecas que se deben copiar.
	 * @param dependenciesPath Ruta interna del directorio donde se encuentran las bibliotecas de las que dependen.
	 * @param dstPath Ruta del directorio en el que se desean copiar las bibliotecas. */
	private static void copyDependencies(final String[] libNames, final String dependenciesPath, final String dstPath) {

		// These permissions only work on POSIX file systems. The Windows entries have empty
		// dependency lists, so this loop never runs on Windows.
		final Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwxr-xr-x"); //$NON-NLS-1$
		final File destinationDir = new File(dstPath);
		for (final String dependencyName : libNames) {
			final File dependencyFile = new File(destinationDir, dependencyName);
			// Existing files are never overwritten, so a dependency copied in an earlier run is
			// reused as it is.
			if (!dependencyFile.exists()) {
				try (InputStream is = Pkcs11Util.class.getResourceAsStream(dependenciesPath + dependencyName)) {
					final byte[] dependencyData = AOUtil.getDataFromInputStream(is);
					if (dependencyData == null || dependencyData.length < 1) {
						LOGGER.severe(
								"No se ha podido leer la dependencia '" + dependencyName + "' de la biblioteca PKCS#11" //$NON-NLS-1$ //$NON-NLS-2$
								);
						continue;
					}
					try (OutputStream fos = new FileOutputStream(dependencyFile)) {
						fos.write(dependencyData);
						fos.flush();
					}
					// Damos permisos al fichero copiado
					Files.setPosixFilePermissions(Paths.get(dependencyFile.toURI()), perms);
				}
				catch (final IOException e) {
					LOGGER.log(Level.SEVERE, "No se ha podido copiar la dependencia '" + dependencyName + "' de la biblioteca PKCS#11: " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
	}

	/** Recupera la ruta donde se encuentra la biblioteca PKCS#11 de la FNMT para
	 * el sistema operativo actual, copi&aacute;ndola al directorio de la aplicaci&oacute;n si no estaba.
	 * @return Ruta al PKCS#11.
	 * @throws IOException
	 *         Cuando no se puede leer o copiar la biblioteca */
	private static String getPkcs11LibPath() throws IOException {

		// Copiamos la biblioteca al directorio de la aplicacion y cargamos el nativo copiado
		final String libPath = PATH_SEPARATOR +
				Platform.getOS() +
				PATH_SEPARATOR +
				Platform.getJavaArch() +
				PATH_SEPARATOR;
		// The key is built the same way as the map keys: OS, then Java data model bits, each
		// between slashes. Combinations with no entry, such as 32-bit macOS, throw an unchecked
		// IllegalStateException rather than an IOException.
		final String libName = P11_LIB_NAMES.get(libPath);
		if (libName == null) {
			throw new IllegalStateException("Sistema operativo no soportado: " + Platform.getOS() + " (" + Platform.getJavaArch() + " bits)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		final File libFile = new File(CertRequest.APPLICATION_HOME + libPath + libName);

		// An existing library is returned straight away, and dependencies are not checked in that
		// case. They are copied only in the run that writes the library itself.
		if (libFile.exists()) {
			return libFile.getAbsolutePath();
		}

		// Creamos el directorio e intentamos copiar la biblioteca
		if (!libFile.getParentFile().isDirectory() && !libFile.getParentFile().mkdirs()) {
			throw new IOException(
					"No se ha podido crear el directorio de destino para el PKCS#11: " + libFile.getParentFile().getAbsolutePath() //$NON-NLS-1$
					);
		}
		final byte[] fileData;
		try (InputStream is = Pkcs11Util.class.getResourceAsStream("/pkcs11" + libPath + libName)) { //$NON-NLS-1$
			fileData = AOUtil.getDataFromInputStream(is);
		}
		// Fewer than 10 bytes counts as an unreadable resource. copyDependencies only rejects
		// empty data.
		if (fileData == null || fileData.length < 10) {
			throw new IOException("No se ha podido leer el PKCS#11 interno: /pkcs11" + libPath + libName); //$NON-NLS-1$
		}
		try (OutputStream fos = new FileOutputStream(libFile)) {
			fos.write(fileData);
			fos.flush();
		}

		// Dependencies are copied next to the library in the same per-platform directory, since
		// that is the directory the library is loaded from.
		copyDependencies(P11_LIB_DEPENDENCIES.get(libPath), "/pkcs11" + libPath, CertRequest.APPLICATION_HOME + libPath); //$NON-NLS-1$

		return libFile.getAbsolutePath();
	}

	/** Accede al almac&eacute;n de certificados del PKCS#11 de la FNMT.
	 *  Usando, si es necesario, un di&aacute;logo de entrada de PIN.
	 *  @param pwc PasswordCallback para la obtenci&oacute;n de la contrase&ntilde;a del KeyStore.
	 *  @param parent Componente padre sobre el que mostrar los di&aacute;logos gr&aacute;ficos.
	 *  @param config Configuraci&oacute;n con la que generar el proveedor PKCS#11.
	 *  @param ckaId CKA_ID en hexadecimal de las claves que se generen.
	 *  @return Almac&eacute;n de certificados gestionado por el PKCS#11 de la FNMT.
	 * @throws IOException Cuando no se encuentra el PKCS#11 de la FNMT.
	 * @throws KeyStoreException Cuando falla la inicializaci&oacute;n del KeyStore
	 */
	static KeyStore loadPkcs11(final PasswordCallback pwc,
			                   final Component parent,
			                   final byte[] config,
			                   final String ckaId) throws KeyStoreException, IOException {
		// With no callback given, the PIN is requested through the standard PKCS#11 store dialog,
		// using the message from this bundle.
		return getKeyStore(pwc != null ? pwc : AOKeyStore.PKCS11.getStorePasswordCallback(
				null,
				CertRequestMessages.getString("Pkcs11Util.0") //$NON-NLS-1$
				), parent, config, ckaId);
	}

	/** Crea un certificado X.509 autofirmado con un identificador fijo. No es un certificado real;
	 * se asocia a una clave pendiente de incluir en un certificado real.
	 * @param subjectName Identificador para el certificado. Por defecto, <code>cn=dummy</code>.
	 * @param kp Par de claves al que se le asocia el certificado.
	 * @param provider Proveedor JCA con el que firmar el certificado.
	 * @return Certificado X.509.
	 * @throws CertificateException Cuando ocurre un error durante el proceso. */
	static X509Certificate createDummySelfSignedCert(final String subjectName,
			                                                  final KeyPair kp,
			                                                  final Provider provider) throws CertificateException {

		if (kp == null) {
			throw new IllegalArgumentException("Es necesario proporcionar el par de claves del certificado"); //$NON-NLS-1$
		}
		final Date endDate = new Date();
		// Ten years of 365 days, with leap days ignored: 10*365*24*60*60 = 315,360,000 fits in an
		// int, and the final 1000L makes the product 315,360,000,000 ms as a long.
		endDate.setTime(new Date().getTime() + 10 * 365 * 24 * 60 * 60 * 1000L);
		// Subject and issuer are the same name, which makes the certificate self-signed. A null
		// subject defaults to cn=dummy.
		final X509v3CertificateBuilder certGen = new JcaX509v3CertificateBuilder(
				new X500Name(subjectName != null ? subjectName : "cn=dummy"), //$NON-NLS-1$
				BigInteger.valueOf(new Random().nextInt()),
				new Date(),
				endDate,
				new X500Name(subjectName != null ? subjectName : "cn=dummy"), //$NON-NLS-1$
				kp.getPublic());

		// Indicamos para que vale el certificado
		final KeyUsage usage = new KeyUsage(
				KeyUsage.digitalSignature |
				KeyUsage.keyEncipherment |
				KeyUsage.dataEncipherment |
				KeyUsage.keyCertSign |
				KeyUsage.cRLSign
				);
		try {
			// Both extensions are marked non-critical.
			certGen.addExtension(Extension.keyUsage, false, usage);
		}
		catch (final CertIOException e) {
			throw new CertificateException("Error estableciendo el KeyUsage del certificado: " + e); //$NON-NLS-1$
		}

		// Indicamos para que servicios vale el certificado
		final ASN1EncodableVector purposes = new ASN1EncodableVector();
		purposes.add(KeyPurposeId.id_kp_serverAuth);
		purposes.add(KeyPurposeId.id_kp_clientAuth);
		purposes.add(KeyPurposeId.anyExtendedKeyUsage);
		try {
			certGen.addExtension(Extension.extendedKeyUsage, false, new DERSequence(purposes));
		}
		catch (final CertIOException e) {
			throw new CertificateException("Error estableciendo el ExtendedKeyUsage del certificado: " + e); //$NON-NLS-1$
		}

		// Lo firmamos
		try {
			return new JcaX509CertificateConverter().getCertificate(
					certGen.build(
							new JcaContentSignerBuilder("SHA256withRSA").setProvider(provider).build(kp.getPrivate()) //$NON-NLS-1$
							)
					);
		} catch (final OperatorCreationException e) {
			throw new CertificateException("Error durante la auto-firma del certificado: " + e, e); //$NON-NLS-1$
		}
	}

	/** Clase para la gesti&oacute;n de CSR con su par de claves. */
	public static final class CsrAndKeyPair {
		private final byte[] csr;
		private final KeyPair kp;
		private final Provider provider;

		/** Construye el CSR con su par de claves y su proveedor JCA.
		 * @param csr CSR.
		 * @param kp Par de claves del CSR.
		 * @param provider Proveedor JCA. */
		CsrAndKeyPair(final byte[] csr, final KeyPair kp, final Provider provider) {
			// The CSR bytes are copied on the way in and on the way out, so callers cannot change
			// the stored CSR. The key pair and provider are shared rather than copied.
			this.csr = csr != null ? csr.clone() : null;
			this.kp = kp;
			this.provider = provider;
		}

		/** Obtiene el par de claves asociado al CSR.
		 * @return Par de claves. */
		public KeyPair getKeyPair() {
			return this.kp;
		}

		/** Obtiene el CSR.
		 * @return CSR. */
		public byte[] getCsr() {
			return this.csr != null ? this.csr.clone() : null;
		}

		/** Obtiene el proveedor JCA.
		 * @return Proveedor JCA. */
		public Provider getProvider() {
			return this.provider;
		}
	}

	/** Crea un par de claves en el dispositivo.
	 * @param keySize Tama&ntilde;o del par de claves.
	 * @param parent Componente padre sobre el que situar los di&aacute;logos gr&aacute;ficos.
	 * @param pwc PasswordCallback para la gesti&oacute;n de la contrase&ntilde;a del
	 * almac&eacute;n.
	 * @param config Configuraci&oacute;n del proveedor PKCS#11.
	 * @param ckaId CKA_ID para el nuevo par de claves.
	 * @return El par de claves generado y el CSR correspondiente con las claves.
	 * @throws ExecutionException Si falla la generaci&oacute;n de las claves.
	 * @throws InterruptedException Si la generaci&oacute;n de las claves es interrumpida.
	 * @throws KeyStoreException Si no se puede cargar el KeyStore PKCS#11.
	 * @throws IOException Si no se puede cargar el PKCS#11.
	 * @throws AOCancelledOperationException Si se cancela el di&aacute;logo de PIN. */
	static CsrAndKeyPair createKeyPairOnCard(final int keySize,
			                                  final Frame parent,
			                                  final PasswordCallback pwc,
			                                  final byte[] config,
			                                  final Integer ckaId)
					throws ExecutionException, InterruptedException, KeyStoreException, IOException {

		// The card CKA_ID is the hex of the decimal text of ckaId, not of its numeric value. For
		// example, 1234 becomes the characters "1234", which are the bytes 0x31 0x32 0x33 0x34,
		// giving "31323334". Every byte is a digit or '-', so "%x" drops no leading zero. The
		// database row and the keystore alias keep the plain decimal text "1234" instead. A null
		// ckaId fails here with a NullPointerException.
		final KeyStore ks = loadPkcs11(pwc, parent, config, String.format("%x", new BigInteger(1, ckaId.toString().getBytes(Charset.defaultCharset())))); //$NON-NLS-1$

		final CommonWaitDialog signWaitDialog = new CommonWaitDialog(
				parent,
				CertRequestMessages.getString("Pkcs11Util.1"), //$NON-NLS-1$
				CertRequestMessages.getString("Pkcs11Util.2") //$NON-NLS-1$
				);

		final SwingWorker<CsrAndKeyPair, Void> worker = new SwingWorker<CsrAndKeyPair, Void>() {
			@Override
			protected CsrAndKeyPair doInBackground() throws NoSuchAlgorithmException,
				                                                        InvalidKeyException,
																		NoSuchProviderException,
																		InvalidKeySpecException,
																		SignatureException,
																		IOException, CertificateException, KeyStoreException {

				// The card provider is registered so that generation and signing below can run
				// through it. addProvider does nothing if a provider with the same name is already
				// installed.
				final Provider p11Provider = ks.getProvider();
				Security.addProvider(p11Provider);

				// Si no tenemos registrado el proveedor "SC" (SpongyCastle) lo registramos ahora
				if (Security.getProvider(BOUNCYCASTLE_PROVIDER_NAME) == null) {
					Security.addProvider(new BouncyCastleProvider());
				}

				// Generamos el par de claves
				final KeyPair kp = CryptoUtil.generateKeyPair(keySize, p11Provider);

				// Guardamos el CKA_ID en BBDD
				try {
					// The row is keyed by the hash-based alias of the public key and stores the
					// decimal CKA_ID. A database failure is only logged, so key generation and the
					// certificate still go ahead.
					DerbyPrivateKeyDao.storeCkaId(getCertTempAlias(kp.getPublic()), ckaId.toString());
				}
				catch (final SQLException e) {
					LOGGER.log(Level.SEVERE, "ERR-229: No se ha podido guardar el CKA_ID en la BBDD local: " + e, e); //$NON-NLS-1$
				}

				// Creamos el certificado temporal autofirmado
				final X509Certificate tempCertificate = createDummySelfSignedCert("cn=TEMPORAL", kp, p11Provider); //$NON-NLS-1$

				// Eliminamos el proveedor SpongyCastle
				Security.removeProvider(BOUNCYCASTLE_PROVIDER_NAME);

				// Asociamos el temporal a las claves creadas
				ks.setKeyEntry(ckaId.toString(), kp.getPrivate(), null, new Certificate[] { tempCertificate });

				return new CsrAndKeyPair(
						CryptoUtil.encodeSpkac(kp, p11Provider),
						kp,
						p11Provider);
			}
			@Override
			protected void done() {
				super.done();
				signWaitDialog.dispose();
			}
		};

		worker.execute();

		signWaitDialog.setVisible(true);

		// done() runs on the event thread once doInBackground ends, normally or by exception, and
		// disposes the wait dialog. get() then returns the result, or wraps any exception thrown
		// in the background in an ExecutionException.
		return worker.get();
	}

	/** Obtiene el alias temporal al que se asocia el certificado, a partir de la huella SHA-256 de su clave p&uacute;blica.
	 * @param pKey Clave p&uacute;blica del certificado.
	 * @return Alias temporal al que se asocia el certificado. */
	static String getCertTempAlias(final PublicKey pKey) {
		String encodedHash;
		try {
			encodedHash = Base64.encode(MessageDigest.getInstance("SHA-256").digest(pKey.getEncoded()), true); //$NON-NLS-1$
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException("El sistema no soporta el algoritmo de huella SHA-256: " + e, e); //$NON-NLS-1$
		}
		// A SHA-256 digest is 32 bytes, so its Base64 form is always longer than 20 characters,
		// and the alias is always its first 19 characters. The same public key always yields the
		// same alias, which is how the stored CKA_ID row is found again.
		return encodedHash.length() > 20 ? encodedHash.substring(0, 19) : encodedHash;
	}

	/** Obtiene el almac&eacute;n de claves PKCS#11 facilitado en el sistema con un p11cfg personalizado.
	 * @param pwc PasswordCallback para la gesti&oacute;n de la contrase&ntilde;a del almac&eacute;n.
	 * @param parent Componente padre de los di&aacute;logos gr&aacute;ficos.
	 * @param config Configuraci&oacute;n PKCS#11.
	 * @param ckaId CKA_ID de las claves a incluir en el KeyStore.
	 * @return Almac&eacute;n con las claves.
	 * @throws IOException Cuando no se puede encontrar el PKCS#11 facilitado en el sistema.
	 * @throws KeyStoreException Cuando no se puede obtener el KeyStore nativo. */
	private static KeyStore getKeyStore(final PasswordCallback pwc,
			                            final Component parent,
			                            final byte[] config,
			                            final String ckaId) throws IOException, KeyStoreException {

		if (pwc == null) {
			throw new IllegalArgumentException("Es necesario proporcionar un PasswordCallback"); //$NON-NLS-1$
		}

		// A caller-supplied config takes priority over the generated one and is copied, so later
		// changes by the caller do not affect it. The generated text is encoded with the platform
		// default charset.
		final byte[] p11cfg = config != null ? config.clone() : createPKCS11ConfigFile(ckaId).getBytes();

		Provider pkcs11Provider;
		try {
			// A failed first initialisation is retried once with the same config. Only the second
			// failure is reported, wrapped in a KeyStoreException.
			pkcs11Provider = getP11Provider(p11cfg);
		}
		catch (final Exception e) {
			LOGGER.warning("Ha fallado el primer intento de inicializacion del PKCS#11, se reintentara: " + e); //$NON-NLS-1$
			try {
				pkcs11Provider = getP11Provider(p11cfg);
			}
			catch (final Exception e2) {
				throw new KeyStoreException("No se ha podido instanciar el proveedor: " + e2, e2); //$NON-NLS-1$
			}
		}

		final KeyStoreUtilities.PasswordCallbackHandler pwch = new KeyStoreUtilities.PasswordCallbackHandler(parent, pwc);
		// Cargamos el KeyStore de PKCS#11
		final KeyStore.Builder builder = KeyStore.Builder.newInstance(
				"PKCS11", //$NON-NLS-1$
				pkcs11Provider,
				new KeyStore.CallbackHandlerProtection(pwch)
				);
		try {
			return  builder.getKeyStore();
		}
		catch (final KeyStoreException e) {
			// A cancelled PIN dialog also surfaces as a KeyStoreException. The handler's flag
			// turns that case into the unchecked AOCancelledOperationException, and all other
			// failures are rethrown unchanged.
			if (pwch.isCancelled()) {
				LOGGER.warning("Se ha detectado la cancelacion del dialogo de PIN: " + e); //$NON-NLS-1$
				throw new AOCancelledOperationException("Se cancelo el dialogo de insercion de PIN"); //$NON-NLS-1$
			}
			throw e;
		}
	}

	/** Crea el fichero de configuraci&oacute;n PKCS#11.
	 * @param ckaId CKA_ID en hexadecimal de las claves que se generen.
	 * @return Configuraci&oacute;n PKCS#11.
	 * @throws IOException Si no se puede acceder o crear el archivo de configuraci&oacute;n */
	private static String createPKCS11ConfigFile(final String ckaId) throws IOException {

		final String p11ModulePath = getPkcs11LibPath();

		if (p11ModulePath == null) {
			throw new IllegalArgumentException("Es necesario proporcionar el nombre de la biblioteca PKCS#11"); //$NON-NLS-1$
		}

		// Comprobamos que el PKCS#11 se encuentra en disco
		if (!new File(p11ModulePath).isFile()) {
			throw new IOException("La biblioteca '" + p11ModulePath + "' no existe");  //$NON-NLS-1$//$NON-NLS-2$
		}

		// The provider name comes from the file name with dots and spaces changed to underscores.
		// For example, "FNMT_P11_x64.dll" becomes "FNMT_P11_x64_dll".
		final String libName = new File(p11ModulePath).getName().replace('.', '_').replace(' ', '_');

		final StringBuilder pkcs11Cfg = new StringBuilder();
		// Ruta a la DLL del proveedor PKCS#11
		pkcs11Cfg.append("library="); //$NON-NLS-1$
		// The provider config syntax uses parentheses in its attributes(...) lines, so a path
		// containing them is replaced by its Windows short name. On other systems getShort returns
		// the path unchanged.
		if (p11ModulePath.contains(")") || p11ModulePath.contains("(")) { //$NON-NLS-1$ //$NON-NLS-2$
			pkcs11Cfg.append(getShort(p11ModulePath));
		}
		else {
			pkcs11Cfg.append(p11ModulePath);
		}
		// Identificador interno del proveedor
		pkcs11Cfg.append("\r\n").append("name=").append(libName != null ? libName : "FNMT-PKCS11").append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$

		// Mostramos informacion adicional en caso de fallo
		pkcs11Cfg.append("showInfo=true\r\n"); //$NON-NLS-1$

		// Desactivamos el mecanismo CKM_SHA1_RSA_PKCS
		pkcs11Cfg.append("disabledMechanisms={ CKM_SHA1_RSA_PKCS }\r\n"); //$NON-NLS-1$

		// Marcamos todos los objetos como objetos del token
		pkcs11Cfg.append("attributes(*,*,*) = { CKA_TOKEN = true }\r\n"); //$NON-NLS-1$

		pkcs11Cfg.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_PRIVATE = true }\r\n"); //$NON-NLS-1$
		pkcs11Cfg.append("attributes(*,CKO_PUBLIC_KEY,*) = { CKA_PRIVATE = false }\r\n"); //$NON-NLS-1$


		pkcs11Cfg.append("attributes(*,*,*) = { CKA_MODIFIABLE = true }\r\n"); //$NON-NLS-1$

		// Cifrar con clave publica (no)
		pkcs11Cfg.append("attributes(*,CKO_PUBLIC_KEY,*) = { CKA_ENCRYPT = false }\r\n"); //$NON-NLS-1$

	    // Verificar con clave publica (si)
		pkcs11Cfg.append("attributes(*,CKO_PUBLIC_KEY,*) = { CKA_VERIFY = true }\r\n"); //$NON-NLS-1$

		// Verificar con recuperacion de datos (si)
		pkcs11Cfg.append("attributes(*,CKO_PUBLIC_KEY,*) = { CKA_VERIFY_RECOVER = true }\r\n"); //$NON-NLS-1$

		// Envolver clave (no)
		pkcs11Cfg.append("attributes(*,CKO_PUBLIC_KEY,*) = { CKA_WRAP = false }\r\n"); //$NON-NLS-1$

		// La clave ha sido creada en la tarjeta o token
		pkcs11Cfg.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_LOCAL = true }\r\n"); //$NON-NLS-1$

		// Clave sensible (si)
		pkcs11Cfg.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_SENSITIVE = true }\r\n"); //$NON-NLS-1$

		// Descifrar con clave privada (no)
		pkcs11Cfg.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_DECRYPT = false }\r\n"); //$NON-NLS-1$

		// Recuperar firma (si)
		pkcs11Cfg.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_SIGN_RECOVER = true }\r\n"); //$NON-NLS-1$

		// Desenvolver clave (no)
		pkcs11Cfg.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_UNWRAP = false }\r\n"); //$NON-NLS-1$

		// Clave exportable (no)
		pkcs11Cfg.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_EXTRACTABLE = false }\r\n"); //$NON-NLS-1$

		// La clave siempre ha sido sensible (si)
		pkcs11Cfg.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_ALWAYS_SENSITIVE = true }\r\n"); //$NON-NLS-1$

		// La clave es nunca exportable (si)
		pkcs11Cfg.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_NEVER_EXTRACTABLE = true }\r\n"); //$NON-NLS-1$

		// Firmar con clave privada (si)
		pkcs11Cfg.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_SIGN = true }\r\n"); //$NON-NLS-1$

		// Indicamos el CKA_ID como 0xID
		pkcs11Cfg.append("attributes(generate,*,*) = { CKA_ID = 0h" + ckaId + " }\r\n"); //$NON-NLS-1$ //$NON-NLS-2$

		LOGGER.info("Creada configuracion PKCS#11:\r\n" + pkcs11Cfg.toString()); //$NON-NLS-1$

		return pkcs11Cfg.toString();

	}

	/** Obtiene en Windows el nombre corto (8.3) de una ruta. Si no se puede obtener,
	 * devuelve la ruta indicada.
	 * @param longName Nombre completo.
	 * @return Nombre corto. */
	private static String getShort(final String longName) {
		if (longName == null) {
			return longName;
		}
		if (!Platform.OS.WINDOWS.equals(Platform.getOS())) {
			return longName;
		}
		if (!new File(longName).exists()) {
			return longName;
		}
		try {
			// The for command with %~sf prints the 8.3 short form of the path. The output is
			// decoded with the default charset and trimmed of the trailing line break.
			final Process p = new ProcessBuilder("cmd.exe", "/c", "for %f in (\"" + longName + "\") do @echo %~sf").start(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			try (InputStream is = p.getInputStream();)  {
				return new String(AOUtil.getDataFromInputStream(is)).trim();
			}
		}
		catch (final Exception e) {
			LOGGER.warning("No se ha podido obtener el nombre corto de " + longName + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return longName;
	}

	/** Recupera el proveedor PKCS#11.
	 * @param config Configuraci&oacute;n de la tarjeta.
	 * @return Proveedor PKCS#11.
	 * @throws NoSuchMethodException Cuando ocurre un error durante la carga del proveedor.
	 * @throws SecurityException Cuando ocurre un error de seguridad durante la carga del proveedor.
	 * @throws IllegalAccessException Cuando ocurre un error durante la carga del proveedor.
	 * @throws IllegalArgumentException Cuando ocurre un error durante la carga del proveedor.
	 * @throws InvocationTargetException Cuando ocurre un error durante la carga del proveedor.
	 * @throws InstantiationException Cuando ocurre un error durante la carga del proveedor.
	 * @throws ClassNotFoundException Cuando ocurre un error durante la carga del proveedor.
	 * @throws IOException Cuando ocurre un error de E/S durante la configuraci&oacute;n del proveedor. */
	static Provider getP11Provider(final byte[] config) throws NoSuchMethodException,
	                                                           SecurityException,
	                                                           IllegalAccessException,
	                                                           IllegalArgumentException,
	                                                           InvocationTargetException,
	                                                           InstantiationException,
	                                                           ClassNotFoundException,
	                                                           IOException {
		// Only the Java 8 branch registers the new provider in Security. The Java 9 result is
		// registered later by the key generation worker.
		return AOUtil.isJava9orNewer() ? getP11ProviderJava9(config) : getP11ProviderJava8(config);
	}

	static private Provider getP11ProviderJava9(final byte[] config) throws IOException,
		                                                                NoSuchMethodException,
		                                                                SecurityException,
		                                                                IllegalAccessException,
		                                                                IllegalArgumentException,
		                                                                InvocationTargetException {

		// On Java 9 and later, the registered SunPKCS11 provider is an unconfigured template.
		// configure() returns a new configured instance and leaves the template as it is.
		final Provider pkcs11Provider = Security.getProvider("SunPKCS11"); //$NON-NLS-1$

		final File tmpP11Cfg = File.createTempFile("pkcs11_", ".cfg"); //$NON-NLS-1$ //$NON-NLS-2$
		tmpP11Cfg.deleteOnExit();
		try (OutputStream fos = new FileOutputStream(tmpP11Cfg); ) {
			fos.write(config);
		}

		// The file must exist while configure() reads it, and it is removed only when the JVM
		// exits. Each call, including a retry, leaves a new temporary file until then.
		// Invocamos por reflexion el metodo configure del proveedor
		return (Provider) Provider.class.getMethod("configure", String.class).invoke( //$NON-NLS-1$
				pkcs11Provider,
				tmpP11Cfg.getAbsolutePath()
				);
	}

	static private Provider getP11ProviderJava8(final byte[] config) throws InstantiationException,
	                                                                IllegalAccessException,
	                                                                IllegalArgumentException,
	                                                                InvocationTargetException,
	                                                                NoSuchMethodException,
	                                                                SecurityException,
	                                                                ClassNotFoundException {
		// The class is internal to the JDK, so it is reached by reflection. The Java 8 constructor
		// reads the config straight from a stream, so no temporary file is needed.
		final Constructor<?> providerConstructor = Class.forName("sun.security.pkcs11.SunPKCS11") //$NON-NLS-1$
			       .getConstructor(InputStream.class);

		final Provider provider = (Provider) providerConstructor.newInstance(new ByteArrayInputStream(config));

        // Anadimos el proveedor
        Security.addProvider(provider);

        return provider;
	}
}
