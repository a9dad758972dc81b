package es.gob.torlelor.cert.certrequest;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** Instalador de claves y certificados en los almacenes del sistema y de Mozilla Firefox. */
interface KeyInstaller {

	/** Instala la clave privada y su cadena de certificados en el almac&eacute;n del sistema.
	 * @param key Clave privada.
	 * @param certChain Cadena de certificados de la clave.
	 * @throws IOException Si no se puede instalar. */
	void install(PrivateKey key, X509Certificate[] certChain) throws IOException;

	/** Instala la clave privada y su cadena de certificados en el almac&eacute;n de Mozilla Firefox.
	 * @param key Clave privada.
	 * @param certChain Cadena de certificados de la clave.
	 * @throws IOException Si no se puede instalar. */
	void installMozilla(PrivateKey key, X509Certificate[] certChain) throws IOException;
}
