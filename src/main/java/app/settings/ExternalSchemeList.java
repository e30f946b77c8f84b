/*
 * Holds URL prefixes that NewsSettings.isExternalScheme tests against the start of a URL.
 */
package app.settings;

import java.util.Arrays;
import java.util.List;

public class ExternalSchemeList {

    public static final List<String> externalSchemes = Arrays.asList(
            "geo:0,0?q=",
            "tel:",
            "mailto:",
            "market:",
            "whatsapp:",
            "fb:",
            "twitter:"
    );

}
