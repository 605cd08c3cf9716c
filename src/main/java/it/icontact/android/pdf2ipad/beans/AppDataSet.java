/*
 * Holds an app's catalogue, made of categories of Content items and of market and online
 * subscriptions, plus app-level metadata set through plain setters. The inner classes are
 * non-static, so their instances must be created from an AppDataSet instance, as in data.new
 * Content(). The lookups getContent and containItem scan categories, then contents, in insertion
 * order and stop at the first iapId match. isDownloadingContent scans the same way for any item in
 * progress. The list getters return the live lists, so adding to them changes this object.
 */
package it.icontact.android.pdf2ipad.beans;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppDataSet {

	/**
	 * Never null after construction; order follows addCategory calls, which lookups depend on for
	 * first-match results.
	 */
	private ArrayList<Category> categories;

	private String name;
	private String type;
	private String publishingStatus;
	private String googleAnalyticsId;
	private String uniqueKey;
	private Date creationDate;

	private String imageBannerUrl;
	private String offlineSubscriptionDescription;
	private boolean offlineSubscriptionEnabled;

	/**
	 * Both subscription lists are created empty by the constructor and only grow through the add
	 * methods.
	 */
	private ArrayList<MarketSubscription> marketSubscriptions;
	private ArrayList<OnlineSubscription> onlineSubscriptions;

	private String icon;
	/**
	 * Boxed, so it stays null until setTotalContents is called.
	 */
	private Integer totalContents;

	/**
	 * Creating the lists here means every add method and scan can skip null checks.
	 */
	public AppDataSet() {
		categories = new ArrayList<Category>();
		marketSubscriptions = new ArrayList<MarketSubscription>();
		onlineSubscriptions = new ArrayList<OnlineSubscription>();
	}

	public List<Category> getCategories() {
		return categories;
	}

	/**
	 * No duplicate check; a category added twice is scanned twice.
	 */
	public void addCategory(AppDataSet.Category cat) {
		this.categories.add(cat);
	}

	public List<MarketSubscription> getMarketSubscriptions() {
		return marketSubscriptions;
	}

	public void addMarketSubscription(MarketSubscription msub) {
		this.marketSubscriptions.add(msub);
	}

	public void addOnlineSubscription(OnlineSubscription ol) {
		this.onlineSubscriptions.add(ol);
	}

	public List<OnlineSubscription> getOnlineSubscription() {
		return onlineSubscriptions;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getGoogleAnalyticsId() {
		return googleAnalyticsId;
	}

	public void setGoogleAnalyticsId(String googleAnalyticsId) {
		this.googleAnalyticsId = googleAnalyticsId;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPublishingStatus() {
		return publishingStatus;
	}

	public void setPublishingStatus(String publishingStatus) {
		this.publishingStatus = publishingStatus;
	}

	public Integer getTotalContents() {
		return totalContents;
	}

	public void setTotalContents(Integer totalContents) {
		this.totalContents = totalContents;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

	public void setUniqueKey(String uniqueKey) {
		this.uniqueKey = uniqueKey;
	}

	/**
	 * <b>Category</b><br>
	 * classe che raccoglie i riferimenti alla categoria
	 * 
	 */
	public class Category {
		private String image;
		private String title;

		/**
		 * Contents in addContent order; the iapId lookups scan this list.
		 */
		private ArrayList<Content> contents;

		public Category() {
			contents = new ArrayList<AppDataSet.Content>();
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public ArrayList<Content> getContents() {
			return contents;
		}

		public void addContent(Content cont) {
			this.contents.add(cont);
		}

		public String getImage() {
			return image;
		}

		public void setImage(String image) {
			this.image = image;
		}

	}

	/**
	 * <b>MarketSubscription</b><br>
	 * classe contenitore per le IAP
	 * 
	 */
	public class MarketSubscription {
		private String description;
		/**
		 * containSubscription compares this with equals, so a null sid there throws
		 * NullPointerException.
		 */
		private String sid;
		private String price;

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getSid() {
			return sid;
		}

		public void setSid(String sid) {
			this.sid = sid;
		}

		public String getPrice() {
			return price;
		}

		public void setPrice(String price) {
			this.price = price;
		}
	}

	/**
	 * Start and end dates are stored as given, with no ordering check, and stay null until set.
	 */
	public class OnlineSubscription {
		private Date startDate;
		private Date endDate;

		public Date getStartDate() {
			return startDate;
		}

		public void setStartDate(Date startDate) {
			this.startDate = startDate;
		}

		public Date getEndDate() {
			return endDate;
		}

		public void setEndDate(Date endDate) {
			this.endDate = endDate;
		}
	}

	/**
	 * <b>Content</b><br>
	 * classe che fornisce i dettagli del Content
	 * 
	 */
	public class Content {
		private String cover;
		private String description;
		private String iapId;
		private Integer position;
		private Integer multipart;
		private boolean passwordProtection;
		private boolean previewAvailable;
		private String price;
		/**
		 * Boxed, but the constructor sets all three to false, so they are null only if a setter is
		 * passed null.
		 */
		private Boolean downloading;
		private Boolean owned;
		private Boolean hasValidSubscription;
		/**
		 * Defaults to the epoch through Date(0), so comparisons never meet a null date.
		 */
		private Date newsstandDate;
		private String purchaseToken;
		/**
		 * 0 means no download id; setDownloading(false) resets it to 0.
		 */
		private long downloadId;

		// default constructor
		public Content() {
			downloading = false;
			owned = false;
			hasValidSubscription = false;
			newsstandDate = new Date(0);
		}

		public String getCover() {
			return cover;
		}

		public void setCover(String cover) {
			this.cover = cover;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getIapId() {
			return iapId;
		}

		public void setIapId(String iapId) {
			this.iapId = iapId;
		}

		public Integer getMultipart() {
			return multipart;
		}

		public void setMultipart(Integer multipart) {
			this.multipart = multipart;
		}

		public boolean isPasswordProtection() {
			return passwordProtection;
		}

		public void setPasswordProtection(boolean passwordProtection) {
			this.passwordProtection = passwordProtection;
		}

		public Integer getPosition() {
			return position;
		}

		public void setPosition(Integer position) {
			this.position = position;
		}

		public boolean isPreviewAvailable() {
			return previewAvailable;
		}

		public void setPreviewAvailable(boolean previewAvailable) {
			this.previewAvailable = previewAvailable;
		}

		public String getPrice() {
			return price;
		}

		public void setPrice(String price) {
			this.price = price;
		}

		public Boolean isDownloading() {
			return downloading;
		}

		/**
		 * Quando il download termina azzera anche l'id del download
		 */
		public void setDownloading(Boolean downloading) {
			// Finishing a download clears its id. For example, after setDownloadId(42),
			// setDownloading(false) makes getDownloadId return 0, while setDownloading(true) keeps
			// 42. A null argument fails on unboxing with NullPointerException.
			if (!downloading) {
				this.downloadId = 0;
			}
			this.downloading = downloading;

		}

		/**
		 * Reads the owned field, which setPurchased writes.
		 */
		public boolean isPurchased() {
			return owned;
		}

		public void setPurchased(boolean isPurchased) {
			this.owned = isPurchased;
		}

		public void setValidSubscription(boolean hasValidSubscription) {
			this.hasValidSubscription = hasValidSubscription;
		}

		/**
		 * Unboxes the Boolean field, which the constructor set to false.
		 */
		public boolean hasValidSubscription() {
			return hasValidSubscription;
		}

		public void setNewsstandDate(Date newDate) {
			this.newsstandDate = newDate;
		}

		public Date getNewsstandDate() {
			return newsstandDate;
		}

		public void setPurchaseToken(String purchaseToken) {
			this.purchaseToken = purchaseToken;
		}
		
		public String getPurchaseToken(){
			return purchaseToken;
		}

		/**
		 * Not set by the constructor, so isFreeDownloadable returns null until the setter runs;
		 * callers that unbox it need a null check.
		 */
		private Boolean freeDownloadable;
		
		public void setFreeDownloadable(Boolean freeDownloadable){
			this.freeDownloadable = freeDownloadable;
		}
		
		public Boolean isFreeDownloadable(){
			return this.freeDownloadable;
		}

		public long getDownloadId() {
			return downloadId;
		}

		public void setDownloadId(long downloadId) {
			this.downloadId = downloadId;
		}

	}

	/**
	 * Returns the first content whose iapId equals the argument, or null if none matches. A stored
	 * content with a null iapId throws NullPointerException when reached.
	 */
	public Content getContent(String iapId) {
		for (AppDataSet.Category cat : this.categories) {
			for (Content cont : cat.getContents()) {
				if (cont.getIapId().equals(iapId)) {
					return cont;
				}
			}
		}
		return null;
	}

	public void setContent(AppDataSet.Content newContent) {
		for (AppDataSet.Category cat : this.categories) {
			for (Content cont : cat.getContents()) {
				if (cont.getIapId().equals(newContent.getIapId())) {

				}
			}
		}
	}

	/**
	 * Uses the same scan and match as getContent, returning true instead of the item.
	 */
	public Boolean containItem(String iapId) {
		for (AppDataSet.Category cat : this.categories) {
			for (Content cont : cat.getContents()) {
				if (cont.getIapId().equals(iapId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true on the first subscription whose sid equals sId, false for an empty list.
	 */
	public Boolean containSubscription(String sId) {
		for (MarketSubscription subs : this.marketSubscriptions) {
			if (subs.getSid().equals(sId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true as soon as any content reports downloading, and false when there are no
	 * categories or contents.
	 */
	public boolean isDownloadingContent() {
		for (Category cat : this.getCategories()) {
			for (Content cont : cat.getContents()) {
				if (cont.isDownloading()) {
					return true;
				}
			}
		}
		return false;
	}

	public String getOfflineSubscriptionDescription() {
		return offlineSubscriptionDescription;
	}

	public void setOfflineSubscriptionDescription(String offlineSubscriptionDescription) {
		this.offlineSubscriptionDescription = offlineSubscriptionDescription;
	}

	/**
	 * A primitive field, so it is false until set.
	 */
	public boolean isOfflineSubscriptionEnabled() {
		return offlineSubscriptionEnabled;
	}

	public void setOfflineSubscriptionEnabled(boolean offlineSubscriptionEnabled) {
		this.offlineSubscriptionEnabled = offlineSubscriptionEnabled;
	}

	public String getImageBannerUrl() {
		return imageBannerUrl;
	}

	public void setImageBannerUrl(String imageBannerUrl) {
		this.imageBannerUrl = imageBannerUrl;
	}

}
