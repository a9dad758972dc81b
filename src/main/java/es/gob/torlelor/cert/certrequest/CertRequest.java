/*
 * Command-line entry point that chooses one of two flows from the arguments. The first is a
 * key-pair request, run by the card or the software Operation. The second installs a certificate
 * chain read from a file, always through an OperationSoft instance. Malformed input prints the
 * usage and exits with status 1. A completed run exits with 0, and any other exception propagates
 * out of main.
 */
package es.gob.torlelor.cert.certrequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** Punto de entrada de la aplicaci&oacute;n de solicitud e instalaci&oacute;n de certificados.
 * La p&aacute;gina web de solicitud la arranca con la operaci&oacute;n y sus par&aacute;metros. */
public final class CertRequest {

	/** Indica si se muestra informaci&oacute;n de depuraci&oacute;n (propiedad <code>es.gob.torlelor.cert.certrequest.debug</code>). */
	static final boolean DEBUG = Boolean.getBoolean("es.gob.torlelor.cert.certrequest.debug"); //$NON-NLS-1$

	/** Directorio de la aplicaci&oacute;n: base de datos local, claves p&uacute;blicas de tarjeta y PKCS#11. */
	static final String APPLICATION_HOME = System.getProperty("user.home") + File.separator + ".certrequest"; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Printed to standard error whenever the arguments match neither form.
	 */
	private static final String USAGE =
		"Uso: CertRequest request soft|card <tipoClave> <tamanoClave> <tipoCsr> <urlServidor> <id> <cert>\n" + //$NON-NLS-1$
		"     CertRequest install <urlServidor> <id> <reto> <ficheroCertificado>"; //$NON-NLS-1$

	private CertRequest() {
		// No instanciable
	}

	/** Ejecuta una solicitud o una instalaci&oacute;n de certificado.
	 * @param args Operaci&oacute;n y par&aacute;metros, seg&uacute;n la l&iacute;nea de uso.
	 * @throws IOException Si falla la comunicaci&oacute;n con el servidor intermedio o la lectura del certificado.
	 * @throws CertificateException Si el fichero no contiene certificados v&aacute;lidos. */
	public static void main(final String[] args) throws IOException, CertificateException {
		try {
			// A request needs exactly eight arguments: the operation, soft or card, key type, key
			// size, CSR type, server URL, id and token. Bad values are rejected by valueOf,
			// parseInt (NumberFormatException is an IllegalArgumentException) or new URL, and are
			// all caught below to show the usage.
			if (args.length == 8 && "request".equals(args[0]) && ("soft".equals(args[1]) || "card".equals(args[1]))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				final Operation operation = "card".equals(args[1]) ? new OperationCard() : new OperationSoft(); //$NON-NLS-1$
				operation.doRequest(KeyType.valueOf(args[2]), Integer.parseInt(args[3]), CsrType.valueOf(args[4]), new URL(args[5]), args[6], args[7]);
			}
			else if (args.length == 5 && "install".equals(args[0])) { //$NON-NLS-1$
				final X509Certificate[] certChain;
				try (InputStream is = new FileInputStream(args[4])) {
					// Every certificate the file holds becomes part of the chain passed on. The
					// X.509 factory reads DER, PEM or PKCS#7 input.
					certChain = CertificateFactory.getInstance("X.509").generateCertificates(is).toArray(new X509Certificate[0]); //$NON-NLS-1$
				}
				new OperationSoft().doInstall(certChain, new URL(args[1]), args[2], args[3]);
			}
			else {
				throw new IllegalArgumentException("Numero de argumentos u operacion no validos"); //$NON-NLS-1$
			}
		}
		catch (final IllegalArgumentException | MalformedURLException e) {
			System.err.println(USAGE);
			System.exit(1);
		}
		// The JVM is ended explicitly, because Swing dialogs opened during the operation could
		// otherwise keep it running.
		System.exit(0);
	}
}
