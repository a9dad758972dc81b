/*
 * Cryptographic helpers shared by the request and install flows. generateKeyPair and encodeSpkac
 * produce an RSA pair and a DER SignedPublicKeyAndChallenge signed with SHA-256, optionally
 * through a given provider. encodePkcs8 and decodePkcs8 are a pair: the first protects a private
 * key with a password as a PBES2 EncryptedPrivateKeyInfo with a random salt, and the second
 * reverses it, mapping every failure to BadPkcs8PasswordException. encodePkcs12 packs a key entry
 * into PKCS#12 bytes, and getAlias gives the display name used as the store alias.
 */
package es.gob.torlelor.cert.certrequest.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;

/** Utilidades criptogr&aacute;ficas: generaci&oacute;n de claves, SPKAC, PKCS#8 cifrado y PKCS#12. */
public final class CryptoUtil {

	/** Cifrado PBES2 del PKCS#8, disponible en Java 8 y posteriores. */
	private static final String PKCS8_ALGORITHM = "PBEWithHmacSHA256AndAES_256"; //$NON-NLS-1$

	/**
	 * Iteration count written into the encrypted key's parameters. decodePkcs8 reads the count
	 * back from the stored parameters, so changing this value affects only newly encrypted keys.
	 */
	private static final int PKCS8_ITERATIONS = 10000;

	/**
	 * Must agree with the sha256WithRSAEncryption identifier that encodeSpkac writes into the
	 * structure.
	 */
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA"; //$NON-NLS-1$

	/** La contrase&ntilde;a no abre el PKCS#8 cifrado. */
	public static final class BadPkcs8PasswordException extends Exception {

		private static final long serialVersionUID = 1L;

		/**
		 * The constructor is package-private, so only this package creates the exception. The
		 * message includes the text of the cause.
		 */
		BadPkcs8PasswordException(final Exception cause) {
			super("La contrasena no abre la clave privada: " + cause, cause); //$NON-NLS-1$
		}
	}

	private CryptoUtil() {
		// No instanciable
	}

	/** Genera un par de claves RSA.
	 * @param keySize Tama&ntilde;o de clave.
	 * @param p Proveedor, o <code>null</code> para los proveedores por defecto.
	 * @return Par de claves.
	 * @throws NoSuchAlgorithmException Si el proveedor no genera claves RSA. */
	public static KeyPair generateKeyPair(final int keySize, final Provider p) throws NoSuchAlgorithmException {
		// A null provider means the first installed provider that supports RSA.
		final KeyPairGenerator kpg = p != null ? KeyPairGenerator.getInstance("RSA", p) : KeyPairGenerator.getInstance("RSA"); //$NON-NLS-1$ //$NON-NLS-2$
		// A size the provider rejects throws InvalidParameterException, which is unchecked and not
		// declared here.
		kpg.initialize(keySize);
		return kpg.generateKeyPair();
	}

	/** Crea un SPKAC (SignedPublicKeyAndChallenge) firmado con los proveedores por defecto.
	 * @param kp Par de claves.
	 * @return SPKAC codificado en DER.
	 * @throws InvalidKeyException Si la clave no es v&aacute;lida para firmar.
	 * @throws NoSuchAlgorithmException Si no se soporta el algoritmo de firma.
	 * @throws NoSuchProviderException Si no se encuentra el proveedor.
	 * @throws InvalidKeySpecException Si la clave p&uacute;blica no es v&aacute;lida.
	 * @throws SignatureException Si falla la firma.
	 * @throws IOException Si falla la codificaci&oacute;n. */
	public static byte[] encodeSpkac(final KeyPair kp) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeySpecException, SignatureException, IOException {
		return encodeSpkac(kp, null);
	}

	/** Crea un SPKAC (SignedPublicKeyAndChallenge) firmado con el proveedor indicado.
	 * @param kp Par de claves.
	 * @param p Proveedor de firma, o <code>null</code> para los proveedores por defecto.
	 * @return SPKAC codificado en DER.
	 * @throws InvalidKeyException Si la clave no es v&aacute;lida para firmar.
	 * @throws NoSuchAlgorithmException Si no se soporta el algoritmo de firma.
	 * @throws NoSuchProviderException Si no se encuentra el proveedor.
	 * @throws InvalidKeySpecException Si la clave p&uacute;blica no es v&aacute;lida.
	 * @throws SignatureException Si falla la firma.
	 * @throws IOException Si falla la codificaci&oacute;n. */
	public static byte[] encodeSpkac(final KeyPair kp, final Provider p) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeySpecException, SignatureException, IOException {
		// The signed part is the SubjectPublicKeyInfo followed by an empty IA5String challenge.
		// The signature covers exactly the DER encoding of this sequence.
		final DERSequence publicKeyAndChallenge = new DERSequence(new ASN1Encodable[] {
			SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()),
			new DERIA5String("") //$NON-NLS-1$
		});
		// A non-null provider must be able to sign with kp's private key, otherwise initSign
		// throws InvalidKeyException.
		final Signature signature = p != null ? Signature.getInstance(SIGNATURE_ALGORITHM, p) : Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initSign(kp.getPrivate());
		signature.update(publicKeyAndChallenge.getEncoded(ASN1Encoding.DER));
		// The outer SEQUENCE holds the signed structure, the algorithm identifier with explicit
		// NULL parameters, and the signature as a BIT STRING.
		return new DERSequence(new ASN1Encodable[] {
			publicKeyAndChallenge,
			new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE),
			new DERBitString(signature.sign())
		}).getEncoded(ASN1Encoding.DER);
	}

	/** Cifra una clave privada como PKCS#8 protegido con contrase&ntilde;a.
	 * @param key Clave privada.
	 * @param password Contrase&ntilde;a.
	 * @return PKCS#8 cifrado (EncryptedPrivateKeyInfo) codificado en DER.
	 * @throws InvalidKeyException Si la clave de cifrado no es v&aacute;lida.
	 * @throws NoSuchAlgorithmException Si no se soporta el cifrado.
	 * @throws InvalidKeySpecException Si la contrase&ntilde;a no es v&aacute;lida.
	 * @throws NoSuchPaddingException Si no se soporta el relleno.
	 * @throws InvalidAlgorithmParameterException Si los par&aacute;metros no son v&aacute;lidos.
	 * @throws IllegalBlockSizeException Si falla el cifrado.
	 * @throws BadPaddingException Si falla el cifrado.
	 * @throws InvalidParameterSpecException Si los par&aacute;metros no son v&aacute;lidos.
	 * @throws IOException Si falla la codificaci&oacute;n. */
	public static byte[] encodePkcs8(final PrivateKey key, final char[] password) throws InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException, InvalidParameterSpecException, IOException {
		// A fresh 16-byte salt for each call means encrypting the same key twice gives different
		// bytes. Stored rows can therefore only be matched by decrypting them, never by comparing
		// ciphertext.
		final byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		final Cipher cipher = Cipher.getInstance(PKCS8_ALGORITHM);
		// The cipher derives the AES key from the password, salt and PKCS8_ITERATIONS. No IV is
		// supplied, so the cipher picks one itself and exposes it through getParameters.
		cipher.init(
			Cipher.ENCRYPT_MODE,
			SecretKeyFactory.getInstance(PKCS8_ALGORITHM).generateSecret(new PBEKeySpec(password)),
			new PBEParameterSpec(salt, PKCS8_ITERATIONS)
		);
		// EncryptedPrivateKeyInfo solo reconoce los parametros con su nombre ASN.1, PBES2
		final AlgorithmParameters params = AlgorithmParameters.getInstance("PBES2"); //$NON-NLS-1$
		// The cipher's parameters, with salt, iterations and IV, are re-imported as PBES2. This
		// way the encoded EncryptedPrivateKeyInfo carries everything decodePkcs8 needs.
		params.init(cipher.getParameters().getEncoded());
		// key.getEncoded() supplies the plain PKCS#8 PrivateKeyInfo that gets encrypted.
		return new EncryptedPrivateKeyInfo(params, cipher.doFinal(key.getEncoded())).getEncoded();
	}

	/** Descifra una clave privada RSA de un PKCS#8 protegido con contrase&ntilde;a.
	 * @param encryptedPkcs8 PKCS#8 cifrado codificado en DER.
	 * @param password Contrase&ntilde;a.
	 * @return Clave privada.
	 * @throws BadPkcs8PasswordException Si la contrase&ntilde;a no abre el PKCS#8. */
	public static PrivateKey decodePkcs8(final byte[] encryptedPkcs8, final char[] password) throws BadPkcs8PasswordException {
		try {
			final EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(encryptedPkcs8);
			// En Java 8 el nombre del algoritmo de EncryptedPrivateKeyInfo es el OID de PBES2, asi que
			// se toma el de sus parametros
			final String algorithm = epki.getAlgParameters().toString();
			final Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(
				Cipher.DECRYPT_MODE,
				SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password)),
				epki.getAlgParameters()
			);
			// getKeySpec both decrypts and parses, so a wrong password normally fails here as a
			// padding or parsing error. The result is always built with the RSA KeyFactory, so
			// keys of other types fail as well.
			return KeyFactory.getInstance("RSA").generatePrivate(epki.getKeySpec(cipher)); //$NON-NLS-1$
		}
		catch (final GeneralSecurityException | IOException e) {
			throw new BadPkcs8PasswordException(e);
		}
	}

	/** Crea un PKCS#12 con una clave privada y su cadena de certificados.
	 * @param entry Clave privada y cadena de certificados.
	 * @param password Contrase&ntilde;a del PKCS#12.
	 * @return PKCS#12 codificado.
	 * @throws KeyStoreException Si falla la creaci&oacute;n del almac&eacute;n.
	 * @throws NoSuchAlgorithmException Si no se soporta alg&uacute;n algoritmo.
	 * @throws CertificateException Si alg&uacute;n certificado no es v&aacute;lido.
	 * @throws NoSuchProviderException Si no se encuentra el proveedor.
	 * @throws IOException Si falla la codificaci&oacute;n. */
	public static byte[] encodePkcs12(final KeyStore.PrivateKeyEntry entry, final char[] password) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, NoSuchProviderException, IOException {
		// Default PKCS12 implementation of the platform. One password protects both the key entry
		// and the integrity of the file.
		final KeyStore ks = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		ks.load(null, null);
		// The alias comes from the entry's end-entity certificate, so a subject of CN=Test User
		// gives the alias Test User.
		ks.setKeyEntry(getAlias((X509Certificate) entry.getCertificate()), entry.getPrivateKey(), password, entry.getCertificateChain());
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ks.store(baos, password);
		return baos.toByteArray();
	}

	/** Obtiene un nombre legible para un certificado: el CN de su titular o, si no lo tiene, su n&uacute;mero de serie.
	 * @param cert Certificado.
	 * @return Nombre del certificado. */
	public static String getAlias(final X509Certificate cert) {
		final RDN[] cn = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
		// Only the first attribute of the first CN RDN is used. A subject without CN, such as
		// O=Org with serial 4096, falls back to the decimal serial number, giving "4096".
		return cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : cert.getSerialNumber().toString();
	}
}
