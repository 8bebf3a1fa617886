/*
 * Splits both texts into runs with one regex and walks them in pairs, returning at the first pair
 * of runs that differ; if every pair is equal, the text with runs left over is higher.
 */
package kd.scm.pur.common.blueprintshare.support;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Orders version texts: runs of digits compare as numbers and the rest as text, so "1.9" is
 * below "1.10" and "V2" below "V10". A null or empty version ranks below any other.
 */
public class VersionComparator implements Comparator<String> {

    private static final Pattern PART = Pattern.compile("\\d+|\\D+");

    @Override
    public int compare(String version1, String version2) {
        boolean empty1 = version1 == null || version1.isEmpty();
        boolean empty2 = version2 == null || version2.isEmpty();
        if (empty1 || empty2) {
            // Both empty gives 0; if only one is empty, that one is lower.
            return Boolean.compare(!empty1, !empty2);
        }
        Matcher matcher1 = PART.matcher(version1);
        Matcher matcher2 = PART.matcher(version2);
        while (matcher1.find()) {
            if (!matcher2.find()) {
                // version2 has run out of runs first, so version1 is higher: "1.0.1" is above
                // "1.0".
                return 1;
            }
            String part1 = matcher1.group();
            String part2 = matcher2.group();
            int result;
            if (Character.isDigit(part1.charAt(0)) && Character.isDigit(part2.charAt(0))) {
                // Leading zeros are dropped but one digit is kept ("000" becomes "0"), so "V01"
                // equals "V1".
                part1 = part1.replaceFirst("^0+(?=.)", "");
                part2 = part2.replaceFirst("^0+(?=.)", "");
                // A longer digit run is a larger number, so "10" beats "9" on length; at equal
                // length, text order equals numeric order, and no parse means no overflow on long
                // runs.
                result = part1.length() != part2.length() ? Integer.compare(part1.length(), part2.length()) : part1.compareTo(part2);
            } else {
                // A digit run against a non-digit run also lands here and compares by character
                // code, e.g. "1" is below "V".
                result = part1.compareTo(part2);
            }
            if (result != 0) {
                return result;
            }
        }
        // version1 has run out; if version2 still has a run it is higher, otherwise the two are
        // equal.
        return matcher2.find() ? -1 : 0;
    }
}
