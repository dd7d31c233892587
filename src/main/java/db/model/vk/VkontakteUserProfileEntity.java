/*
 * VKontakte user profile linked to a DNA id, built from its fields, from a stored DynamoDB item,
 * or as a copy pointed at another DNA id.
 */
package db.model.vk;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.model.SocialUserProfileEntity;

import java.util.Map;

public class VkontakteUserProfileEntity extends SocialUserProfileEntity {
    public VkontakteUserProfileEntity(String accountId, String application, String dnaId, String name, String gender, String locale, String email, String pictureUrl) {
        super(accountId, application, dnaId, name, gender, locale, email, pictureUrl);
    }

    private VkontakteUserProfileEntity(Map<String, AttributeValue> item) {
        super(item);
    }

    public static VkontakteUserProfileEntity fromAttributeMap(Map<String, AttributeValue> item) {
        return new VkontakteUserProfileEntity(item);
    }

    /**
     * Builds the result from the superclass's attribute map with newDnaId substituted, so it is a
     * new instance holding the same profile fields under the other DNA account.
     */
    public static VkontakteUserProfileEntity createCopyMappedToDifferentDnaAccount(VkontakteUserProfileEntity entity, String newDnaId) {
        return new VkontakteUserProfileEntity(entity.toAttributeMapWithDnaId(newDnaId));
    }
}
