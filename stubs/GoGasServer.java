/*
 * Stand-in for the Go!Gas web server, for trying and testing the program's download and upload
 * jobs on this machine; it is not the real Go!Gas. JDK only, listening on the loopback address:
 *
 *   java stubs/GoGasServer.java <port> <data folder>
 *
 * The data folder (stubs/gogas-data is an example) holds settings.properties (the username and
 * password accepted), types.txt (id|description of each order type), orders.txt (id|type|state|
 * delivery date, state 1 = closed) and orders/<id>.smi, each order in the program's file format.
 * An upload whose md5 and order id check out replaces orders/<id>.smi, so the next export
 * returns the new quantities.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Answers requests under /Smistamento/ on the loopback address from a data folder: handle reads
 * the form fields, checks the username and password fields against settings.properties (403 on a
 * mismatch), then dispatches on the last path segment. Order types and order lists are built as
 * JSON from the pipe-separated rows of types.txt and orders.txt, the list filtered by type and
 * state fields and sorted by delivery date compared as text. Export sends an order's .smi file,
 * while update overwrites it only once the order is listed, the upload's MD5 matches the md5 field
 * and its first line names the same order id. JSON replies wrap their data in an error, errorType,
 * errorMessage and data envelope, and a thrown exception is answered with a 500 carrying its text.
 */
public class GoGasServer {

	private final Path data;
	private final Properties settings = new Properties();

	GoGasServer(Path data) throws IOException {
		this.data = data;
		try (InputStream in = new FileInputStream(data.resolve("settings.properties").toFile())) {
			settings.load(in);
		}
	}

	public static void main(String[] args) throws Exception {
		GoGasServer stub = new GoGasServer(Paths.get(args[1]));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/Smistamento/", stub::handle);
		server.start();
		System.out.println("Go!Gas stand-in listening on http://127.0.0.1:" + args[0]);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, byte[]> fields = readFields(exchange);
			if (!settings.getProperty("username").equals(text(fields, "username"))
					|| !settings.getProperty("password").equals(text(fields, "password"))) {
				send(exchange, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
				return;
			}
			switch (path.substring(path.lastIndexOf('/') + 1)) {
				case "TipiOrdine":
					List<String> types = new ArrayList<>();
					for (String[] type : rows("types.txt")) {
						types.add("{\"id\":" + quote(type[0]) + ",\"descrizione\":" + quote(type[1]) + "}");
					}
					reply(exchange, "[" + String.join(",", types) + "]");
					break;
				case "ListaOrdini":
					List<String[]> found = new ArrayList<>();
					for (String[] order : rows("orders.txt")) {
						if (order[1].equals(text(fields, "FiltroTipologia")) && order[2].equals(text(fields, "FiltroStato"))) {
							found.add(order);
						}
					}
					found.sort((a, b) -> a[3].compareTo(b[3]));
					List<String> orders = new ArrayList<>();
					for (String[] order : found) {
						orders.add("{\"id\":" + quote(order[0]) + ",\"dataconsegna\":" + quote(order[3]) + "}");
					}
					reply(exchange, "[" + String.join(",", orders) + "]");
					break;
				case "ExportFileSmistamento":
					String id = text(fields, "idDataOrdine");
					Path file = orderFile(id);
					if (file == null) {
						send(exchange, 404, "text/plain", ("Ordine " + id + " non trovato").getBytes(StandardCharsets.UTF_8));
						return;
					}
					exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=ordine_" + id + ".smi");
					send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
					break;
				case "UpdateOrderFromFile":
					update(exchange, fields);
					break;
				default:
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void update(HttpExchange exchange, Map<String, byte[]> fields) throws Exception {
		String id = text(fields, "idDataOrdine");
		byte[] content = fields.get("uploadedFile");
		Path file = orderFile(id);
		if (file == null || content == null) {
			error(exchange, "OrdineNonValido", "Ordine " + id + " non trovato o file mancante");
			return;
		}
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
			md5.append(String.format("%02x", b));
		}
		if (!md5.toString().equalsIgnoreCase(text(fields, "md5"))) {
			error(exchange, "Md5NonValido", "Il file ricevuto non corrisponde al suo md5");
			return;
		}
		String firstLine = new String(content, StandardCharsets.UTF_8).split("\r?\n", 2)[0];
		if (!firstLine.equals("#ORDER=" + id)) {
			error(exchange, "FileNonValido", "Il file non appartiene all'ordine " + id);
			return;
		}
		Files.write(file, content);
		reply(exchange, quote("OK"));
	}

	/** The order's file when the order is listed in orders.txt, else null. */
	private Path orderFile(String id) throws IOException {
		for (String[] order : rows("orders.txt")) {
			if (order[0].equals(id)) {
				return data.resolve("orders").resolve(id + ".smi");
			}
		}
		return null;
	}

	private List<String[]> rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\\|"));
			}
		}
		return rows;
	}

	/** Form fields of a url-encoded or multipart POST body, each as its bytes. */
	private static Map<String, byte[]> readFields(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Map<String, byte[]> fields = new HashMap<>();
		if (contentType.startsWith("multipart/form-data")) {
			// ISO-8859-1 maps each byte to one char, so positions in the text are positions in body.
			String text = new String(body, StandardCharsets.ISO_8859_1);
			String delimiter = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
			int start = text.indexOf(delimiter);
			while (start >= 0 && !text.startsWith("--", start + delimiter.length())) {
				int headersEnd = text.indexOf("\r\n\r\n", start);
				int end = text.indexOf("\r\n" + delimiter, headersEnd);
				String headers = text.substring(start, headersEnd);
				int nameAt = headers.indexOf("name=\"") + 6;
				String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
				ByteArrayOutputStream value = new ByteArrayOutputStream();
				value.write(body, headersEnd + 4, end - headersEnd - 4);
				fields.put(name, value.toByteArray());
				start = end + 2;
			}
		} else {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		return fields;
	}

	private static String text(Map<String, byte[]> fields, String name) {
		byte[] value = fields.get(name);
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void reply(HttpExchange exchange, String data) throws IOException {
		send(exchange, 200, "application/json", ("{\"error\":false,\"errorType\":\"\",\"errorMessage\":\"\",\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8));
	}

	private static void error(HttpExchange exchange, String type, String message) throws IOException {
		send(exchange, 200, "application/json", ("{\"error\":true,\"errorType\":" + quote(type) + ",\"errorMessage\":" + quote(message) + ",\"data\":null}").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
