package it.icontact.android.pdf2ipad.xml;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Legge un plist (dd-plist): il dizionario radice come mappa, con gli interi come Integer e le
 * stringhe (anche "yes"/"no") come String.
 */
public class XMLPropertyListConfiguration {

	private HashMap<String, Object> plist;

	@SuppressWarnings("unchecked")
	public XMLPropertyListConfiguration(InputStream is) throws Exception {
		NSDictionary root = (NSDictionary) PropertyListParser.parse(is);
		plist = (HashMap<String, Object>) root.toJavaObject();
	}

	public HashMap<String, Object> getPlist() {
		return plist;
	}
}
