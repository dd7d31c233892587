/*
 * Base of the two friend tables: holds DNA_ID (hash key) and FRIEND_ID (range key) and writes them
 * as an item. Its static helpers let a subclass group items under its own table name for a batch
 * write or delete, and query all friends of a DNA account, optionally filtered by FRIEND_ID
 * prefix. Each subclass passes its own class to pick the table and a factory that turns the
 * returned items back into its type.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;

import db.dynamo.manage.Dynamo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

// what the social and the DNA friends share: a friend (FRIEND_ID) of a DNA account (DNA_ID), their key
public abstract class FriendsEntity {
    private final String dnaId;
    private final String friendId;

    protected FriendsEntity(String dnaId, String friendId) {
        this.dnaId = dnaId;
        this.friendId = friendId;
    }

    public String getDnaId() {
        return dnaId;
    }

    public String getFriendId() {
        return friendId;
    }

    /**
     * Only the two key attributes are written, both as strings, so this map serves as both the
     * full item and the delete key.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        Map<String, AttributeValue> item = new HashMap<>();
        item.put("DNA_ID", new AttributeValue().withS(dnaId));
        item.put("FRIEND_ID", new AttributeValue().withS(friendId));
        return item;
    }

    /**
     * All entries go under the one table of entityClass; an empty list leads to no write at all.
     */
    protected static Map<String, List<Map<String, AttributeValue>>> tableItems(Class<? extends FriendsEntity> entityClass, List<? extends FriendsEntity> friends) {
        List<Map<String, AttributeValue>> items = new ArrayList<>();
        for (FriendsEntity friend : friends) {
            items.add(friend.toAttributeMap());
        }
        Map<String, List<Map<String, AttributeValue>>> tableItems = new HashMap<>();
        tableItems.put(Dynamo.getFinalTableName(entityClass), items);
        return tableItems;
    }

    // every friend of dnaId whose FRIEND_ID begins with friendIdPrefix (all, when it is null), sorted by FRIEND_ID
    protected static <T extends FriendsEntity> List<T> queryFriends(Class<T> entityClass, String dnaId, String friendIdPrefix, Function<Map<String, AttributeValue>, T> fromItem) {
        // DNA_ID must match exactly; FRIEND_ID, the range key, can only be narrowed by
        // BEGINS_WITH, as in prefix "fb-".
        Map<String, Condition> conditions = new HashMap<>();
        conditions.put("DNA_ID", new Condition().withComparisonOperator(ComparisonOperator.EQ).withAttributeValueList(new AttributeValue().withS(dnaId)));
        if (friendIdPrefix != null) {
            conditions.put("FRIEND_ID", new Condition().withComparisonOperator(ComparisonOperator.BEGINS_WITH).withAttributeValueList(new AttributeValue().withS(friendIdPrefix)));
        }
        QueryRequest request = new QueryRequest(Dynamo.getFinalTableName(entityClass)).withKeyConditions(conditions);
        List<T> friends = new ArrayList<>();
        // Each Query returns one page; setting LastEvaluatedKey as the next start key continues
        // from where it stopped, and it is null after the last page, which ends the loop.
        do {
            QueryResult result = Dynamo.client.query(request);
            for (Map<String, AttributeValue> item : result.getItems()) {
                friends.add(fromItem.apply(item));
            }
            request.setExclusiveStartKey(result.getLastEvaluatedKey());
        } while (request.getExclusiveStartKey() != null);
        return friends;
    }
}
