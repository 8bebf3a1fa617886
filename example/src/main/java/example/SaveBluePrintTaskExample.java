/*
 * Stores two materials, asks PurBluePrintBizHelper for their drawings and turns each drawing into
 * one row map, then hands that list to SaveBluePrintTask as a "get" run. It then takes the first
 * stored share row and sends one "update" row for it. RequestContext must be set before anything
 * else, because run loads and prints rows filtered by its org id. Both passes go through run,
 * which returns every share row of that org, so the update pass prints the rows of the get pass as
 * well.
 */
package example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pur.common.blueprintshare.PurBluePrintBizHelper;
import kd.scm.pur.common.blueprintshare.po.BluePrintDTO;
import kd.scm.pur.common.blueprintshare.task.SaveBluePrintTask;

/**
 * Plays the host's part: runs SaveBluePrintTask as the scheduler would, with the params that the
 * get-blueprint view builds from the drawings of the PLM system (-Dxkplm.url), through the
 * platform stand-in in stubs/.
 */
public class SaveBluePrintTaskExample {

    public static void main(String[] args) throws Exception {
        // Org 1001 and user 2001; every share row that run loads and prints is filtered by this
        // org.
        RequestContext.set(new RequestContext("tenant01", "account01", 1001L, 2001L));
        Map<String, DynamicObject> materiels = new HashMap<>();
        for (String[] numberAndName : new String[][]{{"MAT-001", "传动轴"}, {"MAT-002", "齿轮"}}) {
            DynamicObject materiel = BusinessDataServiceHelper.newDynamicObject("bd_material");
            materiel.set("number", numberAndName[0]);
            materiel.set("name", numberAndName[1]);
            // Keyed by material number, the same key as the helper's drawing map, so each drawing
            // list finds its saved material; the saved object is kept because row needs its
            // primary key.
            materiels.put(numberAndName[0], SaveServiceHelper.save(new DynamicObject[]{materiel})[0]);
        }

        // The result holds one list of drawings per material number, and each drawing becomes one
        // row below, so a material with two versions gives two rows.
        Map<String, List<BluePrintDTO>> bluePrints = PurBluePrintBizHelper.getBluePrintDTOS(new LinkedHashSet<>(Arrays.asList("MAT-001", "MAT-002")));
        List<Map<String, Object>> getBluePrints = new ArrayList<>();
        for (Map.Entry<String, List<BluePrintDTO>> entry : bluePrints.entrySet()) {
            DynamicObject materiel = materiels.get(entry.getKey());
            for (BluePrintDTO bluePrint : entry.getValue()) {
                // sourceid stays null on a get row, since no share row exists for it yet.
                getBluePrints.add(row(materiel, null, bluePrint.getVersion(), bluePrint.getDocumentName(), bluePrint.getDocumentIds()));
            }
        }
        // saved holds every share row of org 1001 after the get run, in the order the load returns
        // them.
        DynamicObject[] saved = run("get", getBluePrints);

        DynamicObject first = saved[0];
        // findById is given what the share row stores under materiel and returns the material
        // object, whose pk and name row reads.
        DynamicObject materiel = SaveServiceHelper.findById(first.get("materiel"));
        // The update row names the share row by its pk as sourceid, with version V3 and one new
        // file; the task test expects such a run to reset the row's status and replace its
        // attachments.
        run("update", Collections.singletonList(row(materiel, first.getPkValue(), "V3", "update-v3.pdf", "D9001")));
    }

    /**
     * One pur_get_blueprint row as the get-blueprint view hands it on.
     */
    public static Map<String, Object> row(DynamicObject materiel, Object sourceId, String version, String documentName, String documentIds) {
        // The material goes on as a map of its id and a name map keyed by locale, with zh_CN only.
        Map<String, Object> materielMap = new HashMap<>();
        materielMap.put("id", materiel.getPkValue());
        materielMap.put("name", Collections.singletonMap("zh_CN", materiel.getString("name")));
        Map<String, Object> row = new HashMap<>();
        row.put("materiel", materielMap);
        // Null marks a new drawing; on update it holds the pk of the share row to change.
        row.put("sourceid", sourceId);
        row.put("version", version);
        row.put("documentname", documentName);
        row.put("documentids", documentIds);
        return row;
    }

    /**
     * Builds the params the task reads (rows under pur_get_blueprint, getType, sender, group),
     * runs the task, prints its custom data, then loads and prints every share row of the context
     * org with its attachments.
     */
    private static DynamicObject[] run(String getType, List<Map<String, Object>> getBluePrints) {
        Map<String, Object> params = new HashMap<>();
        params.put("pur_get_blueprint", getBluePrints);
        params.put("getType", getType);
        params.put("sender", "sender_view");
        // group is text holding a number; the task test shows that a non-numeric group makes the
        // save fail and report the material.
        params.put("group", "1");
        SaveBluePrintTask task = new SaveBluePrintTask();
        task.execute(RequestContext.get(), params);
        System.out.println("== " + getType + " 结果：" + task.getCustomData());
        // Filters on the context org, the one the task ran under, so rows from earlier runs of
        // that org are listed too.
        DynamicObject[] saved = BusinessDataServiceHelper.load("pur_blueprint_share", "id,version,materiel,documentname,status",
                new QFilter[]{new QFilter("createorg.id", "=", RequestContext.get().getOrgId())});
        for (DynamicObject row : saved) {
            System.out.println("图纸 " + row.getPkValue() + " 物料：" + row.getString("materiel.name") + " 版本：" + row.getString("version")
                    + " 状态：" + row.getString("status") + " 附件：" + AttachmentServiceHelper.getAttachments("pur_blueprint_share", row.getPkValue(), "attachmentpanelap"));
        }
        return saved;
    }
}
