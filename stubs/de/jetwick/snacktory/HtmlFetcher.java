// Stand-in for snacktory (not served by Maven Central), own code on jsoup: fetches the page and
// takes its title, its article's paragraphs (those inside <article> when it has one) as the text
// list, and their joined text as the text.
package de.jetwick.snacktory;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HtmlFetcher {

    public JResult fetchAndExtract(String url, int timeoutMillis) throws IOException {
        Document page = Jsoup.connect(url).timeout(timeoutMillis).get();
        // Picks paragraphs by tag alone; snacktory's extractor scores elements to find the
        // article's body.
        Elements paragraphs = page.select("article p");
        if (paragraphs.isEmpty())
            paragraphs = page.select("p");
        List<String> textList = new ArrayList<>();
        for (Element paragraph : paragraphs) {
            String text = paragraph.text().trim();
            if (!text.isEmpty())
                textList.add(text);
        }
        return new JResult(page.title(), String.join("\n\n", textList), textList);
    }
}
