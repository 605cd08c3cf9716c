package it.icontact.android.pdf2ipad.utils.url;

/**
 * Splits an annotation url "protocol://host/path?query" into its parts. An unknown protocol
 * throws IllegalArgumentException.
 */
public class P2iURL {

	public enum Protocol {
		link, ilink, slideshow, islideshow, video, audio, ivideo
	}

	private Protocol protocol;
	private String host;
	private String path = "";
	private String queryString = "";

	public P2iURL(String url) {
		int i = url.indexOf("://");
		protocol = Protocol.valueOf(url.substring(0, i));
		String rest = url.substring(i + 3);
		// la query string tiene il "?" iniziale
		int q = rest.indexOf('?');
		if (q >= 0) {
			queryString = rest.substring(q);
			rest = rest.substring(0, q);
		}
		int p = rest.indexOf('/');
		if (p >= 0) {
			path = rest.substring(p);
			rest = rest.substring(0, p);
		}
		host = rest;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	public String getHost() {
		return host;
	}

	/**
	 * From the first "/" after the host, or empty.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * From the "?" on, or empty.
	 */
	public String getQueryString() {
		return queryString;
	}

	/**
	 * The value after the first "=" of the first name=value pair with that name, not decoded.
	 */
	public String getParameter(String name, String defaultValue) {
		if (queryString.length() > 1) {
			for (String pair : queryString.substring(1).split("&")) {
				int e = pair.indexOf('=');
				if (e > 0 && pair.substring(0, e).equals(name)) {
					return pair.substring(e + 1);
				}
			}
		}
		return defaultValue;
	}
}
