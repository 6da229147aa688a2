package jaltetix.phone.utils;

/**
 * One entry of a content list: where it came from (source, the list's content id), what it shows
 * and where a tap leads.
 */
public final class ListItemData {
	public String source;
	public String catCode;
	public String title;
	public String subtitle;
	public String image;
	public String targetType;
	public double latitude;
	public double longitude;
	public String targetId;
	public String updateMode;
	public String targetUrl;
	public String targetPath;
	public String targetFeed;
	public String getCategory;
	public boolean openWithBrowser;

	public ListItemData() {
	}

	public ListItemData(String source, String catCode, String title, String subtitle,
			String targetType, double latitude, double longitude, String targetId,
			String updateMode, String targetUrl, String targetPath, String targetFeed,
			String getCategory) {
		this.source = source;
		this.catCode = catCode;
		this.title = title;
		this.subtitle = subtitle;
		this.targetType = targetType;
		this.latitude = latitude;
		this.longitude = longitude;
		this.targetId = targetId;
		this.updateMode = updateMode;
		this.targetUrl = targetUrl;
		this.targetPath = targetPath;
		this.targetFeed = targetFeed;
		this.getCategory = getCategory;
	}
}
