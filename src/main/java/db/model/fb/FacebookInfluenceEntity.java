/*
 * Holds an influence score for one Facebook account and application, built either from the three
 * values or, through fromAttributeMap, from a stored DynamoDB item.
 */
package db.model.fb;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.model.SocialInfluenceEntity;

import java.util.Map;

public class FacebookInfluenceEntity extends SocialInfluenceEntity {
    public FacebookInfluenceEntity(String accountId, String application, Double influence) {
        super(accountId, application, influence);
    }

    private FacebookInfluenceEntity(Map<String, AttributeValue> item) {
        super(item);
    }

    /**
     * The map constructor is private, so this factory is the only way to turn a stored item into
     * this type.
     */
    public static FacebookInfluenceEntity fromAttributeMap(Map<String, AttributeValue> item) {
        return new FacebookInfluenceEntity(item);
    }
}
