/*
 * Records which requests used card-generated keys by writing each public key's encoded bytes to a
 * file under the application home. The file is named by Pkcs11Util.getCertTempAlias.
 * existsPublicKey checks only whether that file is present, not what it contains.
 */
package es.gob.torlelor.cert.certrequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.PublicKey;

/** Claves p&uacute;blicas de las solicitudes con claves en tarjeta, a la espera de instalar su
 * certificado: un fichero por clave en el directorio de la aplicaci&oacute;n, con el nombre
 * de su alias temporal. */
final class PublicKeyFileSystemDao {

	private PublicKeyFileSystemDao() {
		// No instanciable
	}

	private static File getFile(final PublicKey publicKey) {
		return new File(CertRequest.APPLICATION_HOME, Pkcs11Util.getCertTempAlias(publicKey));
	}

	/** Guarda una clave p&uacute;blica.
	 * @param publicKey Clave p&uacute;blica.
	 * @throws IOException Si no se puede escribir el fichero. */
	static void storePublicKey(final PublicKey publicKey) throws IOException {
		// The application home is created first, because it may not exist yet. An existing file
		// with the same alias is truncated and overwritten.
		Files.createDirectories(new File(CertRequest.APPLICATION_HOME).toPath());
		Files.write(getFile(publicKey).toPath(), publicKey.getEncoded());
	}

	/** Indica si hay guardada una clave p&uacute;blica, es decir, si sus claves se generaron en tarjeta.
	 * @param publicKey Clave p&uacute;blica.
	 * @return <code>true</code> si la clave est&aacute; guardada. */
	static boolean existsPublicKey(final PublicKey publicKey) {
		return getFile(publicKey).isFile();
	}

	/** Borra una clave p&uacute;blica guardada.
	 * @param publicKey Clave p&uacute;blica. */
	static void deletePublicKey(final PublicKey publicKey) {
		// File.delete signals failure only by returning false, which also happens when the file is
		// already gone. That case is logged, not thrown.
		if (!getFile(publicKey).delete()) {
			Operation.LOGGER.warning("No se ha podido borrar la clave publica guardada"); //$NON-NLS-1$
		}
	}
}
