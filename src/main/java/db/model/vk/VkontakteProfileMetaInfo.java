/*
 * Records that a VKontakte account exists for an application, built either from those two values
 * or from a stored DynamoDB item.
 */
package db.model.vk;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.model.SocialAccountEntity;

import java.util.Map;

public class VkontakteProfileMetaInfo extends SocialAccountEntity {
    public VkontakteProfileMetaInfo(String accountId, String application) {
        super(accountId, application);
    }

    private VkontakteProfileMetaInfo(Map<String, AttributeValue> item) {
        super(item);
    }

    /**
     * Stored items can reach the private map constructor only through this factory, which returns
     * the typed instance.
     */
    public static VkontakteProfileMetaInfo fromAttributeMap(Map<String, AttributeValue> item) {
        return new VkontakteProfileMetaInfo(item);
    }
}
