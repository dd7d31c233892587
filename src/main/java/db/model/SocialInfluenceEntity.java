/*
 * Adds a numeric INFLUENCE to the social account item and reads it back; DnaScoreCalculator sums
 * these values into DNA scores.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;

import java.util.Map;

// the INFLUENCE of a social account, what its DNA scores are calculated from
public abstract class SocialInfluenceEntity extends SocialAccountEntity {
    private final Double influence;

    protected SocialInfluenceEntity(String accountId, String application, Double influence) {
        super(accountId, application);
        this.influence = influence;
    }

    protected SocialInfluenceEntity(Map<String, AttributeValue> item) {
        super(item);
        // An absent INFLUENCE is read as null.
        this.influence = DynamoCommon.getDouble(item, "INFLUENCE");
    }

    public Double getInfluence() {
        return influence;
    }

    @Override
    public Map<String, AttributeValue> toAttributeMap() {
        Map<String, AttributeValue> item = super.toAttributeMap();
        // Written as a number, and left out when null.
        DynamoCommon.putIfNotNull(item, "INFLUENCE", influence);
        return item;
    }
}
