/*
 * Mutable holder pairing an id with a material number, a document name and an int index, with no
 * behaviour beyond getters and setters.
 */
package kd.scm.pur.common.blueprintshare.po;

public class DocumentSaveMessage {

    private Long id;

    private String materielNumber;

    private String documentName;

    /**
     * Primitive int, so it reads 0 when never set, unlike the nullable id.
     */
    private int index;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMaterielNumber() {
        return materielNumber;
    }

    public void setMaterielNumber(String materielNumber) {
        this.materielNumber = materielNumber;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
