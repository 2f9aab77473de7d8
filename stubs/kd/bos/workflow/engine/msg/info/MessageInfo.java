// Stand-in for the host platform: a message sent to users through the message center.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain mutable holder of a message's fields, with no checks on any setter; userIds starts as an
 * empty list, so getUserIds is non-null until setUserIds(null).
 */
public class MessageInfo {

    private Long id;
    private String tag;
    private String title;
    private String content;
    private List<Long> userIds = new ArrayList<>();
    private String type;
    private String mobContentUrl;
    private String contentUrl;
    private String notifyType;
    private String entityNumber;
    private Long bizDataId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMobContentUrl() {
        return mobContentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    @Override
    public String toString() {
        return "MessageInfo[" + title + ": " + content + " -> " + userIds + "]";
    }
}
