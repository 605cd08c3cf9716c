/*
 * Parses a property-list file of page descriptions into Page objects, each holding annotation
 * rectangles with a decoded AnnotationURL. The constructor does all the work. It reads the root
 * dictionary and builds one Page per top-level key. Page keys are matched through
 * PlistPageElements and annotation keys through PlistAnnotationElements. Each url string becomes
 * an AnnotationURL chosen by its P2iURL protocol. Pages are appended in the order the root
 * dictionary yields its keys, and any exception ends the parse, keeping only the pages completed
 * so far.
 */
package it.icontact.android.pdf2ipad.beans;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import it.icontact.android.pdf2ipad.R;
import it.icontact.android.pdf2ipad.utils.AnnotationType;
import it.icontact.android.pdf2ipad.utils.Log;
import it.icontact.android.pdf2ipad.utils.url.P2iURL;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Annotations {

	/**
	 * Filled only by the constructor; getPages returns this live list, so callers that modify it
	 * change this object.
	 */
	List<Page> pageDescription = new ArrayList<Page>();

	private static final String TAG = "Annotations";

	/**
	 * Names must match the plist keys exactly because valueOf is used; an unknown key throws
	 * IllegalArgumentException, which ends the whole parse through the outer catch. The switch
	 * accepts deltaLeft and deltaBottom but stores nothing for them.
	 */
	private enum PlistPageElements {
		page, // pagina
		height, // altezza
		width, // larghezza
		annotations, // annotazioni della pagina
		deltaLeft, deltaBottom
	}

	/**
	 * An unknown annotation key also makes valueOf throw outside the inner try, so it ends the
	 * whole parse rather than just the annotation.
	 */
	private enum PlistAnnotationElements {
		x1, y1, // Primo punto
		x2, y2, //secondo punto 
		// Link
		url
	}

	/**
	 * Only the constructor's url branch sets type and uri; for a protocol that falls into that
	 * switch's default case, both stay null.
	 */
	public class AnnotationURL {

		String uri; // link
		AnnotationType type;
		boolean buttonImage;

		public AnnotationType getType() {
			return type;
		}

		/**
		 * Indica se l'annotazione deve essere trattata come bottone con Immagine
		 */
		public boolean isButtonImage() {
			return buttonImage;
		}

		/**
		 * Video types map to the play-video image, SLIDESHOW to the overlay gallery, ISLIDESHOW to
		 * the inline gallery, and link types to open-link; any other type, AUDIO_FILE included,
		 * gets open-link. A null type makes the enum switch throw NullPointerException, which is
		 * caught and returns bottone_vuoto_10.
		 */
		public int getImageResource() {
			Integer r = null;
			try {
				switch (type) {
					case VIDEO_FILE:
						r = R.drawable.bottone_multimedia_play_video;
						break;
					case VIDEO_YOUTUBE:
						r = R.drawable.bottone_multimedia_play_video;
						break;
					case SLIDESHOW:
						r = R.drawable.bottone_multimedia_galley_overlay;
						break;
					case ISLIDESHOW:
						r = R.drawable.bottone_multimedia_galley_inline;
						break;
					case LINK_ANCHOR:
						r = R.drawable.bottone_multimedia_open_link;
						break;
					case LINK_URL:
						r = R.drawable.bottone_multimedia_open_link;
						break;
					case ILINK_URL:
						r = R.drawable.bottone_multimedia_open_link;
						break;
					case IVIDEO_FILE:
						r = R.drawable.bottone_multimedia_play_video;
						break;
					case IVIDEO_YOUTUBE:
						r = R.drawable.bottone_multimedia_play_video;
						break;

					default:
						r = R.drawable.bottone_multimedia_open_link;
						break;
				}
			} catch (Exception e) {
				Log.e(TAG, "Annotation non gestita", e);
				r = R.drawable.bottone_vuoto_10;
			}
			return r.intValue();
		}

		public String getUri() {
			return uri;
		}
	}

	/**
	 * Corners are stored as read; any coordinate key missing from the plist stays 0.0, and url
	 * stays null when there is no url key.
	 */
	public class Annotation {
		String name;
		double x1, y1;
		double x2, y2;
		AnnotationURL url;

		public String getName() {
			return name;
		}

		public double getX1() {
			return x1;
		}

		public double getY1() {
			return y1;
		}

		public double getX2() {
			return x2;
		}

		public double getY2() {
			return y2;
		}

		public AnnotationURL getUrl() {
			return url;
		}

		@Override
		public String toString() {
			// Dereferences url, so it requires an annotation that had a url key.
			return name + ": " + x1 + ", " + y1 + ", " + x2 + ", " + y2 + ", " + url.type + ", " + url.uri;
		}
	}

	/**
	 * name is the top-level plist key; pageNumber, height and width stay 0 when their keys are
	 * absent.
	 */
	public class Page {
		String name;
		int pageNumber;
		int height;
		int width;
		List<Annotation> annotations = new ArrayList<Annotation>();

		public String getName() {
			return name;
		}

		public int getPageNumber() {
			return pageNumber;
		}

		public int getHeight() {
			return height;
		}

		public int getWidth() {
			return width;
		}

		public List<Annotation> getAnnotations() {
			return annotations;
		}

		/**
		 * Indexes annotations in the order their dictionary keys were read, not by name; out of
		 * range throws IndexOutOfBoundsException.
		 */
		public Annotation getAnnotation(int annotationNumber) {
			return annotations.get(annotationNumber);
		}

		@Override
		public String toString() {
			return pageNumber + "-" + width + "*" + height;
		}
	}

	public List<Page> getPages() {
		return pageDescription;
	}

	/**
	 * The argument is a position in pageDescription, not the plist page value; for example, the
	 * first page read is index 0 whatever its pageNumber.
	 */
	public Page getPage(int pageNumber) {
		return pageDescription.get(pageNumber);
	}

	public Annotations(File annotationFile) {
		try {
			// The root must be a dictionary; otherwise ClassCastException goes to the outer catch
			// and no pages are added.
			NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(annotationFile);

			NSDictionary pageKeys;
			NSDictionary annotationsKeys;

			String[] pages = rootDict.allKeys();
			for (String key : pages) {
				// nome pagina

				Page newPage = new Page();
				newPage.name = key;
				pageKeys = (NSDictionary) rootDict.objectForKey(key);
				for (String pageKey : pageKeys.allKeys()) {
					NSObject objPage = pageKeys.objectForKey(pageKey);
					PlistPageElements pageElement = PlistPageElements.valueOf(pageKey);
					switch (pageElement) {
					// Numero pagina
						case page:
							// Values are cast to NSNumber and truncated to int; a non-numeric
							// value throws and ends the parse.
							newPage.pageNumber = ((NSNumber) objPage).intValue();
							break;
						case height:
							newPage.height = ((NSNumber) objPage).intValue();
							break;
						case width:
							newPage.width = ((NSNumber) objPage).intValue();
							break;
						case annotations:
							annotationsKeys = (NSDictionary) objPage;
							for (String annotationName : annotationsKeys.allKeys()) {
								NSDictionary annotationKeys = (NSDictionary) annotationsKeys.objectForKey(annotationName);

								Annotation newAnnotation = new Annotation();
								newAnnotation.name = annotationName;

								for (String annotationsKey : annotationKeys.allKeys()) {
									PlistAnnotationElements annotationElement = PlistAnnotationElements.valueOf(annotationsKey);
									NSObject objAnnot = annotationKeys.objectForKey(annotationsKey);

									switch (annotationElement) {
										case x1:
											newAnnotation.x1 = ((NSNumber) objAnnot).doubleValue();
											break;
										case y1:
											newAnnotation.y1 = ((NSNumber) objAnnot).doubleValue();
											break;
										case x2:
											newAnnotation.x2 = ((NSNumber) objAnnot).doubleValue();
											break;
										case y2:
											newAnnotation.y2 = ((NSNumber) objAnnot).doubleValue();
											break;
										case url:
											// leggo url
											try {
												// The url string's protocol decides the
												// AnnotationType and which part of the URL becomes
												// uri.
												P2iURL aURL = new P2iURL(((NSString) objAnnot).toString());
												AnnotationURL newAnnotationUrl = new AnnotationURL();
												switch (aURL.getProtocol()) {
													case link:
														newAnnotationUrl.type = AnnotationType.LINK_URL;
														// For plain links, uri is the host, path and query
														// string concatenated.
														newAnnotationUrl.uri = aURL.getHost() + aURL.getPath() + aURL.getQueryString();
														break;

													case ilink:
														newAnnotationUrl.type = AnnotationType.LINK_ANCHOR;
														// Internal links keep only the host as the anchor
														// target.
														newAnnotationUrl.uri = aURL.getHost();
														break;

													case slideshow:
														newAnnotationUrl.type = AnnotationType.SLIDESHOW;
														// Slideshows keep the images parameter, or an empty
														// string when it is absent.
														newAnnotationUrl.uri = aURL.getParameter("images", "");
														break;

													case islideshow:
														newAnnotationUrl.type = AnnotationType.ISLIDESHOW;
														newAnnotationUrl.uri = aURL.getParameter("images", "");
														break;
													case video:
														// A host of "file" after trimming means a local
														// video; any other host is treated as YouTube, and
														// both keep the path parameter.
														if (aURL.getHost().trim().equals("file")) {
															newAnnotationUrl.type = AnnotationType.VIDEO_FILE;
															newAnnotationUrl.uri = aURL.getParameter("path", "");
														} else {
															newAnnotationUrl.type = AnnotationType.VIDEO_YOUTUBE;
															newAnnotationUrl.uri = aURL.getParameter("path", "");
														}
														break;
													case audio:
														newAnnotationUrl.type = AnnotationType.AUDIO_FILE;
														newAnnotationUrl.uri = aURL.getParameter("path", "");
														break;
													case ivideo:
														if (aURL.getHost().trim().equals("file")) {
															newAnnotationUrl.type = AnnotationType.IVIDEO_FILE;
															newAnnotationUrl.uri = aURL.getParameter("path", "");
														} else {
															newAnnotationUrl.type = AnnotationType.IVIDEO_YOUTUBE;
															newAnnotationUrl.uri = aURL.getParameter("path", "");
														}
														break;

													default:
														break;
												}

												// buttonImage: "none" disattiva il bottone con immagine
												if (!aURL.getParameter("buttonImage", "").isEmpty()) {
													// An explicit buttonImage parameter wins: any value
													// except "none", compared case-insensitively,
													// enables the image button. For example,
													// buttonImage=NONE gives false and buttonImage=play
													// gives true. With no parameter and no marker, the
													// flag keeps its default, false.
													newAnnotationUrl.buttonImage = !aURL.getParameter("buttonImage", "").toLowerCase().equals("none");
												} else {
													// buttonImage=none incluso nell'uri
													if (newAnnotationUrl.uri.contains("&buttonImage=none")) {
														// The marker is also removed from uri; for example,
														// "a?x=1&buttonImage=none" becomes "a?x=1".
														newAnnotationUrl.buttonImage = false;
														// the marker is taken out of the link
														newAnnotationUrl.uri = newAnnotationUrl.uri.replace("&buttonImage=none", "");
													}
													// Checked after the & form, so a uri carrying both
													// markers loses both.
													if (newAnnotationUrl.uri.contains("?buttonImage=none")) {
														newAnnotationUrl.buttonImage = false;
														newAnnotationUrl.uri = newAnnotationUrl.uri.replace("?buttonImage=none", "");
													}
												}

												newAnnotation.url = newAnnotationUrl;
											} catch (Exception e) {
												// Marks the annotation so the check after the key
												// loop drops it.
												newAnnotation = null;
												Log.d(TAG, "### Error parsing url Annotation");
											}
										default:
											break;
									}
								} // Fine annotazione
								// Only annotations that survived url decoding are kept.
								if (newAnnotation != null) {
									Log.d(TAG, "### add NewAnnotation: " + newAnnotation.toString());
									newPage.annotations.add(newAnnotation);
								} else {
									Log.d(TAG, "### NewAnnotation NULL");
								}
							}
							break;
					}
				}

				Log.d(TAG, "### add NewPage: " + newPage.toString());
				// A page is appended only after all its keys are processed, so a page that throws
				// midway is never added.
				pageDescription.add(newPage);

			}

		} catch (Exception ex) {
			// The failure is only printed; the object stays usable, holding the pages added before
			// it.
			ex.printStackTrace();
		}
	}
}
