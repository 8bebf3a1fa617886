/*
 * Reads the share rows of one material within one create org and picks the highest version among
 * them with VersionComparator, so the latest-version flag follows version order, not save order.
 * The query methods only load. setMaxVersionTag only changes the objects in memory, so a caller
 * loads a group, tags it and saves it. All loads ask for the same field list.
 */
package kd.scm.pur.common.blueprintshare.support;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pur.common.constant.PurBlueprintShareConstant;

/**
 * Loads the blueprint share rows of one material and create org, and sets the latest-version
 * flag among them.
 */
public class PurBluePrintSortSupport {

    private static final String QUERY_FIELDS = PurBlueprintShareConstant.buildQueryParma("id",
            "version",
            "islatestversion",
            "status",
            "sort",
            "materiel",
            "createorg",
            "modifytime");

    /**
     * 查询同一物料、同一创建组织下的所有图纸
     */
    public DynamicObject[] queryGroupDataByMaterielIdAndCreateOrgId(Long materielId, Long createOrgId) {
        return BusinessDataServiceHelper.load("pur_blueprint_share", QUERY_FIELDS,
                new QFilter[]{new QFilter("materiel.id", "=", materielId), new QFilter("createorg.id", "=", createOrgId)});
    }

    /**
     * 查询同一物料、同一创建组织下已审核的图纸
     */
    public DynamicObject[] queryGroupDataByMaterielIdAndCreateOrgIdAudit(Long materielId, Long createOrgId) {
        // Only status "C" rows come back; the helper tests save "A" rows that must stay out of the
        // latest-version pick.
        return BusinessDataServiceHelper.load("pur_blueprint_share", QUERY_FIELDS,
                new QFilter[]{new QFilter("materiel.id", "=", materielId), new QFilter("createorg.id", "=", createOrgId),
                        new QFilter("status", "=", "C")});
    }

    /**
     * The row with the highest version gets the latest-version flag, every other row loses it.
     * Nothing is saved here; the callers save.
     */
    public void setMaxVersionTag(DynamicObject[] dynamicObjects) {
        // On an empty array maxVersion is null and nothing is set. With equal versions the first
        // in array order wins, because a later row must compare strictly higher: for V2, V10, V10
        // only the second row is tagged.
        DynamicObject maxVersion = maxVersion(dynamicObjects);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Compared by identity, so exactly one object is tagged even when others carry the
            // same version.
            dynamicObject.set("islatestversion", dynamicObject == maxVersion);
        }
    }

    /**
     * 查询组织、物料下标记为最新版本的版本号，没有时返回null
     */
    public String queryLatestVersionByOrgAndMateriel(Long createOrgId, Long materielId) {
        // More than one row can carry the flag, so the highest flagged version is taken; when no
        // row is flagged the result is null.
        DynamicObject[] latest = BusinessDataServiceHelper.load("pur_blueprint_share", QUERY_FIELDS,
                new QFilter[]{new QFilter("createorg.id", "=", createOrgId), new QFilter("materiel.id", "=", materielId),
                        new QFilter("islatestversion", "=", true)});
        DynamicObject maxVersion = maxVersion(latest);
        return maxVersion == null ? null : maxVersion.getString("version");
    }

    private DynamicObject maxVersion(DynamicObject[] dynamicObjects) {
        VersionComparator versionComparator = new VersionComparator();
        DynamicObject maxVersion = null;
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The first row seeds the max. A null or empty version ranks below any other, so such
            // a row stays the max only when no later row has a version.
            if (maxVersion == null || versionComparator.compare(dynamicObject.getString("version"), maxVersion.getString("version")) > 0) {
                maxVersion = dynamicObject;
            }
        }
        return maxVersion;
    }
}
