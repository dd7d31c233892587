/*
 * Turns a profile into a history row: the profile's own attributes plus a TIME range key, for the
 * table keyed by ID and TIME.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;

import java.util.Map;

import org.joda.time.LocalDateTime;

// one change of a DnaUserProfileEntity: its attributes at the TIME of the change
public class DnaUserProfileHistoryEntity {
    private final DnaUserProfileEntity dnaUserProfileEntity;
    /**
     * Set when the object is built, not when it is written, and stored through toString.
     */
    private final LocalDateTime time = LocalDateTime.now();

    public DnaUserProfileHistoryEntity(DnaUserProfileEntity dnaUserProfileEntity) {
        this.dnaUserProfileEntity = dnaUserProfileEntity;
    }

    public Map<String, AttributeValue> toAttributeMap() {
        // Starts from the profile's full item, so APPLICATION is kept as a plain attribute here.
        Map<String, AttributeValue> item = dnaUserProfileEntity.toAttributeMap();
        DynamoCommon.putIfNotNull(item, "TIME", time);
        return item;
    }
}
