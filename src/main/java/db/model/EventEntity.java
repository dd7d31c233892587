package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.joda.time.LocalDateTime;

// one event in the queue of a DNA account (DNA_ID): what changed (TYPE), from OLD_VALUE to NEW_VALUE;
// EVENT_ID begins with the time, so the queue is in the order the events came
public class EventEntity {
    private final String dnaId;
    private final String eventId = LocalDateTime.now() + "-" + UUID.randomUUID();
    private final String type;
    private final String oldValue;
    private final String newValue;

    public EventEntity(String dnaId, String type, String oldValue, String newValue) {
        this.dnaId = dnaId;
        this.type = type;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Map<String, AttributeValue> toAttributeMap() {
        Map<String, AttributeValue> item = new HashMap<>();
        DynamoCommon.putIfNotNull(item, "DNA_ID", dnaId);
        DynamoCommon.putIfNotNull(item, "EVENT_ID", eventId);
        DynamoCommon.putIfNotNull(item, "TYPE", type);
        DynamoCommon.putIfNotNull(item, "OLD_VALUE", oldValue);
        DynamoCommon.putIfNotNull(item, "NEW_VALUE", newValue);
        return item;
    }
}
