/*
 * Records that a Facebook account exists for an application, built either from those two values or
 * from a stored DynamoDB item.
 */
package db.model.fb;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.model.SocialAccountEntity;

import java.util.Map;

public class FacebookProfileMetaInfo extends SocialAccountEntity {
    public FacebookProfileMetaInfo(String accountId, String application) {
        super(accountId, application);
    }

    private FacebookProfileMetaInfo(Map<String, AttributeValue> item) {
        super(item);
    }

    /**
     * Stored items can reach the private map constructor only through this factory, which returns
     * the typed instance.
     */
    public static FacebookProfileMetaInfo fromAttributeMap(Map<String, AttributeValue> item) {
        return new FacebookProfileMetaInfo(item);
    }
}
