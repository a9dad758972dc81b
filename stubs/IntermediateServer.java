/* Sustituto del servidor intermedio (no forma parte del programa): un servidor HTTP en 127.0.0.1
 * que acepta los POST de IntermediateSvrUtil (id, cert y data en Base64) y los registra en un
 * directorio: <id>.token y <id>.data (datos decodificados) con el ultimo POST de cada id, y una
 * linea por POST en posts.log. Uso: java IntermediateServer.java <puerto> <directorio> */

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class IntermediateServer {

	public static void main(final String[] args) throws Exception {
		final Path dir = Files.createDirectories(Paths.get(args[1]));
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0); //$NON-NLS-1$
		server.createContext("/", exchange -> { //$NON-NLS-1$
			final Map<String, String> params = new HashMap<>();
			for (final String param : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) { //$NON-NLS-1$
				final String[] pair = param.split("=", 2); //$NON-NLS-1$
				params.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : ""); //$NON-NLS-1$
			}
			final String id = params.get("id"); //$NON-NLS-1$
			if (!"POST".equals(exchange.getRequestMethod()) || id == null || !id.matches("[\\w.-]+") || params.get("data") == null) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				exchange.sendResponseHeaders(400, -1);
				exchange.close();
				return;
			}
			final String token = params.getOrDefault("cert", ""); //$NON-NLS-1$ //$NON-NLS-2$
			Files.write(dir.resolve(id + ".token"), token.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
			Files.write(dir.resolve(id + ".data"), Base64.getMimeDecoder().decode(params.get("data"))); //$NON-NLS-1$ //$NON-NLS-2$
			Files.write(dir.resolve("posts.log"), (id + ' ' + token + ' ' + params.get("data") + '\n').getBytes(StandardCharsets.UTF_8), //$NON-NLS-1$ //$NON-NLS-2$
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}
}
