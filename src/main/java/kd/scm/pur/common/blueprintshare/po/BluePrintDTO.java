/*
 * Holds only three texts with getters and setters; the example copies each of them unchanged into
 * a pur_get_blueprint row, separators included.
 */
package kd.scm.pur.common.blueprintshare.po;

/**
 * One drawing of a material, as the PLM system returns it and the per-user cache keeps it.
 * Several files of one drawing are joined by " , " in both names and ids.
 */
public class BluePrintDTO {

    private String version;

    private String documentName;

    /**
     * Ids pair with names by position, e.g. "D1002 , D1003" for "axle-v2.pdf , axle-bom.xlsx" in
     * the helper test.
     */
    private String documentIds;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getDocumentIds() {
        return documentIds;
    }

    public void setDocumentIds(String documentIds) {
        this.documentIds = documentIds;
    }
}
