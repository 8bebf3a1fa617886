/*
 * Holds the field-list builder that the support class uses once for its QUERY_FIELDS text; the
 * names are not checked.
 */
package kd.scm.pur.common.constant;

/**
 * Constants and helpers of the blueprint share entity "pur_blueprint_share".
 */
public class PurBlueprintShareConstant {

    /**
     * Joins the field names with "," for the load calls.
     */
    public static String buildQueryParma(String... fields) {
        return String.join(",", fields);
    }
}
