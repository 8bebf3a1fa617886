/*
 * Runs SaveBluePrintTask the way the example does, then checks the stored share rows, their
 * attachments and the map that getCustomData returns: one success entry, or one entry per failure.
 * Each test uses its own org id, so savedRows, which loads by org, sees only that test's rows.
 * Rows are built with the example's row method, so tests and example give the task the same map
 * shape.
 */
package kd.scm.pur.common.blueprintshare.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pur.common.blueprintshare.PurBluePrintBizHelper;

import org.junit.Test;

import example.SaveBluePrintTaskExample;

public class SaveBluePrintTaskTest {

    /**
     * Only a name is set, which is what the failure messages and the materiel.name check read.
     */
    private static Object saveMateriel(String name) {
        DynamicObject materiel = BusinessDataServiceHelper.newDynamicObject("bd_material");
        materiel.set("name", name);
        return SaveServiceHelper.save(new DynamicObject[]{materiel})[0].getPkValue();
    }

    /**
     * Reloads the material by id so that row gets both its pk and its name.
     */
    private static Map<String, Object> row(Object materielId, Object sourceId, String version, String documentName, String documentIds) {
        return SaveBluePrintTaskExample.row(SaveServiceHelper.findById(materielId), sourceId, version, documentName, documentIds);
    }

    private static Map<String, Object> run(long orgId, String getType, String group, Map<String, Object>... rows) {
        return run(new SaveBluePrintTask(), orgId, getType, group, rows);
    }

    /**
     * A new context is set for every run with the given org and user 11; the saved rows carry that
     * org as createorg, which savedRows filters on.
     */
    private static Map<String, Object> run(SaveBluePrintTask task, long orgId, String getType, String group, Map<String, Object>... rows) {
        RequestContext.set(new RequestContext("t1", "a1", orgId, 11L));
        Map<String, Object> params = new HashMap<>();
        // Copied into a new ArrayList rather than the fixed-size view that Arrays.asList returns.
        params.put("pur_get_blueprint", new ArrayList<>(Arrays.asList(rows)));
        params.put("getType", getType);
        params.put("sender", "sender_view");
        params.put("group", group);
        task.execute(RequestContext.get(), params);
        return task.getCustomData();
    }

    /**
     * A bare share row holding only material, org and version: no status, flag or attachments.
     */
    private static Object saveShare(Object materielId, long orgId, String version) {
        DynamicObject share = BusinessDataServiceHelper.newDynamicObject("pur_blueprint_share");
        share.set("materiel", materielId);
        share.set("createorg", orgId);
        share.set("version", version);
        return SaveServiceHelper.save(new DynamicObject[]{share})[0].getPkValue();
    }

    private static DynamicObject[] savedRows(long orgId) {
        return BusinessDataServiceHelper.load("pur_blueprint_share", "id", new QFilter[]{new QFilter("createorg.id", "=", orgId)});
    }

    /**
     * Names of the attachments bound to a share row on panel attachmentpanelap, in the order
     * returned.
     */
    private static List<Object> attachmentNames(Object pk) {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> attachment : AttachmentServiceHelper.getAttachments("pur_blueprint_share", pk, "attachmentpanelap")) {
            names.add(attachment.get("name"));
        }
        return names;
    }

    @Test
    public void getSavesDrawingsAndBindsTheirFiles() {
        Object shaft = saveMateriel("传动轴");
        Map<String, Object> result = run(501L, "get", "7",
                row(shaft, null, "V1", "a.pdf , b.pdf", "D1 , D2"),
                row(saveMateriel("齿轮"), null, "1.10", "gear.dwg", "D3"));

        // Success is a single entry keyed by the success message, with an empty value.
        assertEquals(Collections.singletonMap("执行操作成功", ""), result);
        DynamicObject[] rows = savedRows(501L);
        assertEquals(2, rows.length);
        DynamicObject first = rows[0];
        assertEquals(shaft, first.get("materiel.id"));
        assertEquals("传动轴", first.getString("materiel.name"));
        // A new drawing is saved as status A with source type B.
        assertEquals("A", first.getString("status"));
        assertEquals("B", first.getString("sourcetype"));
        assertTrue(first.getBoolean("islatestversion"));
        // Group was passed as the text "7" and reads back as the number 7.
        assertEquals(7L, first.getLong("group"));
        // The " , "-joined names became separate attachments, kept in order.
        assertEquals(Arrays.asList("a.pdf", "b.pdf"), attachmentNames(first.getPkValue()));
        assertEquals(Collections.singletonList("gear.dwg"), attachmentNames(rows[1].getPkValue()));
    }

    @Test
    public void updateResetsTheRowAndReplacesItsAttachments() throws Exception {
        Object materielId = saveMateriel("齿轮");
        Object pk = saveShare(materielId, 502L, "V1");
        DynamicObject share = SaveServiceHelper.findById(pk);
        // Makes the row look audited: status C, not latest, with an auditor and an audit date.
        share.set("status", "C");
        share.set("islatestversion", false);
        share.set("auditor", 9L);
        share.set("auditdate", new Date());
        SaveServiceHelper.update(new DynamicObject[]{share});
        RequestContext.set(new RequestContext("t1", "a1", 502L, 11L));
        // old.pdf is bound first, so the update must replace it rather than add to it.
        assertTrue(PurBluePrintBizHelper.getAttachmentAndBind(pk, "old.pdf", "D0"));

        // sourceid is pk, so the task changes this row instead of saving a new one.
        Map<String, Object> result = run(502L, "update", "7", row(materielId, pk, "V2", "new.pdf", "D9"));

        assertEquals(Collections.singletonMap("执行操作成功", ""), result);
        DynamicObject updated = SaveServiceHelper.findById(pk);
        assertEquals("V2", updated.getString("version"));
        assertEquals("A", updated.getString("status"));
        assertTrue(updated.getBoolean("islatestversion"));
        // The update cleared the audit fields and put the status back to A.
        assertNull(updated.get("auditor"));
        assertNull(updated.get("auditdate"));
        assertEquals(Collections.singletonList("new.pdf"), attachmentNames(pk));
    }

    @Test
    public void failuresAreReportedAndBlankDocumentIdsSkipped() {
        Object materielId = saveMateriel("底座");
        // A group that is not a number makes the save fail: the result names the material, and
        // nothing is stored for org 503.
        Map<String, Object> result = run(503L, "get", "not-a-number", row(materielId, null, "V1", "base.pdf", "D5"));
        assertEquals(Collections.singletonMap("保存物料：底座", "失败"), result);
        assertEquals(0, savedRows(503L).length);

        // A row with blank document ids is skipped without failing the run: only V2 is stored and
        // success is still reported.
        result = run(504L, "get", "7",
                row(materielId, null, "V1", "base.pdf", " "),
                row(materielId, null, "V2", "base2.pdf", "D6"));
        assertEquals(Collections.singletonMap("执行操作成功", ""), result);
        DynamicObject[] rows = savedRows(504L);
        assertEquals(1, rows.length);
        assertEquals("V2", rows[0].getString("version"));
        assertFalse(attachmentNames(rows[0].getPkValue()).isEmpty());

        Map<String, Object> failures = new HashMap<>();
        failures.put("附件绑定，物料：底座", "失败");
        failures.put("附件绑定，物料：齿轮", "失败");
        // Both bindings fail here; the map holds one entry per material name and no success entry.
        assertEquals(failures, run(508L, "get", "7", row(materielId, null, "V1", "a", "D7"), row(saveMateriel("齿轮"), null, "V1", "b", "D8")));
    }

    @Test
    public void updateSkipsIncompleteItemsAndKeepsTheAttachmentsOfFailedOnes() throws Exception {
        Object materielId = saveMateriel("轴承");
        Object pk = saveShare(materielId, 505L, "V1");
        Object failedPk = saveShare(materielId, 505L, "V1");
        RequestContext.set(new RequestContext("t1", "a1", 505L, 11L));
        assertTrue(PurBluePrintBizHelper.getAttachmentAndBind(failedPk, "old.pdf", "D0"));
        Map<String, Object> noMateriel = row(materielId, pk, "V2", "x.pdf", "D1");
        noMateriel.remove("materiel");
        // noMateriel lacks the materiel key; noName has a material map with an id but no name.
        Map<String, Object> noName = row(materielId, failedPk, "V2", "y.pdf", "D2");
        noName.put("materiel", Collections.singletonMap("id", materielId));

        // Four items: no material, blank ids, no name, and a valid V3 update of pk.
        Map<String, Object> result = run(505L, "update", "7", noMateriel, row(materielId, pk, "V2", "x.pdf", " "), noName,
                row(materielId, pk, "V3", "new.pdf", "D3"));

        // The result holds a single failure entry whose material name is empty; the blank-ids item
        // reports nothing.
        assertEquals(Collections.singletonMap("更新物料：", "失败"), result);
        assertEquals("V3", SaveServiceHelper.findById(pk).getString("version"));
        // The valid item came after the skipped ones, so a skipped or failed item does not stop
        // the loop.
        assertEquals(Collections.singletonList("new.pdf"), attachmentNames(pk));
        // failedPk's update did not go through, so old.pdf stays bound to it.
        assertEquals(Collections.singletonList("old.pdf"), attachmentNames(failedPk));
    }

    @Test
    public void cancellingStopsTheSaveAndTheUpdate() {
        Object materielId = saveMateriel("法兰");
        Object pk = saveShare(materielId, 506L, "V1");
        for (String getType : new String[]{"get", "update"}) {
            // Each pass gets a fresh task whose isStop answers false the first time and true after
            // that.
            SaveBluePrintTask task = new SaveBluePrintTask() {
                private int asked;

                @Override
                public boolean isStop() {
                    return ++asked > 1;
                }
            };
            // get sends no sourceid, while update targets the existing pk from org 506 even though
            // the run uses org 507.
            Object sourceId = "get".equals(getType) ? null : pk;
            run(task, 507L, getType, "7", row(materielId, sourceId, "V2", "a.pdf", "D1"), row(materielId, sourceId, "V3", "b.pdf", "D2"),
                    row(materielId, sourceId, "V4", "c.pdf", "D3"));
        }
        // Nothing is stored for org 507: the cancelled get run saved none of its three items.
        assertEquals(0, savedRows(507L).length);
        // The cancelled update left pk unchanged at V1.
        assertEquals("V1", SaveServiceHelper.findById(pk).getString("version"));
    }
}
