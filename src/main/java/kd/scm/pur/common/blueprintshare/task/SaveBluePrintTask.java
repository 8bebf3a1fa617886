/*
 * Turns a list of drawing records pulled from an external source into drawing-share records of
 * type pur_blueprint_share: with getType "get" it creates new records, and with "update" it
 * reloads existing ones by sourceid, resets them, removes their old attachments and binds the new
 * files. Both flows first build objects item by item, then persist them in one batch, then bind
 * files per record through PurBluePrintBizHelper.getAttachmentAndBind. Per-item failures are
 * gathered in a result map that is sent with feedbackCustomdata at the end. execute stores params
 * before anything else reads it, so it must run first.
 */
package kd.scm.pur.common.blueprintshare.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.pur.common.blueprintshare.PurBluePrintBizHelper;
import kd.scm.pur.common.constant.PurBlueprintShareConstant;

import org.apache.commons.lang.StringUtils;

/**
 * @description:将拉取的图纸保存到图纸共享并绑定附件，或更新已保存的图纸
 */
public class SaveBluePrintTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(SaveBluePrintTask.class);
    /**
     * Set by execute and read by both feedbackProgress overloads, and by saveBluePrint for the
     * target group id.
     */
    private Map<String, Object> params;

    @Override
    public void execute(RequestContext rc, Map<String, Object> params)
        throws KDException {
        this.params = params;
        // Each map is expected to carry materiel (a map with id and a multilingual name map),
        // sourceid, documentname, version and documentids.
        List<Map<String, Object>> getBluePrints = (List<Map<String, Object>>) params.get("pur_get_blueprint");
        // Any getType other than "get" or "update" does nothing and sends no custom data back.
        String type = (String) params.get("getType");
        if ("get".equals(type)) {
            String message = ResManager.loadKDString("正在保存图纸", "SaveBluePrintTask_6", "scm-pur-common");
            feedbackProgress(message);
            saveBluePrint(getBluePrints);
        } else if ("update".equals(type)) {
            String message = ResManager.loadKDString("正在更新图纸", "SaveBluePrintTask_7", "scm-pur-common");
            feedbackProgress(message);
            updateBluePrint(getBluePrints);
        }

    }

    /**
     * Sends a message with progress 0, but only when sender is "sender_view"; StringUtils.equals
     * is null-safe, so a missing sender makes the task silent.
     */
    private void feedbackProgress(String message) {
        String sender = (String) params.get("sender");
        if (StringUtils.equals("sender_view", sender)) {
            super.feedbackProgress(0, message, null);
        }
    }

    /**
     * Overridden so that every numeric progress report in both flows goes through the same sender
     * gate.
     */
    @Override
    protected void feedbackProgress(int progress) {
        String sender = (String) params.get("sender");
        if (StringUtils.equals("sender_view", sender)) {
            super.feedbackProgress(progress);
        }
    }

    /**
     * @methodname: updateBluePrint
     * @description: 更新已保存的图纸
     * @params: [getBluePrints]
     */
    public void updateBluePrint(List<Map<String, Object>> getBluePrints) {
        // 返回更新结果
        HashMap<String, Object> result = new HashMap<>();
        // Any exception reaching this try ends the method by sending whatever failures were
        // collected; the final success check throws on purpose to land here.
        try {
            // 1、构建更新的数据
            List<DynamicObject> updateBluePrints = new ArrayList<>(getBluePrints.size());
            // 需要删除的原附件id
            List<Object> removeAttachmentIds = new ArrayList<>(getBluePrints.size());
            // The progress denominator 2n+2 covers n build steps, one batch update, one attachment
            // removal and n bind steps. With n=3 it is 8: building gives 0, 12 and 25, the update
            // 37, the removal 50, and binding 62, 75 and 87.
            int progress = 0;
            for (int i = 0; i < getBluePrints.size(); i++) {
                //方便报错时显示物料名称
                String materielName = "";
                try {
                    Map<String, Object> getBluePrint = getBluePrints.get(i);
                    Map<String, Object> materiel = (Map<String, Object>) getBluePrint.get("materiel");
                    // 图纸id
                    Object id = getBluePrint.get("sourceid");
                    // 物料或图纸id为空时不更新，不在界面显示数据
                    if (materiel == null || id == null) {
                        // Skipped items add nothing to the result, so they are not reported as
                        // failures; i still advances, so progress uses the original index.
                        continue;
                    }
                    // 文件名
                    String documentName = (String) getBluePrint.get("documentname");
                    // 版本号
                    String version = (String) getBluePrint.get("version");
                    // 文件id
                    String documentIds = (String) getBluePrint.get("documentids");
                    // 多个文件id防止出现空情况
                    if (StringUtils.isBlank(documentIds)) {
                        continue;
                    }
                    Map<String, Object> materielNameObject = (Map<String, Object>) materiel.get("name");
                    // Only the zh_CN name is used. A missing name map throws here and is recorded
                    // as a failure with a blank name.
                    materielName = (String) materielNameObject.get("zh_CN");

                    progress = 100 * i / (getBluePrints.size() * 2 + 2);
                    feedbackProgress(progress);
                    // 进度条取消
                    if (isStop()) {
                        // A KDException raised by cancellation is rethrown by the catch below
                        // while isStop() is true. That skips the update, removal and binding
                        // steps, and the outer catch then sends back the partial result.
                        stop();
                    }

                    // 构建原数据
                    String queryParma = PurBlueprintShareConstant.buildQueryParma("id",
                            "version",
                            "sourcetype",
                            "islatestversion",
                            "documentids",
                            "status",
                            "materiel",
                            "documentname",
                            "auditor",
                            "auditdate");

                    // 加载原数据
                    DynamicObject bluePrintShare = BusinessDataServiceHelper.loadSingle("pur_blueprint_share",
                            queryParma,
                            new QFilter[]{new QFilter("id", "=", id)});

                    // 如果需要更新修改版本号、是否启用最新图纸、图纸状态、文件名、文件id、修改来源
                    bluePrintShare.set("version", version);
                    // These values reset the record: source type B, the latest-version flag, the
                    // new files, status A, and the audit fields cleared.
                    bluePrintShare.set("sourcetype", "B");
                    bluePrintShare.set("islatestversion", true);
                    bluePrintShare.set("documentids", documentIds);
                    bluePrintShare.set("documentname", documentName);
                    // 图纸状态修改为创建
                    bluePrintShare.set("status", "A");
                    bluePrintShare.set("auditor", null);
                    bluePrintShare.set("auditdate", null);
                    updateBluePrints.add(bluePrintShare);
                    // 加入原附件删除队列，只删除会绑定新附件的图纸
                    removeAttachmentIds.add(id);
                    // Each built item adds a one-second pause.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    // 进度条取消时中断更新
                    if (e instanceof KDException && isStop()) {
                        throw (KDException) e;
                    }
                    // Keys are built from the material name, so two failures for the same material
                    // share one key and appear once in the result.
                    String key = ResManager.loadKDString("更新物料：{0}", "SaveBluePrintTask_0", "scm-pur-common", materielName);
                    String value = ResManager.loadKDString("失败", "SaveBluePrintTask_1", "scm-pur-common");
                    log.error(key + e.getMessage());
                    result.put(key, value);
                }
            }

            // 2、提交更新信息
            try {
                // Everything is written in a single update; a failure adds one result entry, and
                // later steps still run.
                SaveServiceHelper.update(updateBluePrints.toArray(new DynamicObject[0]));
                progress = 100 * (getBluePrints.size()) / (getBluePrints.size() * 2 + 2);
                feedbackProgress(progress);
                Thread.sleep(1000);
            } catch (Exception e) {
                String key = ResManager.loadKDString("批量更新图纸", "SaveBluePrintTask_2", "scm-pur-common");
                String value = ResManager.loadKDString("失败", "SaveBluePrintTask_1", "scm-pur-common");
                log.error(key + e.getMessage());
                result.put(key, value);
            }

            // 3、删除原附件数据
            try {
                // Old attachments are removed in one call for all queued ids, keyed by the same
                // entity name.
                AttachmentServiceHelper.batchRemove("pur_blueprint_share", removeAttachmentIds);
                progress = 100 * (getBluePrints.size() + 1) / (getBluePrints.size() * 2 + 2);
                feedbackProgress(progress);
                Thread.sleep(1000);
            } catch (Exception e) {
                String key = ResManager.loadKDString("批量清空原附件面板附件", "SaveBluePrintTask_3", "scm-pur-common");
                String value = ResManager.loadKDString("失败", "SaveBluePrintTask_1", "scm-pur-common");
                log.error(key + e.getMessage());
                result.put(key, value);
            }

            // 4、绑定新附件
            for (int i = 0; i < updateBluePrints.size(); i++) {
                String materielName = "";
                try {
                    DynamicObject updateBluePrint = updateBluePrints.get(i);
                    // 图纸id
                    long id = updateBluePrint.getLong("id");
                    // 文件名
                    String documentName = updateBluePrint.getString("documentname");
                    // 文件id，多个用,隔开
                    String documentIds = updateBluePrint.getString("documentids");
                    // This works because materiel is among the loaded fields in the query above.
                    materielName = updateBluePrint.getString("materiel.name");

                    progress = 100 * (i + getBluePrints.size() + 2) / (getBluePrints.size() * 2 + 2);
                    feedbackProgress(progress);

                    boolean success = PurBluePrintBizHelper.getAttachmentAndBind(id, documentName, documentIds);
                    if (!success) {
                        // A false result from the helper becomes an exception so the same catch
                        // records it under this material's key.
                        throw new Exception();
                    }
                    Thread.sleep(1000);
                } catch (Exception e) {
                    String key = ResManager.loadKDString("附件绑定，物料：{0}", "SaveBluePrintTask_4", "scm-pur-common", materielName);
                    String value = ResManager.loadKDString("失败", "SaveBluePrintTask_1", "scm-pur-common");
                    log.error(key + e.getMessage());
                    result.put(key, value);
                }
            }

            // An empty result means no step reported a failure; the success key is sent with an
            // empty value. Otherwise the throw goes to the outer catch, which sends the failures,
            // so both branches end in exactly one feedbackCustomdata call.
            if (result.isEmpty()) {
                String key = ResManager.loadKDString("执行操作成功", "SaveBluePrintTask_5", "scm-pur-common");
                result.put(key, "");
                feedbackCustomdata(result);
            } else {
                throw new Exception();
            }

        } catch (Exception e) {
            log.error("更新图纸失败" + e.getMessage());
            feedbackCustomdata(result);
        }
    }

    /**
     * @methodname: saveBluePrint
     * @description: 保存此次拉取的图纸
     * @params: [getBluePrints]
     */
    public void saveBluePrint(List<Map<String, Object>> getBluePrints) {
        // 返回结果
        Map<String, Object> result = new HashMap<>(0);

        try {
            // 保存的图纸共享
            List<DynamicObject> blueprintShareList = new ArrayList<>(getBluePrints.size());

            // Here the denominator 2n+1 covers n build steps, one save and n bind steps. With n=2
            // it is 5: building gives 0 and 20, the save 40, and binding 60 and 80.
            int progress = 0;
            // 方便输出错误信息
            String materielName = "";
            // 1、 构建共享数据
            for (int i = 0; i < getBluePrints.size(); i++) {
                try {
                    Map<String, Object> getBluePrint = getBluePrints.get(i);
                    // 物料map
                    Map<String, Object> materiel = (Map<String, Object>) getBluePrint.get("materiel");

                    // 物料id必须
                    if (materiel != null) {
                        Object materielId = materiel.get("id");
                        // 文件名
                        String documentName = (String) getBluePrint.get("documentname");
                        // 版本号
                        String version = (String) getBluePrint.get("version");
                        // 文件id，多个用逗号隔开
                        String documentIds = (String) getBluePrint.get("documentids");
                        // 多个文件id防止出现空情况
                        if (StringUtils.isBlank(documentIds)) {
                            continue;
                        }
                        // 这里是物料的名称，物料名称是有语言，设置的是中文
                        Map<String, Object> materielNameObject = (Map<String, Object>) materiel.get("name");
                        materielName = (String) materielNameObject.get("zh_CN");

                        // 进度条
                        progress = 100 * i / (getBluePrints.size() * 2 + 1);
                        feedbackProgress(progress);
                        // 取消
                        if (isStop()) {
                            stop();
                        }

                        // 创建数据
                        DynamicObject blueprintShare = BusinessDataServiceHelper.newDynamicObject("pur_blueprint_share");
                        // 版本号
                        blueprintShare.set("version", version);
                        // 是否启用最新图纸true
                        blueprintShare.set("islatestversion", true);
                        // 物料，只保存id
                        blueprintShare.set("materiel", materielId);
                        // 控制策略
                        blueprintShare.set("ctrlstrategy", 5);
                        // 是否可用
                        blueprintShare.set("enable", 1);
                        // 图纸状态，已创建
                        blueprintShare.set("status", "A");
                        // 图纸来源
                        blueprintShare.set("sourcetype", "B");
                        // 文件id
                        blueprintShare.set("documentids", documentIds);
                        // 文件名，当有附件操作时有用
                        blueprintShare.set("documentname", documentName);
                        // 创建人、修改人、创建组织
                        long currentUserId = UserServiceHelper.getCurrentUserId();
                        // The creator, modifier and creating org come from the current user and
                        // the request context, looked up again for each item.
                        long orgId = RequestContext.get().getOrgId();
                        blueprintShare.set("creator", currentUserId);
                        blueprintShare.set("modifier", currentUserId);
                        blueprintShare.set("createorg", orgId);
                        // 排序号
                        blueprintShare.set("sort", System.currentTimeMillis() + version);
                        // 创建时间，修改时间
                        blueprintShare.set("createtime", new Date(System.currentTimeMillis()));
                        blueprintShare.set("modifytime", new Date(System.currentTimeMillis()));
                        // 需要业务组id
                        Object groupId = params.get("group");
                        // group must be a String holding a long. If it is missing or not numeric,
                        // parseLong throws inside the per-item catch, so every item is recorded as
                        // failed.
                        blueprintShare.set("group", Long.parseLong((String) groupId));
                        // 将共享放入队列
                        blueprintShareList.add(blueprintShare);
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    // 取消时中断保存
                    if (e instanceof KDException && isStop()) {
                        throw (KDException) e;
                    }
                    String key = ResManager.loadKDString("保存物料：{0}", "SaveBluePrintTask_8", "scm-pur-common", materielName);
                    String value = ResManager.loadKDString("失败", "SaveBluePrintTask_1", "scm-pur-common");
                    log.error(key + e.getMessage());
                    result.put(key, value);
                }
            }

            // 2、批量保存
            DynamicObject[] savedBluePrint = null;
            try {
                // save returns the persisted objects; their primary keys are needed for binding.
                // If save throws, savedBluePrint stays null.
                savedBluePrint = SaveServiceHelper.save(blueprintShareList.toArray(new DynamicObject[0]));
                progress = 100 * (getBluePrints.size()) / (getBluePrints.size() * 2 + 1);
                feedbackProgress(progress);
                Thread.sleep(1000);
            } catch (Exception e) {
                String key = ResManager.loadKDString("批量保存图纸：", "SaveBluePrintTask_9", "scm-pur-common", materielName);
                String value = ResManager.loadKDString("失败", "SaveBluePrintTask_1", "scm-pur-common");
                log.error(key + e.getMessage());
                result.put(key, value);
            }

            // A failed save stops the flow here. Binding is skipped and the outer catch sends the
            // result, where this key overwrites the identical one written just above.
            if (savedBluePrint == null) {
                String key = ResManager.loadKDString("批量保存图纸：", "SaveBluePrintTask_9", "scm-pur-common", materielName);
                String value = ResManager.loadKDString("失败", "SaveBluePrintTask_1", "scm-pur-common");
                log.error(key + value);
                result.put(key, value);
                throw new Exception(key + value);
            }

            // 3、绑定附件
            for (int i = 0; i < savedBluePrint.length; i++) {

                try {
                    DynamicObject dynamicObject = savedBluePrint[i];
                    // 报错时显示本条图纸的物料名称
                    materielName = dynamicObject.getString("materiel.name");
                    Object pkValue = dynamicObject.getPkValue();
                    // 文件名
                    String documentName = dynamicObject.getString("documentname");
                    // 文件id
                    String documentIds = dynamicObject.getString("documentids");

                    // If documentName is null, isEmpty throws. Either way the item lands in the
                    // catch and is recorded as a failed binding.
                    if (StringUtils.isBlank(documentIds) || documentName.isEmpty()) {
                        log.info("保存后的图纸共享没有星空获取到的文件id或文件名");
                        throw new Exception();
                    }

                    progress = 100 * (i + getBluePrints.size() + 1) / (getBluePrints.size() * 2 + 1);
                    feedbackProgress(progress);

                    // The saved primary key is passed, so files are bound to the record just
                    // created.
                    boolean success = PurBluePrintBizHelper.getAttachmentAndBind(pkValue, documentName, documentIds);
                    if (!success) {
                        throw new Exception();
                    }
                    Thread.sleep(1000);
                } catch (Exception e) {
                    String key = ResManager.loadKDString("附件绑定，物料：{0}", "SaveBluePrintTask_4", "scm-pur-common", materielName);
                    String value = ResManager.loadKDString("失败", "SaveBluePrintTask_1", "scm-pur-common");
                    // The whole exception is logged rather than its message, so the exception type
                    // is visible even for a bare Exception with a null message.
                    log.error(key + e);
                    result.put(key, value);
                }
            }

            // As in updateBluePrint, exactly one feedbackCustomdata call is made, with either the
            // success key or the collected failures.
            if (result.isEmpty()) {
                String key = ResManager.loadKDString("执行操作成功", "SaveBluePrintTask_5", "scm-pur-common");
                result.put(key, "");
                feedbackCustomdata(result);
            } else {
                throw new Exception();
            }


        } catch (Exception e) {
            log.error("更新图纸失败" + e.getMessage());
            feedbackCustomdata(result);
        }
    }
}
