// Stand-in for the platform: a message for the message center.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {
    private String tag;
    private String title;
    private String content;
    private String contentUrl;
    private String mobContentUrl;
    private List<Long> userIds;
    private String type;
    private String notifyType;

    public String getTag() { return tag; }

    public void setTag(String tag) { this.tag = tag; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getContent() { return content; }

    public void setContent(String content) { this.content = content; }

    public String getContentUrl() { return contentUrl; }

    public void setContentUrl(String contentUrl) { this.contentUrl = contentUrl; }

    public String getMobContentUrl() { return mobContentUrl; }

    public void setMobContentUrl(String mobContentUrl) { this.mobContentUrl = mobContentUrl; }

    public List<Long> getUserIds() { return userIds; }

    public void setUserIds(List<Long> userIds) { this.userIds = userIds; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getNotifyType() { return notifyType; }

    public void setNotifyType(String notifyType) { this.notifyType = notifyType; }
}
