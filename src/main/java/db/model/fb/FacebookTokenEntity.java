/*
 * Facebook token record keyed by account id and application, created from those two values or from
 * a stored DynamoDB item.
 */
package db.model.fb;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.model.SocialAccountEntity;

import java.util.Map;

public class FacebookTokenEntity extends SocialAccountEntity {
    public FacebookTokenEntity(String accountId, String application) {
        super(accountId, application);
    }

    private FacebookTokenEntity(Map<String, AttributeValue> item) {
        super(item);
    }

    /**
     * This factory is the only public path from a stored item to this type.
     */
    public static FacebookTokenEntity fromAttributeMap(Map<String, AttributeValue> item) {
        return new FacebookTokenEntity(item);
    }
}
