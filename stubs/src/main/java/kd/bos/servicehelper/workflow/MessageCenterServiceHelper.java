// Stand-in for the platform: the message center, keeping messages in bos_message.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    /**
     * Stores the message with one receiver row per user; returns the message's new id.
     */
    public static Long sendMessage(MessageInfo info) {
        DynamicObject message = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_message"));
        message.set("tag", info.getTag());
        message.set("title", info.getTitle());
        message.set("content", info.getContent());
        message.set("contenturl", info.getContentUrl());
        message.set("mobcontenturl", info.getMobContentUrl());
        message.set("type", info.getType());
        message.set("notifytype", info.getNotifyType());
        DynamicObjectCollection receivers = message.getDynamicObjectCollection("receivers");
        info.getUserIds().forEach(userId -> receivers.addNew().set("userid", userId));
        return ((DynamicObject) SaveServiceHelper.save(new DynamicObject[]{message})[0]).getLong("id");
    }
}
