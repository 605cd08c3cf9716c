/*
 * Builds an AppDataSet from an app catalogue XML stream fed through SAX. startElement empties the
 * shared text buffer, and for category, content, marketSubscription and onlineSubscription it also
 * creates a new inner object bound to the current AppDataSet; characters accumulates text.
 * endElement converts the buffered text (integers, booleans, dates, a free-price flag) and stores
 * it on the app, the current category, content or subscription, then attaches each finished child
 * to its parent. Content fields go to the most recently created content and category, so content
 * elements must sit inside a category. Read the result with getParsedData once parsing ends.
 */
package it.icontact.android.pdf2ipad.xml;

import it.icontact.android.pdf2ipad.beans.AppDataSet;
import it.icontact.android.pdf2ipad.utils.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
 * (non-Javadoc)
 * 
 * @see org.xml.sax.helpers.DefaultHandler
 */
public class PDFAppSaxHandler extends DefaultHandler {

	// Used to build the data after a series of chars events
	private String tempBuffer;
	/**
	 * The object being filled at each nesting level; each is replaced when its start tag arrives
	 * and is not cleared on the end tag, so later child elements land on the last one created.
	 */
	private AppDataSet.Category tempCategory;
	private AppDataSet.Content tempContent;
	private AppDataSet.MarketSubscription tempMarketSubscription;
	private AppDataSet.OnlineSubscription tempOnlineSubscription;
	// Booleans (flags) to mark where we are in the document
	private boolean in_apptag = false;
	private boolean in_categorytag = false;
	private boolean in_creationdatetag = false;
	private boolean in_ganalyticstag = false;
	private boolean in_icontag = false;
	private boolean in_nametag = false;
	private boolean in_offlinesubtag = false;
	private boolean in_publishingstattag = false;
	private boolean in_totalcontentstag = false;
	private boolean in_typetag = false;
	private boolean in_keytag = false;
	private boolean in_contenttag = false;
	private boolean in_imagetag = false;
	private boolean in_covertag = false;
	private boolean in_descriptiontag = false;
	private boolean in_iaptag = false;
	private boolean in_multiparttag = false;
	private boolean in_passwordtag = false;
	private boolean in_positiontag = false;
	private boolean in_previewtag = false;
	private boolean in_pricetag = false;
	private boolean in_newsstanddatetag = false;
	private boolean in_imagebannerTag = false;
	private boolean in_marketSubscriptionsTag = false;
	/**
	 * Besides marking position, this flag is read when a description element closes to decide
	 * whether the text belongs to the market subscription or to the content.
	 */
	private boolean in_marketSubscriptionTag = false;
	private boolean in_sidTag = false;
	private boolean in_onlineSubscriptionsTag = false;
	private boolean in_onlineSubscriptionTag = false;
	private boolean in_startDateTag = false;
	private boolean in_endDateTag = false;
	private boolean in_offlineSubscriptionsEnabled = false;
	private boolean in_offlineSubscriptionDescription = false;

	// Object to which the parsed data corresponds
	private AppDataSet appDataSet = new AppDataSet();

	public PDFAppSaxHandler() {
		super();
	}

	// =========== Interface Exposed to Client Applications

	/**
	 * Exposes the data retrieved in the parsing
	 * 
	 * @return the parsed data
	 */
	public AppDataSet getParsedData() {
		// Returns the live instance that the parse fills, so the data is complete only after
		// endDocument.
		return this.appDataSet;
	}

	// =========== Process Overrides of DefaultHandler Methods

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {
		// Replaced at the start of every parse so a reused handler does not mix catalogues; inner
		// objects are created from this instance, so it must exist before the first category or
		// content tag.
		appDataSet = new AppDataSet();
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
		this.tempBuffer = "";
		if (localName.equalsIgnoreCase("app")) {
			this.in_apptag = true;
		} else if (localName.equalsIgnoreCase("category")) {
			this.in_categorytag = true;
			// The qualified new binds the inner object to this AppDataSet; the title comes from
			// the title attribute and is null when that attribute is absent.
			this.tempCategory = this.appDataSet.new Category();
			this.tempCategory.setTitle(attrs.getValue("title"));
		} else if (localName.equalsIgnoreCase("creationdate")) {
			this.in_creationdatetag = true;
		} else if (localName.equalsIgnoreCase("googleAnalyticsId")) {
			this.in_ganalyticstag = true;
		} else if (localName.equalsIgnoreCase("icon")) {
			this.in_icontag = true;
		} else if (localName.equalsIgnoreCase("name")) {
			this.in_nametag = true;
		} else if (localName.equalsIgnoreCase("offlineSubscription")) {
			this.in_offlinesubtag = true;
		} else if (localName.equalsIgnoreCase("publishingStatus")) {
			this.in_publishingstattag = true;
		} else if (localName.equalsIgnoreCase("totalContents")) {
			this.in_totalcontentstag = true;
		} else if (localName.equalsIgnoreCase("type")) {
			this.in_typetag = true;
		} else if (localName.equalsIgnoreCase("uniqueKey")) {
			this.in_keytag = true;
		} else if (localName.equalsIgnoreCase("content")) {
			this.in_contenttag = true;
			// A content element needs a category already started, because its closing tag adds it
			// to tempCategory; with none, a NullPointerException ends the parse.
			this.tempContent = this.appDataSet.new Content();
		} else if (localName.equalsIgnoreCase("imageLargeScreen")) {
			this.in_imagetag = true;
		} else if (localName.equalsIgnoreCase("cover")) {
			this.in_covertag = true;
		} else if (localName.equalsIgnoreCase("description")) {
			this.in_descriptiontag = true;
		} else if (localName.equalsIgnoreCase("iapId")) {
			this.in_iaptag = true;
		} else if (localName.equalsIgnoreCase("multipart")) {
			this.in_multiparttag = true;
		} else if (localName.equalsIgnoreCase("passwordProtection")) {
			this.in_passwordtag = true;
		} else if (localName.equalsIgnoreCase("position")) {
			this.in_positiontag = true;
		} else if (localName.equalsIgnoreCase("previewAvailable")) {
			this.in_previewtag = true;
		} else if (localName.equalsIgnoreCase("price")) {
			this.in_pricetag = true;
		} else if (localName.equalsIgnoreCase("newsstandDate")) {
			this.in_newsstanddatetag = true;
		} else if (localName.equalsIgnoreCase("marketSubscriptions")) {
			this.in_marketSubscriptionsTag = true;
		} else if (localName.equalsIgnoreCase("marketSubscription")) {
			this.in_marketSubscriptionTag = true;
			this.tempMarketSubscription = this.appDataSet.new MarketSubscription();
		} else if (localName.equalsIgnoreCase("sid")) {
			this.in_sidTag = true;
		} else if (localName.equalsIgnoreCase("onlineSubscriptions")) {
			this.in_onlineSubscriptionsTag = true;
		} else if (localName.equalsIgnoreCase("onlineSubscription")) {
			this.in_onlineSubscriptionTag = true;
			this.tempOnlineSubscription = this.appDataSet.new OnlineSubscription();
		} else if (localName.equalsIgnoreCase("startDate")) {
			this.in_startDateTag = true;
		} else if (localName.equalsIgnoreCase("endDate")) {
			this.in_endDateTag = true;
		} else if (localName.equalsIgnoreCase("isOfflineSubscriptionEnabled")) {
			this.in_offlineSubscriptionsEnabled = true;
		} else if (localName.equalsIgnoreCase("offlineSubscriptionDescription")) {
			this.in_offlineSubscriptionDescription = true;
		} else if (localName.equalsIgnoreCase("imageBanner")) {
			this.in_imagebannerTag = true;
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
		if (localName.equalsIgnoreCase("app")) {
			this.in_apptag = false;
		} else if (localName.equalsIgnoreCase("category")) {
			// The category is attached only when it closes, after all of its content elements have
			// been added to it.
			this.appDataSet.addCategory(this.tempCategory);
			this.in_categorytag = false;
		} else if (localName.equalsIgnoreCase("creationdate")) {
			this.in_creationdatetag = false;
		} else if (localName.equalsIgnoreCase("googleAnalyticsId")) {
			this.appDataSet.setGoogleAnalyticsId(this.tempBuffer);
			this.in_ganalyticstag = false;
		} else if (localName.equalsIgnoreCase("icon")) {
			this.appDataSet.setIcon(this.tempBuffer);
			this.in_icontag = false;
		} else if (localName.equalsIgnoreCase("name")) {
			this.appDataSet.setName(this.tempBuffer);
			this.in_nametag = false;
		} else if (localName.equalsIgnoreCase("offlineSubscription")) {
			this.in_offlinesubtag = false;
		} else if (localName.equalsIgnoreCase("publishingStatus")) {
			this.appDataSet.setPublishingStatus(this.tempBuffer);
			this.in_publishingstattag = false;
		} else if (localName.equalsIgnoreCase("totalContents")) {
			// Integer.parseInt rejects surrounding whitespace and empty text, so "12" gives 12 but
			// " 12 " throws NumberFormatException out of endElement and stops the parse.
			this.appDataSet.setTotalContents(Integer.parseInt(this.tempBuffer));
			this.in_totalcontentstag = false;
		} else if (localName.equalsIgnoreCase("type")) {
			this.appDataSet.setType(this.tempBuffer);
			this.in_typetag = false;
		} else if (localName.equalsIgnoreCase("uniqueKey")) {
			this.appDataSet.setUniqueKey(this.tempBuffer);
			this.in_keytag = false;
		} else if (localName.equalsIgnoreCase("content")) {
			this.tempCategory.addContent(this.tempContent);
			this.in_contenttag = false;
		} else if (localName.equalsIgnoreCase("imageLargeScreen")) {
			// The large-screen image is stored on the category, not on the content.
			this.tempCategory.setImage(this.tempBuffer);
			this.in_imagetag = false;
		} else if (localName.equalsIgnoreCase("cover")) {
			this.tempContent.setCover(this.tempBuffer);
			this.in_covertag = false;
		} else if (localName.equalsIgnoreCase("description")) {
			// A description inside a marketSubscription goes to that subscription; any other
			// description goes to the current content.
			if (this.in_marketSubscriptionTag) {
				this.tempMarketSubscription.setDescription(this.tempBuffer);
			} else {
				this.tempContent.setDescription(this.tempBuffer);
			}
			this.in_descriptiontag = false;
		} else if (localName.equalsIgnoreCase("iapId")) {
			this.tempContent.setIapId(this.tempBuffer);
			this.in_iaptag = false;
		} else if (localName.equalsIgnoreCase("multipart")) {
			// The same parseInt rule as for totalContents applies to multipart and position.
			this.tempContent.setMultipart(Integer.parseInt(this.tempBuffer));
			this.in_multiparttag = false;
		} else if (localName.equalsIgnoreCase("passwordProtection")) {
			// Boolean.parseBoolean gives true only for "true" in any case, so "YES" or "1" become
			// false.
			this.tempContent.setPasswordProtection(Boolean.parseBoolean(this.tempBuffer));
			this.in_passwordtag = false;
		} else if (localName.equalsIgnoreCase("position")) {
			this.tempContent.setPosition(Integer.parseInt(this.tempBuffer));
			this.in_positiontag = false;
		} else if (localName.equalsIgnoreCase("previewAvailable")) {
			this.tempContent.setPreviewAvailable(Boolean.parseBoolean(this.tempBuffer));
			this.in_previewtag = false;
		} else if (localName.equalsIgnoreCase("price")) {

			Boolean freeDownloadable = false;

			try { // TODO IMPROVE ACTUAL SOLUTION
				// The price text only decides the free flag: "0" or "0.00" parse to zero and mark
				// the content free, "2.99" leaves it paid, and non-numeric or empty text throws,
				// is logged, and also leaves it paid.
				if (Double.parseDouble(this.tempBuffer) == 0) { // it is free
					freeDownloadable = true;
				}
			} catch (NumberFormatException nfe) {
				Log.d("###", "### NumberFormatException " + this.tempBuffer);
				// TODO manage this
			}
			this.tempContent.setFreeDownloadable(freeDownloadable);

			// The stored price is "-" whatever the XML holds; only the free flag reflects the
			// number.
			this.tempContent.setPrice("-");
			this.in_pricetag = false;
		} else if (localName.equalsIgnoreCase("newsstandDate")) {
			// Unparseable dates come back from string2Date as the epoch rather than null.
			this.tempContent.setNewsstandDate(string2Date(this.tempBuffer));
			this.in_newsstanddatetag = false;
		} else if (localName.equalsIgnoreCase("marketSubscriptions")) {
			this.in_marketSubscriptionsTag = false;
		} else if (localName.equalsIgnoreCase("marketSubscription")) {
			// Market subscriptions belong to the app itself, not to a category.
			this.appDataSet.addMarketSubscription(this.tempMarketSubscription);
			this.in_marketSubscriptionTag = false;
		} else if (localName.equalsIgnoreCase("sid")) {
			this.tempMarketSubscription.setSid(this.tempBuffer);
			this.in_sidTag = false;
		} else if (localName.equalsIgnoreCase("onlineSubscriptions")) {
			this.in_onlineSubscriptionsTag = false;
		} else if (localName.equalsIgnoreCase("onlineSubscription")) {
			// Online subscriptions also belong to the app; their start and end dates were already
			// set on tempOnlineSubscription by the inner tags.
			this.appDataSet.addOnlineSubscription(this.tempOnlineSubscription);
			this.in_onlineSubscriptionTag = false;
		} else if (localName.equalsIgnoreCase("startDate")) {
			Date startDate = string2Date(this.tempBuffer);
			this.tempOnlineSubscription.setStartDate(startDate);
			this.in_startDateTag = false;
		} else if (localName.equalsIgnoreCase("endDate")) {
			Date endDate = string2Date(this.tempBuffer);
			this.tempOnlineSubscription.setEndDate(endDate);
			this.in_endDateTag = false;
		} else if (localName.equalsIgnoreCase("isOfflineSubscriptionEnabled")) {
			// Only the text "YES", compared ignoring case, enables offline subscription; "true" or
			// an empty element gives false.
			this.appDataSet.setOfflineSubscriptionEnabled(this.tempBuffer.equalsIgnoreCase("YES"));
			this.in_offlineSubscriptionsEnabled = false;
		} else if (localName.equalsIgnoreCase("offlineSubscriptionDescription")) {
			this.appDataSet.setOfflineSubscriptionDescription(this.tempBuffer);
			this.in_offlineSubscriptionDescription = false;
		} else if (localName.equalsIgnoreCase("imageBanner")) {
			this.appDataSet.setImageBannerUrl(this.tempBuffer);
			this.in_imagebannerTag = false;
		}
	}

	/**
	 * Parses a date in the form dd-MM-yyyy HH:mm:ss.
	 * 
	 * @param dateString the text to parse
	 * @return the parsed date, or the epoch if the text cannot be parsed
	 */
	private Date string2Date(String dateString) {
		// A new formatter per call, day first with 24-hour time; SimpleDateFormat is lenient by
		// default, so out-of-range fields such as a 13th month roll forward instead of failing.
		SimpleDateFormat readFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

		Date date = null;
		try {
			date = readFormat.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
			// On failure the stack trace is printed and time 0 (the epoch) is returned, so callers
			// always receive a non-null Date.
			date = new Date(0);
		}
		return date;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		String cc = new String(ch, start, length);
		// The buffer is reset only in startElement, so at a parent's closing tag it holds whatever
		// text followed its last child's start.
		this.tempBuffer += cc;
	}

}
