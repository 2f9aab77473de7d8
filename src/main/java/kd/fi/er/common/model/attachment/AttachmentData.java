/*
 * Carries the values of one uploaded attachment as plain bean properties: the implicit no-argument
 * constructor plus a getter and setter per field let a JSON mapper create it and copy each
 * property across by name. Nothing is checked or derived, and each field keeps exactly what was
 * last set.
 */
package kd.fi.er.common.model.attachment;

import java.io.Serializable;

/**
 * One attachment as the attachment panel uploads it; turned into a map by JSON, so the property
 * names are those of the panel.
 */
public class AttachmentData implements Serializable {

    /**
     * Kept fixed so serialized instances still read back after compatible changes such as adding a
     * field; changing a field's type does not stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String uid;
    private String name;
    private String url;
    private String type;
    /**
     * An int, so it tops out at 2147483647 and reads 0 when never set.
     */
    private int size;
    private String status;
    private String client;
    private String entityNum;
    private String billPkId;
    /**
     * Like createdate, a primitive long that reads 0 rather than null when no value was given.
     */
    private long lastModified;
    private long createdate;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getCreatedate() {
        return createdate;
    }

    public void setCreatedate(long createdate) {
        this.createdate = createdate;
    }
}
