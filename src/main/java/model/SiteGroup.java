/*
 * Both fields stay null until their setters run.
 */
package model;

import java.util.List;

/**
 * A category together with its news sites.
 */
public class SiteGroup {

    private Category category;
    private List<NewsSite> sites;

    public Category getCategory() {
        return category;
    }

    public List<NewsSite> getSites() {
        return sites;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    /**
     * The caller's list reference is kept, so later changes to that list show through getSites.
     */
    public void setSites(List<NewsSite> sites) {
        this.sites = sites;
    }
}
