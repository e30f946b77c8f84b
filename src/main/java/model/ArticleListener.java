/*
 * Receives a selected link URL and, separately, a parsed article result.
 */
package model;

import de.jetwick.snacktory.JResult;

public interface ArticleListener {

    void onLinkSelected(String url);

    void onArticleParsed(JResult result);
}
