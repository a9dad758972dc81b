/*
 * Sends one result or error message to the intermediate server as a URL-encoded form POST with the
 * fields id, cert and data, where data is the Base64 of the given bytes. Only HTTP 200 counts as
 * success.
 */
package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Comunicaci&oacute;n con el servidor intermedio, que recoge las solicitudes y los resultados. */
final class IntermediateSvrUtil {

	private static final String ENCODING = "UTF-8"; //$NON-NLS-1$

	private IntermediateSvrUtil() {
		// No instanciable
	}

	/** Env&iacute;a datos al servidor intermedio en un POST con los par&aacute;metros
	 * <code>id</code>, <code>cert</code> y <code>data</code> (en Base64).
	 * @param data Datos a enviar.
	 * @param srvUrl URL del servidor intermedio.
	 * @param cert Testigo de la p&aacute;gina web (el reto, en la instalaci&oacute;n).
	 * @param id Identificador de la operaci&oacute;n.
	 * @throws IOException Si falla el env&iacute;o o el servidor no lo acepta. */
	static void sendData(final byte[] data, final URL srvUrl, final String cert, final String id) throws IOException {
		final HttpURLConnection con = (HttpURLConnection) srvUrl.openConnection();
		con.setRequestMethod("POST"); //$NON-NLS-1$
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
		try (OutputStream os = con.getOutputStream()) {
			// Each value is URL-encoded, because Base64 text may contain +, / and =, which form
			// decoding would otherwise alter. For example, Base64 text "ab+/" is sent as
			// data=ab%2B%2F.
			os.write((
				"id=" + URLEncoder.encode(id, ENCODING) + //$NON-NLS-1$
				"&cert=" + URLEncoder.encode(cert, ENCODING) + //$NON-NLS-1$
				"&data=" + URLEncoder.encode(Base64.encode(data), ENCODING) //$NON-NLS-1$
			).getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode completes the exchange and reads the status. Any code other than 200,
		// including other 2xx codes, becomes an IOException after the connection is disconnected.
		final int code = con.getResponseCode();
		con.disconnect();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("El servidor intermedio ha respondido con el codigo " + code); //$NON-NLS-1$
		}
	}
}
