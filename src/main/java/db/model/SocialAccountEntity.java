/*
 * Base of the social account entities, whose tables are keyed by ID and APPLICATION. The map
 * constructor reads both key attributes, and toAttributeMap returns just the key, so subclasses
 * call it and add their own attributes.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;

import java.util.HashMap;
import java.util.Map;

// what the Facebook and VKontakte entities share: the social account's ID and the APPLICATION, their key
public abstract class SocialAccountEntity {
    private final String accountId;
    private final String application;

    protected SocialAccountEntity(String accountId, String application) {
        this.accountId = accountId;
        this.application = application;
    }

    protected SocialAccountEntity(Map<String, AttributeValue> item) {
        this(DynamoCommon.getString(item, "ID"), DynamoCommon.getString(item, "APPLICATION"));
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Builds a new map on each call, so a caller may add attributes without touching the entity.
     */
    public Map<String, AttributeValue> keyMap() {
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(accountId));
        key.put("APPLICATION", new AttributeValue().withS(application));
        return key;
    }

    public Map<String, AttributeValue> toAttributeMap() {
        return keyMap();
    }
}
