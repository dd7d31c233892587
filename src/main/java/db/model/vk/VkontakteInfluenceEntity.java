/*
 * Holds an influence score for one VKontakte account and application, built either from the three
 * values or, through fromAttributeMap, from a stored DynamoDB item.
 */
package db.model.vk;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.model.SocialInfluenceEntity;

import java.util.Map;

public class VkontakteInfluenceEntity extends SocialInfluenceEntity {
    public VkontakteInfluenceEntity(String accountId, String application, Double influence) {
        super(accountId, application, influence);
    }

    private VkontakteInfluenceEntity(Map<String, AttributeValue> item) {
        super(item);
    }

    /**
     * The map constructor is private, so this factory is the only way to turn a stored item into
     * this type.
     */
    public static VkontakteInfluenceEntity fromAttributeMap(Map<String, AttributeValue> item) {
        return new VkontakteInfluenceEntity(item);
    }
}
