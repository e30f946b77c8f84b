/*
 * Serializable news-site record whose identity is its name, URL and country code. Bookmark,
 * offline and favorite flags and a record action are stored alongside as mutable state. Equality
 * and hashing use only the three identity fields, so changing a flag does not change set or map
 * membership.
 */
package model;

import java.io.Serializable;

public class NewsSite implements Serializable {

    public NewsSite() {
    }

    /**
     * Favorite stays false with this constructor.
     */
    public NewsSite(String url, String countryCode, String name) {
        this.url = url;
        this.countryCode = countryCode;
        this.name = name;
    }

    public NewsSite(String url, String countryCode, String name, boolean isFavorite) {
        this.url = url;
        this.countryCode = countryCode;
        this.name = name;
        this.favorite = isFavorite;
    }

    private String countryCode;
    private String name;
    /**
     * A new site starts as INSERTED, and NewsSiteDao switches it to DELETED for a soft delete or
     * UPDATED for an edit.
     */
    private RecordAction recordAction = RecordAction.INSERTED;
    private String url;
    private boolean bookmark;
    private boolean offline;
    private boolean favorite;

    public String getCountryCode() {
        return countryCode;
    }

    public String getName() {
        return name;
    }

    public RecordAction getRecordAction() {
        return recordAction;
    }

    public String getUrl() {
        return url;
    }

    public boolean isBookmark() {
        return bookmark;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isOffline() {
        return offline;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // This compares exact classes rather than using instanceof, so a subclass instance never
        // equals a NewsSite.
        if (o == null || NewsSite.class != o.getClass()) return false;

        NewsSite newsSite = (NewsSite) o;

        if (name != null ? !name.equals(newsSite.name) : newsSite.name != null)
            return false;
        if (url != null ? !url.equals(newsSite.url) : newsSite.url != null)
            return false;
        // A null field matches only null, so two sites with the same name and URL and both country
        // codes null are equal.
        return !(countryCode != null ? !countryCode.equals(newsSite.countryCode) : newsSite.countryCode != null);

    }

    @Override
    public int hashCode() {
        // This hashes the same three fields as equals, so equal sites share a hash, and a null
        // field contributes 0.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (countryCode != null ? countryCode.hashCode() : 0);
        return result;
    }

    public void setBookmark(boolean bookmark) {
        this.bookmark = bookmark;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void setRecordAction(RecordAction recordAction) {
        this.recordAction = recordAction;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
