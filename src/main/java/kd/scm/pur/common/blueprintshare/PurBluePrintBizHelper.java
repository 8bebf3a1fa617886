/*
 * Keeps the version flags and sort keys of blueprint-share documents consistent within each group
 * of one material and one create org, and serves drawing lookups and attachment binding for those
 * documents. setGroupSort saves the whole group after each save, while
 * refreshVersionAfterDeleteAndUnAudit only returns re-tagged rows for its caller to save. Drawing
 * lookups read the per-user JSON map in the "scm" app cache and fetch only the numbers missing
 * from it through PurGetBlueprintSupport, which also writes the merged map back. Attachments are
 * copied to a temporary file, bound through PurBluePrintAttachmentSupport, and the temporary file
 * is then deleted.
 */
package kd.scm.pur.common.blueprintshare;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.pur.common.blueprintshare.po.BluePrintDTO;
import kd.scm.pur.common.blueprintshare.support.PurBluePrintAttachmentSupport;
import kd.scm.pur.common.blueprintshare.support.PurBluePrintSortSupport;
import kd.scm.pur.common.blueprintshare.support.PurGetBlueprintSupport;
import kd.scm.pur.common.blueprintshare.support.VersionComparator;

import org.apache.commons.lang.StringUtils;

public class PurBluePrintBizHelper {

    private static final Log log = LogFactory.getLog(PurBluePrintBizHelper.class);

    private static final PurBluePrintSortSupport sortSupport = new PurBluePrintSortSupport();

    private static final PurGetBlueprintSupport getSupport = new PurGetBlueprintSupport();

    private static final PurBluePrintAttachmentSupport attachmentSupport = new PurBluePrintAttachmentSupport();

    /**
     * Shared with PurGetBlueprintSupport: both use the key "BLUEPRINT_MAP_CACHE_KEY_" plus the
     * user id, and this class only reads it.
     */
    private static final IAppCache cache = AppCache.get("scm");

    /**
     * For each input document, reloads every row of its material and create-org group, rewrites
     * their sort keys and latest-version flags from the input's state, and saves the group. Two
     * inputs from one group are each processed, so that group is queried and saved twice.
     */
    public static void setGroupSort(DynamicObject[] dynamicObjects){

        for (DynamicObject dynamicObject : dynamicObjects) {

            Long materielId = dynamicObject.getLong("materiel.id");
            Long createOrgId = dynamicObject.getLong("createorg.id");
            boolean isLatestVersion = dynamicObject.getBoolean("islatestversion");
            String version = dynamicObject.getString("version");
            String status = dynamicObject.getString("status");
            Date modifyTime = dynamicObject.getDate("modifytime");
            // A missing modify time falls back to now, and this one value goes into the sort key
            // of every row in the group, not each row's own time.
            long modifyTimeLong = modifyTime == null ? System.currentTimeMillis() : modifyTime.getTime();
            log.info("保存后，开始设置分组排序信息，当前分组信息：物料id：{}，创建组织id：{}，是否最新版本：{}，版本：{}", materielId, createOrgId, isLatestVersion, version);
            DynamicObject[] dynamicObjectArr = sortSupport.queryGroupDataByMaterielIdAndCreateOrgId(materielId, createOrgId);
            // 同一个物料同一个创建组织 是否有最新版本
            boolean hasLatestVersion = false;
            List<DynamicObject> auditObject = new ArrayList<>(dynamicObjectArr.length);
            List<DynamicObject> unAuditObject = new ArrayList<>(dynamicObjectArr.length);
            for (DynamicObject object : dynamicObjectArr) {
                boolean groupIsLatestVersion = object.getBoolean("islatestversion");
                String groupVersion = object.getString("version");
                String groupStatus = object.getString("status");
                if ("C".equals(groupStatus)) {
                    // Rows with status "C" get a middle 1 and others a 0, so with modify time 1000
                    // and version V2 an audited row gets "1000_1_V2" and an unaudited one
                    // "1000_0_V2".
                    object.set("sort", modifyTimeLong + "_1_" + groupVersion);
                    // 当前单据审核通过且是最大版本，且该物料下还有其他的最大版本，设置之前的最大版本单据为非最大版本
                    if ("C".equals(status) && isLatestVersion && !StringUtils.equals(version, groupVersion) && groupIsLatestVersion) {
                        // 该版本不是当前单据
                        object.set("islatestversion", false);
                    }
                    auditObject.add(object);
                } else {
                    object.set("sort", modifyTimeLong + "_0_" + groupVersion);
                    unAuditObject.add(object);
                }

                // Uses the flag read before the clear above, so a group whose old latest row was
                // just cleared still counts as having one, and setMaxVersionTag is skipped.
                if (groupIsLatestVersion) {
                    hasLatestVersion = true;
                }
            }
            // Only when no group row and not the input is flagged latest does setMaxVersionTag
            // choose among the audited rows; unaudited rows are never passed to it.
            if (!hasLatestVersion && !isLatestVersion) {
                // 分组中没有最大版本，在已审核单据中设置最大版本标识
                sortSupport.setMaxVersionTag(auditObject.toArray(new DynamicObject[0]));
            }
            // Audited rows come first, then the rest, in one update call.
            auditObject.addAll(unAuditObject);
            SaveServiceHelper.update(auditObject.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Groups input by create org and material. The first document of a group that is flagged
     * latest has the group's audited rows reloaded and re-tagged, once per group. Nothing is saved
     * here; the caller must save the returned rows.
     */
    public static List<DynamicObject> refreshVersionAfterDeleteAndUnAudit(DynamicObject[] dynamicObjects) {
        List<DynamicObject> updateDynamicObjects = new ArrayList<>(dynamicObjects.length);
        HashSet<String> hasQuery = new HashSet<>(0);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long materielId = dynamicObject.getLong("materiel.id");
            Long createOrgId = dynamicObject.getLong("createorg.id");
            // The key is the org id text followed by the material id, e.g. org 12 and material 345
            // give "12345".
            String hasQueryFlag = createOrgId.toString() + materielId;
            // An input not flagged latest leaves its group unmarked, so a later flagged input of
            // the same group can still trigger the reload.
            if (!hasQuery.contains(hasQueryFlag)) {
                boolean isLatestVersion = dynamicObject.getBoolean("islatestversion");
                if (isLatestVersion) {
                    hasQuery.add(hasQueryFlag);
                    DynamicObject[] queryDynamicObject = sortSupport.queryGroupDataByMaterielIdAndCreateOrgIdAudit(materielId, createOrgId);
                    sortSupport.setMaxVersionTag(queryDynamicObject);
                    updateDynamicObjects.addAll(Arrays.asList(queryDynamicObject));
                }
            }
        }
        return updateDynamicObjects;
    }

    /**
     * True when version is not empty and VersionComparator orders it at or above the latest
     * version stored for the org and material; an empty or null version returns false without
     * querying.
     */
    public static Boolean isLatestVersion(String version, Long createOrgId, Long materielId) {
        if (StringUtils.isEmpty(version)) {
            return false;
        }
        String latestVersion = sortSupport.queryLatestVersionByOrgAndMateriel(createOrgId, materielId);
        VersionComparator versionComparator = new VersionComparator();
        int result = versionComparator.compare(version, latestVersion);
        return result >= 0;
    }

    /**
     * Per-user cache under "BLUEPRINT_MAP_CACHE_KEY_" plus the user id holds JSON mapping material
     * number to drawings. If every requested number is cached, the whole cached map is returned,
     * including other materials. Otherwise only the missing numbers are fetched, and the fetch
     * result is returned together with the cached map.
     */
    public static Map<String, List<BluePrintDTO>> getBluePrintDTOS(Set<String> materielNumbers) throws Exception {
        if (materielNumbers == null || materielNumbers.isEmpty()) {
            // 未选中物料值
            return Collections.emptyMap();
        }
        log.info("执行获取物料的所有类型图纸，物料编码：" + materielNumbers);

        // 获取用户id
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // 尝试获取缓存里的图纸字典
        String cacheString = cache.get("BLUEPRINT_MAP_CACHE_KEY_" + currentUserId, String.class);
        Map<String, List<BluePrintDTO>> bluePrintMapCache = new HashMap<>(0);
        if (StringUtils.isNotBlank(cacheString)) {
            ObjectMapper mapper = new ObjectMapper();
            // Jackson's readValue returns null for a cached JSON null literal, which the null
            // checks below allow for.
            bluePrintMapCache = mapper.readValue(cacheString, new TypeReference<Map<String, List<BluePrintDTO>>>() {
            });
        }
        if (bluePrintMapCache != null && !bluePrintMapCache.isEmpty()) {
            // 缓存值不为空，过滤选中的物料中缓存中值不存在的
            Set<String> filterMaterielNumbers = new HashSet<>(materielNumbers.size());
            for (String materielNumber : materielNumbers) {
                if (!bluePrintMapCache.containsKey(materielNumber)) {
                    filterMaterielNumbers.add(materielNumber);
                }
            }
            if (filterMaterielNumbers.isEmpty()) {
                // 缓存值中物料编码都已经存在
                return bluePrintMapCache;
            } else {
                // From here on only uncached numbers are fetched, e.g. a request for {A, B} with A
                // and C cached fetches only B and returns A, B and C.
                materielNumbers = filterMaterielNumbers;
            }
        }
        // 调用星空接口，获取图纸信息，连同缓存中已有的图纸返回
        Map<String, List<BluePrintDTO>> bluePrintMap = getSupport.getBluePrintMapXkPlm(materielNumbers);
        if (bluePrintMapCache != null) {
            bluePrintMapCache.putAll(bluePrintMap);
            return bluePrintMapCache;
        }
        return bluePrintMap;
    }

    /**
     * Document ids and names are paired by index. A failure on one pair is logged, and the
     * remaining pairs still run. Returns false if any pair failed. The temp file's length is passed
     * as the file size, and the temp file is deleted afterwards.
     */
    public static boolean getAttachmentAndBind(Object pkValue, String documentName, String documentIds) throws IOException {
        boolean success = true;
        // split takes a regex, but " , " has no special characters, so "11 , 12" yields ["11",
        // "12"]; text without the spaced separator stays one element.
        String[] documentIdArr = documentIds.split(" , ");
        String[] documentNameArr = documentName.split(" , ");
        for (int i = 0; i < documentIdArr.length; i++) {
            InputStream is = null;
            File tempFile = null;
            try {
                String id = documentIdArr[i];
                String name = documentNameArr[i];
                is = attachmentSupport.getFileInputStreamFormLocal(id);
                // The returned string is a file: URL, which URI.create turns back into a File so
                // its length can be read.
                String fileUrl = attachmentSupport.saveInputStreamToTempFile(is, name);
                tempFile = new File(URI.create(fileUrl));
                // Binds to the pur_blueprint_share entity in the attachmentpanelap panel, passing
                // the byte length as text, e.g. a 19-byte file passes "19".
                attachmentSupport.saveUrlFile2AttachmentAndBind("pur_blueprint_share", pkValue, fileUrl, name, String.valueOf(tempFile.length()), "attachmentpanelap");
            } catch (Exception e) {
                log.error("保存文件出错：" + e);
                // The failure is recorded but the loop goes on with the next pair.
                success = false;
            } finally {
                if (tempFile != null) {
                    // 绑定完成，删除临时文件
                    tempFile.delete();
                }
                if (is != null) {
                    // 保存附件完成，关闭输入流
                    is.close();
                }
            }
        }
        return success;
    }
}
