/*
 * Turns HTML 3 entities such as &amp; back into characters by calling Commons Text.
 */
package pl.elrivan.cdaplayer.libs.utils;

import org.apache.commons.text.StringEscapeUtils;

public class StringUtils {

    public static String unescapeHtml3(String input) {
        return StringEscapeUtils.unescapeHtml3(input);
    }
}
