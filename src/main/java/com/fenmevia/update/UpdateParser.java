/*
 * Turns an update response of comma-separated key=value pairs into UpdateEntry objects, dropping
 * any piece without an '='.
 */
package com.fenmevia.update;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class UpdateParser {
    /**
     * The key is everything before the first '=' and the value is the rest, so link=a=b gives key
     * link and value a=b; an empty key such as =x is accepted.
     */
    private static final Pattern pattern = Pattern.compile("([^=]*)=(.*)");

    private static UpdateEntry parseLine(String line) {
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            return new UpdateEntry(key, value);
        } else {
            return null;
        }
    }

    public static ArrayList<UpdateEntry> parseAll(String body) {
        // Only the whole body is trimmed, so in code=0, link=x the second key is " link" with a
        // leading space.
        body = body.trim();

        StringTokenizer tokenizer = new StringTokenizer(body, ",");
        ArrayList<UpdateEntry> result = new ArrayList<UpdateEntry>();

        /* Parse each comma-separated key=value token */
        while (tokenizer.hasMoreTokens()) {
            UpdateEntry s;
            String line = tokenizer.nextToken();

            if ((s = parseLine(line)) != null) {
                result.add(s);
            }
        }

        return result;
    }
}
