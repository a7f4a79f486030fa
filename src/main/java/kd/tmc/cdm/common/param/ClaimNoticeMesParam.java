/*
 * Mutable holder for a claim notice: a record id, tag, title, content, notice type and the ids of
 * the users who receive it. Every field starts as null and is read and written through plain
 * accessors. setUserIds keeps the given set itself, so later changes to that set show through
 * getUserIds.
 */
package kd.tmc.cdm.common.param;

import java.util.Set;

/**
 * The content and receivers of a claim notice message.
 */
public class ClaimNoticeMesParam {

    private Long pkId;
    private String tag;
    private String title;
    private String content;
    private Set<Long> userIds;
    private String noticeType;

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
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

    public Set<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(Set<Long> userIds) {
        this.userIds = userIds;
    }

    public String getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(String noticeType) {
        this.noticeType = noticeType;
    }
}
