// Stand-in for snacktory (not served by Maven Central): what was extracted from an article page.
package de.jetwick.snacktory;

import java.util.List;

/**
 * Holds only title, text and text list; snacktory's JResult also carries the url, image and
 * description.
 */
public class JResult {

    private final String title;
    private final String text;
    private final List<String> textList;

    JResult(String title, String text, List<String> textList) {
        this.title = title;
        this.text = text;
        this.textList = textList;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public List<String> getTextList() {
        return textList;
    }
}
