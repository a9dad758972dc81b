/*
 * Runs CertRequest in a separate JVM with the test classpath, so its exit status can be read. It
 * is run once with no arguments and once with a non-numeric key size "muchos". Each run must exit
 * with 1 and print the usage line on standard error.
 */
package es.gob.torlelor.cert.certrequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** El arranque: la l&iacute;nea de uso ante argumentos err&oacute;neos. */
class CertRequestTest {

	@Test
	void wrongArgumentsPrintUsageAndExitOne() throws Exception {
		for (final String[] args : new String[][] { {},
				{ "request", "soft", "RSA", "muchos", "SPKAC", "http://x/", "id", "t" } }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			// The four extra slots hold the java binary, -cp, the classpath and the main class,
			// followed by the arguments.
			final String[] command = new String[args.length + 4];
			command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			command[1] = "-cp"; //$NON-NLS-1$
			command[2] = System.getProperty("java.class.path"); //$NON-NLS-1$
			command[3] = CertRequest.class.getName();
			System.arraycopy(args, 0, command, 4, args.length);
			final Process process = new ProcessBuilder(command).start();
			assertEquals(1, process.waitFor());
			final String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(err.startsWith("Uso: CertRequest request"), err); //$NON-NLS-1$
		}
	}
}
