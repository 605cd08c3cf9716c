/*
 * Stand-in for the kiosk's content server, which cannot be had here: a small HTTP server on
 * 127.0.0.1:18080 (where the app's url_* settings point) that answers from its own data in
 * stubs/data: the catalogue app.xml, each content's archive (the sample publication), offline
 * subscription codes (codes.properties, with a device limit each) and store subscription
 * registrations.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ContentServer {
	public static final int PORT = 18080;
	public static final File DATA = new File("stubs/data");

	private final HttpServer http;
	private final File catalogue;
	private final Properties codes = new Properties();
	/** udids that used each offline code */
	private final Map<String, Set<String>> codeDevices = new HashMap<>();
	/** store subscriptions registered per udid: sku to purchase token */
	public final Map<String, Map<String, String>> subscriptions = new HashMap<>();

	private ContentServer(String catalogueName) throws IOException, InterruptedException {
		catalogue = new File(DATA, catalogueName + ".xml");
		try (InputStream in = new FileInputStream(new File(DATA, "codes.properties"))) {
			codes.load(in);
		}
		http = bind();
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts the server with the catalogue stubs/data/app.xml. */
	public static ContentServer start() throws IOException, InterruptedException {
		return start("app");
	}

	/** Starts the server with the catalogue stubs/data/NAME.xml. */
	public static ContentServer start(String catalogueName) throws IOException, InterruptedException {
		return new ContentServer(catalogueName);
	}

	/** The port may still be held by another run on this machine: wait for it, two minutes at most. */
	private static HttpServer bind() throws IOException, InterruptedException {
		for (int i = 0; ; i++) {
			try {
				return HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			} catch (BindException e) {
				if (i >= 240) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String[] path = ex.getRequestURI().getPath().substring(1).split("/");
			Map<String, String> form = form(ex);
			if (path.length == 2 && path[0].equals("sample")) {
				File f = new File(DATA, "sample/" + path[1]);
				reply(ex, f.isFile() ? 200 : 404, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0], "image/png");
			} else if (path.length == 3 && path[0].equals("app") && path[2].equals("app.xml")) {
				reply(ex, 200, catalogue(form.get("udid"), form.get("username")), "text/xml");
			} else if (path.length == 4 && path[0].equals("app") && path[2].equals("content") && path[3].endsWith(".zip")) {
				String id = path[3].substring(0, path[3].length() - 4);
				boolean known = contents().contains(id);
				reply(ex, known ? 200 : 404, known ? zip(new File(DATA, "sample")) : new byte[0], "application/zip");
			} else if (path.length == 3 && path[0].equals("app") && path[2].equals("offline_subscription")) {
				reply(ex, 200, offlineSubscription(form.get("code"), form.get("udid")), "text/xml");
			} else if (path.length == 5 && path[0].equals("app") && path[2].equals("subscription") && form.get("token") != null) {
				subscriptions.computeIfAbsent(path[3], k -> new HashMap<>()).put(path[4], form.get("token"));
				reply(ex, 200, result("OK", "subscription registered"), "text/xml");
			} else {
				reply(ex, 404, new byte[0], "text/plain");
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, new byte[0], "text/plain");
		}
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void reply(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The catalogue, with its subscription contents unlocked for a subscribed device. */
	private byte[] catalogue(String udid, String code) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(catalogue);
		Map<String, String> storeSubs = subscriptions.get(udid);
		boolean subscribed = (storeSubs != null && !storeSubs.isEmpty())
				|| (code != null && codes.containsKey(code) && codeDevices.getOrDefault(code, new HashSet<>()).contains(udid));
		if (subscribed) {
			NodeList list = doc.getElementsByTagName("content");
			for (int i = 0; i < list.getLength(); i++) {
				Element content = (Element) list.item(i);
				if ("yes".equals(content.getAttribute("subscription"))) {
					content.getElementsByTagName("price").item(0).setTextContent("0");
				}
			}
		}
		if (storeSubs != null && !storeSubs.isEmpty()) {
			SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			Element online = doc.createElement("onlineSubscriptions");
			Element sub = doc.createElement("onlineSubscription");
			Element start = doc.createElement("startDate");
			start.setTextContent(f.format(new Date()));
			Element end = doc.createElement("endDate");
			end.setTextContent(f.format(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000)));
			sub.appendChild(start);
			sub.appendChild(end);
			online.appendChild(sub);
			doc.getDocumentElement().appendChild(online);
		}
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	private Set<String> contents() throws Exception {
		Set<String> ids = new HashSet<>();
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(catalogue).getElementsByTagName("iapId");
		for (int i = 0; i < list.getLength(); i++) {
			ids.add(list.item(i).getTextContent());
		}
		return ids;
	}

	/**
	 * A known code is valid until its device limit is reached; a device already counted stays valid.
	 * A code whose limit is 0 is disabled. A request without a device id is an error.
	 */
	private synchronized byte[] offlineSubscription(String code, String udid) {
		if (udid == null || udid.isEmpty()) {
			return result("ERROR", "error");
		}
		if (code == null || !codes.containsKey(code)) {
			return result("NOTFOUND", "code not found");
		}
		if (Integer.parseInt(codes.getProperty(code).trim()) == 0) {
			return result("KO", "code not valid");
		}
		Set<String> devices = codeDevices.computeIfAbsent(code, k -> new HashSet<>());
		if (!devices.contains(udid) && devices.size() >= Integer.parseInt(codes.getProperty(code).trim())) {
			return result("TOOMANYDEVICES", "too many devices");
		}
		devices.add(udid);
		return result("OK", "code ok");
	}

	private static byte[] result(String result, String message) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><operationResult>" + result
				+ "</operationResult><operationMessage>" + message + "</operationMessage></result>").getBytes(StandardCharsets.UTF_8);
	}

	/** The archive of a content: the files of its folder at the archive's root. */
	public static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File f : dir.listFiles()) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
