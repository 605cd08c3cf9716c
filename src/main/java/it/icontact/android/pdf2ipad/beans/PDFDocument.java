/*
 * Reads document display settings from a key/value map into typed fields. Each key is matched by
 * exact name to PlistPar, and the value is cast or parsed according to that key. Yes/no flags
 * arrive as strings and are true only for "yes", in any case. An unknown key, a value of the wrong
 * type or an unparsable number is logged and skipped for that key alone, and settings never
 * supplied stay null.
 */
package it.icontact.android.pdf2ipad.beans;

import it.icontact.android.pdf2ipad.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class PDFDocument {

	private ArrayList pdfDocument;

	private String imagePrefix;
	private Integer imageHeight;
	private Integer imageWidth;
	private Integer imageCount;
	private Boolean multiImageForPage;
	private Boolean topMenu;
	private Boolean haveSearch;
	private Boolean landscapeDoppiaPagina;
	private Boolean landscapeOriented;
	private Boolean portraitOriented;

	private Float buttonProportion;

	private static final String TAG="PDFDocument";
	
	// Elementi del plist
	private enum PlistPar {
		/**
		 * countImageForPage, haveSummary and summaryContents are recognised, so they are not
		 * logged, but the default case stores nothing for them.
		 */
		imagePrefix,imageHeight,imageWidth,multiImageForPage,imageCount,topMenu,haveSearch,landscapeDoppiaPagina,
		landscapeOriented,portraitOriented,
		countImageForPage,buttonProportion,
		haveSummary,summaryContents, 
	}
	
	public PDFDocument(HashMap<String,Object> plist) {
		pdfDocument=new ArrayList();
		//leggo keys
		for (String key:plist.keySet()){
			
			// Recupero il valore della chiave
			Object value=plist.get(key);
			
			try {
				PlistPar element=PlistPar.valueOf(key);
				switch (element) {
				case imagePrefix:
					this.imagePrefix =(String) value;
					break;
				case imageHeight:
					this.imageHeight =(Integer) value;
					break;
				case imageWidth:
					this.imageWidth =(Integer) value;
					break;
				case imageCount:
					this.imageCount =(Integer) value;
					break;
				case multiImageForPage:
					// "yes" or "YES" gives true, and any other string gives false; a non-String
					// value throws ClassCastException, which is logged.
					this.multiImageForPage =((String)value).equalsIgnoreCase("yes");
					break;
				case topMenu:
					this.topMenu=((String)value).equalsIgnoreCase("yes");
					break;
				case haveSearch:
					this.haveSearch=((String)value).equalsIgnoreCase("yes");
					break;
				case landscapeDoppiaPagina:
					this.landscapeDoppiaPagina=((String)value).equalsIgnoreCase("yes");
					break;
				case landscapeOriented:
					this.landscapeOriented=((String)value).equalsIgnoreCase("yes");
					break;
				case portraitOriented:
					this.portraitOriented=((String)value).equalsIgnoreCase("yes");
					break;
				case buttonProportion:
					// For example, "0.25" gives 0.25f; a malformed string throws
					// NumberFormatException, which is logged, and the field stays null.
					this.buttonProportion = Float.parseFloat(((String) value));
					break;

				default:
					break;
				}
			} catch (Exception e) {
				Log.e(TAG,"Key "+key+" CHIAVE NON GESTITA",e);
			}
		}
	}
	
	public String getImagePrefix() {
		return imagePrefix;
	}

	public Integer getImageHeight() {
		return imageHeight;
	}

	public Integer getImageWidth() {
		return imageWidth;
	}

	public Boolean getMultiImageForPage() {
		return multiImageForPage;
	}

	public Integer getImageCount() {
		return imageCount;
	}

	public Boolean getTopMenu() {
		return topMenu;
	}

	public Boolean getHaveSearch() {
		return haveSearch;
	}

	public Boolean getLandscapeDoppiaPagina() {
		return landscapeDoppiaPagina;
	}

	public Boolean getLandscapeOriented() {
		return landscapeOriented;
	}

	public Boolean getPortraitOriented() {
		return portraitOriented;
	}

	/**
	 * Unlike the other getters, this never returns null: an unset value reads as 0.0f.
	 */
	public float getButtonProportion() {
		return buttonProportion != null ? buttonProportion : 0.0f;
	}

}
