/*
 * Facebook user profile linked to a DNA id, built from its fields, from a stored DynamoDB item, or
 * as a copy pointed at another DNA id.
 */
package db.model.fb;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.model.SocialUserProfileEntity;

import java.util.Map;

public class FacebookUserProfileEntity extends SocialUserProfileEntity {
    public FacebookUserProfileEntity(String accountId, String application, String dnaId, String name, String gender, String locale, String email, String pictureUrl) {
        super(accountId, application, dnaId, name, gender, locale, email, pictureUrl);
    }

    private FacebookUserProfileEntity(Map<String, AttributeValue> item) {
        super(item);
    }

    public static FacebookUserProfileEntity fromAttributeMap(Map<String, AttributeValue> item) {
        return new FacebookUserProfileEntity(item);
    }

    /**
     * Builds the result from the superclass's attribute map with newDnaId substituted, so it is a
     * new instance holding the same profile fields under the other DNA account.
     */
    public static FacebookUserProfileEntity createCopyMappedToDifferentDnaAccount(FacebookUserProfileEntity entity, String newDnaId) {
        return new FacebookUserProfileEntity(entity.toAttributeMapWithDnaId(newDnaId));
    }
}
