/*
 * Tests the blueprint helper against a local PLM HTTP server that is started for each test from a
 * JSON file, with the xkplm.url property pointed at it. Share rows are saved through the save
 * helper and read back by pk to check the sort text and the latest-version flag after setGroupSort
 * and refreshVersionAfterDeleteAndUnAudit. Other tests cover isLatestVersion, attachment binding
 * and the per-user drawing cache. Each fetch sets a new RequestContext first, because the cache
 * key carries the current user id.
 */
package kd.scm.pur.common.blueprintshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pur.common.blueprintshare.po.BluePrintDTO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import plmstub.PlmServer;

public class PurBluePrintBizHelperTest {

    private HttpServer plm;

    @Before
    public void startPlm() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server address to
        // build the url.
        plm = PlmServer.start(0, "stubs/plm-data.json");
        System.setProperty("xkplm.url", "http://localhost:" + plm.getAddress().getPort() + "/");
    }

    @After
    public void stopPlm() {
        plm.stop(0);
    }

    /**
     * Material and org are stored as bare ids, so "materiel.id" reads back that id directly.
     */
    private static DynamicObject share(long materielId, long orgId, String version, String status, boolean latest) {
        DynamicObject share = BusinessDataServiceHelper.newDynamicObject("pur_blueprint_share");
        share.set("materiel", materielId);
        share.set("createorg", orgId);
        share.set("version", version);
        share.set("status", status);
        share.set("islatestversion", latest);
        return SaveServiceHelper.save(new DynamicObject[]{share})[0];
    }

    private static Map<String, List<BluePrintDTO>> fetch(long userId, String... numbers) throws Exception {
        // Org 1 and the given user; each test uses its own user id, so its cache entry starts
        // empty.
        RequestContext.set(new RequestContext("t1", "a1", 1L, userId));
        return PurBluePrintBizHelper.getBluePrintDTOS(new HashSet<>(Arrays.asList(numbers)));
    }

    @Test
    public void setGroupSortWritesSortKeysAndClearsTheOlderLatestFlag() {
        // Group 801/601 holds two audited rows that are both flagged latest, plus one draft with
        // the highest version.
        DynamicObject older = share(801L, 601L, "1", "C", true);
        DynamicObject draft = share(801L, 601L, "3", "A", false);
        DynamicObject saved = share(801L, 601L, "2", "C", true);
        // Set only on the object passed in, not stored. The expected sort keys read as these
        // millis, then 1 for the audited rows and 0 for the draft, then the row's place in version
        // order: 1 for "1", 2 for "2", 3 for "3".
        saved.set("modifytime", new Date(1700000000000L));

        PurBluePrintBizHelper.setGroupSort(new DynamicObject[]{saved});

        DynamicObject olderNow = SaveServiceHelper.findById(older.getPkValue());
        assertEquals("1700000000000_1_1", olderNow.getString("sort"));
        // The older audited row loses its flag, leaving "2", the highest audited version, as the
        // only tagged row.
        assertFalse(olderNow.getBoolean("islatestversion"));
        DynamicObject savedNow = SaveServiceHelper.findById(saved.getPkValue());
        assertEquals("1700000000000_1_2", savedNow.getString("sort"));
        assertTrue(savedNow.getBoolean("islatestversion"));
        assertEquals("1700000000000_0_3", SaveServiceHelper.findById(draft.getPkValue()).getString("sort"));
    }

    @Test
    public void setGroupSortTagsTheHighestAuditedVersionWhenTheGroupHasNone() {
        DynamicObject low = share(802L, 601L, "V2", "C", false);
        DynamicObject high = share(802L, 601L, "V10", "C", false);
        // V11 is a draft, so it is passed over; among the audited rows V10 beats V2 in numeric
        // order, not text order.
        share(802L, 601L, "V11", "A", false);

        // Only low is passed, yet its whole material and org group is re-tagged.
        PurBluePrintBizHelper.setGroupSort(new DynamicObject[]{low});

        assertFalse(SaveServiceHelper.findById(low.getPkValue()).getBoolean("islatestversion"));
        assertTrue(SaveServiceHelper.findById(high.getPkValue()).getBoolean("islatestversion"));
    }

    @Test
    public void refreshVersionAfterDeleteAndUnAuditReTagsTheAuditedRowsOnce() {
        DynamicObject low = share(803L, 601L, "V2", "C", false);
        DynamicObject high = share(803L, 601L, "V10", "C", false);
        share(803L, 601L, "V11", "A", true);
        // Never saved and has no version: it plays a row that was just deleted while still
        // carrying the latest flag.
        DynamicObject removed = BusinessDataServiceHelper.newDynamicObject("pur_blueprint_share");
        removed.set("materiel", 803L);
        removed.set("createorg", 601L);
        removed.set("islatestversion", true);
        // Another material and not flagged latest, so its group is not expected among the
        // refreshed rows.
        DynamicObject notLatest = share(804L, 601L, "V1", "C", false);

        // removed is passed twice, so its group must be handled only once.
        List<DynamicObject> refreshed = PurBluePrintBizHelper.refreshVersionAfterDeleteAndUnAudit(new DynamicObject[]{low, removed, removed, notLatest});

        // Two rows: the audited rows of group 803, reloaded and re-tagged; the draft V11 and the
        // 804 row are absent.
        assertEquals(2, refreshed.size());
        List<Object> latest = new ArrayList<>();
        for (DynamicObject row : refreshed) {
            latest.add(row.getPkValue() + "=" + row.getBoolean("islatestversion"));
        }
        // Listed in load order, with the flag moved to V10, the highest audited version.
        assertEquals(Arrays.asList(low.getPkValue() + "=false", high.getPkValue() + "=true"), latest);
    }

    @Test
    public void isLatestVersionComparesWithTheStoredLatest() {
        // No row of 805 is flagged yet, so any version counts as latest.
        assertTrue(PurBluePrintBizHelper.isLatestVersion("1", 601L, 805L));
        share(805L, 601L, "V5", "C", true);
        // An empty version ranks below V5.
        assertFalse(PurBluePrintBizHelper.isLatestVersion("", 601L, 805L));
        assertFalse(PurBluePrintBizHelper.isLatestVersion("V4", 601L, 805L));
        assertTrue(PurBluePrintBizHelper.isLatestVersion("V5", 601L, 805L));
        // A version equal to or above the stored latest counts; V10 is above V5 numerically.
        assertTrue(PurBluePrintBizHelper.isLatestVersion("V10", 601L, 805L));
    }

    @Test
    public void getAttachmentAndBindGoesOnAfterAFailedPair() throws Exception {
        // Org 601 and user 11; no share row is saved for 900001 before binding.
        RequestContext.set(new RequestContext("t1", "a1", 601L, 11L));
        // Names and ids pair by position after splitting on " , ": the pair ab/X1 fails and the
        // call returns false, yet good.pdf/X2 is still bound.
        assertFalse(PurBluePrintBizHelper.getAttachmentAndBind(900001L, "ab , good.pdf", "X1 , X2"));
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("pur_blueprint_share", 900001L, "attachmentpanelap");
        assertEquals(1, attachments.size());
        assertEquals("good.pdf", attachments.get(0).get("name"));
    }

    @Test
    public void getBluePrintDTOSFetchesThenAnswersFromTheUsersCache() throws Exception {
        // User 701 starts uncached, so both numbers come from the PLM server.
        Map<String, List<BluePrintDTO>> drawings = fetch(701L, "MAT-001", "MAT-002");
        assertEquals(new HashSet<>(Arrays.asList("MAT-001", "MAT-002")), drawings.keySet());
        // The second drawing of MAT-001 joins two files with " , " in both its names and its ids.
        BluePrintDTO second = drawings.get("MAT-001").get(1);
        assertEquals("V2", second.getVersion());
        assertEquals("axle-v2.pdf , axle-bom.xlsx", second.getDocumentName());
        assertEquals("D1002 , D1003", second.getDocumentIds());
        // The cache holds the drawings as one string that contains every file name, under a key
        // that ends with the user id.
        assertTrue(AppCache.get("scm").get("BLUEPRINT_MAP_CACHE_KEY_701", String.class).contains("axle-bom.xlsx"));

        // With the server stopped, the next fetch can only answer from the cache.
        plm.stop(0);
        Map<String, List<BluePrintDTO>> cached = fetch(701L, "MAT-002");
        assertEquals("gear.dwg", cached.get("MAT-002").get(0).getDocumentName());
        // The answer covers every cached number, not just the one asked for: MAT-001 comes back
        // with its two drawings.
        assertEquals(2, cached.get("MAT-001").size());
    }

    @Test
    public void getBluePrintDTOSJoinsCachedAndNewlyFetchedNumbers() throws Exception {
        // MAT-001 is cached for user 702, and the next result joins it with MAT-003, which is not
        // cached yet.
        fetch(702L, "MAT-001");
        assertEquals(new HashSet<>(Arrays.asList("MAT-001", "MAT-003")), fetch(702L, "MAT-001", "MAT-003").keySet());
        // A number the PLM data lacks gives an empty map, not an entry with an empty list.
        assertTrue(fetch(703L, "NO-SUCH").isEmpty());
    }
}
