/*
 * Checks in one test the comparator's numeric digit runs, extra trailing runs, plain text order,
 * leading zeros and the shared lowest rank of null and empty; only signs are asserted, except
 * where 0 is expected.
 */
package kd.scm.pur.common.blueprintshare.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionComparatorTest {

    private final VersionComparator comparator = new VersionComparator();

    @Test
    public void digitRunsCompareAsNumbersAndEmptyRanksLowest() {
        assertTrue(comparator.compare("1.9", "1.10") < 0);
        assertTrue(comparator.compare("V10", "V2") > 0);
        assertTrue(comparator.compare("1.0", "1.0.1") < 0);
        assertTrue(comparator.compare("A", "B") < 0);
        // The leading zero is dropped, so these are equal.
        assertEquals(0, comparator.compare("V01", "V1"));
        assertTrue(comparator.compare(null, "0") < 0);
        assertTrue(comparator.compare("0", "") > 0);
        // Null and empty share the lowest rank.
        assertEquals(0, comparator.compare(null, ""));
    }
}
