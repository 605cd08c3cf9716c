/*
 * Collects the outcome of an offline-subscription request from a SAX stream into an
 * OfflineSubscriptionResponse. startDocument creates a fresh response, and characters appends each
 * text chunk to a shared buffer that every startElement empties. endElement copies that buffer
 * into the response when an operationMessage or operationResult element closes. Call getResponse
 * only after the parser has finished, since it returns null before startDocument runs.
 */
package it.icontact.android.pdf2ipad.xml;

import it.icontact.android.pdf2ipad.beans.OfflineSubscriptionResponse;
import it.icontact.android.pdf2ipad.utils.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OfflineSubsResponseSaxHandler extends DefaultHandler {

	private OfflineSubscriptionResponse response;
	/**
	 * Holds the text of the element being read; SAX may split one text node over several
	 * characters calls, so the chunks are joined here until the closing tag.
	 */
	private String tempBuffer;

	// First level tags
	private boolean in_resultTag = false;
	private boolean in_operationMessageTag = false;
	private boolean in_operationResultTag = false;

	public OfflineSubsResponseSaxHandler() {
		super();
	}

	public OfflineSubscriptionResponse getResponse() {
		return response;
	}

	// =========== Process SAX Events

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {
		response = new OfflineSubscriptionResponse();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
	 */
	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String,
	 * java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
		// Emptying the buffer here means a leaf element's closing tag sees only its own text, not
		// whitespace or text left over from earlier siblings.
		this.tempBuffer = "";

		// Tags are matched on the local name, ignoring case, so "OperationResult" and
		// "operationresult" are handled alike; SAX fills localName only when the parser processes
		// namespaces.
		if (localName.equalsIgnoreCase("result")) {
			this.in_resultTag = true;
		} else if (localName.equalsIgnoreCase("operationMessage")) {
			this.in_operationMessageTag = true;
		} else if (localName.equalsIgnoreCase("operationResult")) {
			this.in_operationResultTag = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase("result")) {
			this.in_resultTag = false;
		} else if (localName.equalsIgnoreCase("operationMessage")) {
			response.setMessage(this.tempBuffer);
			this.in_operationMessageTag = false;
		} else if (localName.equalsIgnoreCase("operationResult")) {

			Log.d("###", "### " + this.tempBuffer);

			response.setResult(this.tempBuffer);
			this.in_operationResultTag = false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		String cc = new String(ch, start, length);
		// A value delivered as "suc" and then "cess" ends up as "success" by the time endElement
		// reads it.
		this.tempBuffer += cc;
	}

}
