/*
 * Stores, copies and lists the DNA friends of a DNA account through the FriendsEntity helpers, in
 * a table keyed by DNA_ID and FRIEND_ID.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.List;
import java.util.Map;

// a friend that has a DNA account too: FRIEND_ID is the friend's DNA id
public class DnaFriendsEntity extends FriendsEntity {
    public DnaFriendsEntity(String dnaId, String friendId) {
        super(dnaId, friendId);
    }

    private static DnaFriendsEntity fromAttributeMap(Map<String, AttributeValue> item) {
        return new DnaFriendsEntity(DynamoCommon.getString(item, "DNA_ID"), DynamoCommon.getString(item, "FRIEND_ID"));
    }

    /**
     * Builds a new entity for newDnaId with the same friend; the given entity is left unchanged.
     */
    public static DnaFriendsEntity createCopyMappedToDifferentDnaAccount(DnaFriendsEntity entity, String newDnaId) {
        return new DnaFriendsEntity(newDnaId, entity.getFriendId());
    }

    public static void saveList(List<DnaFriendsEntity> friends, Token token) {
        DynamoCommon.batchWrite(tableItems(DnaFriendsEntity.class, friends), token);
    }

    /**
     * The token is not used; the order comes from the query returning range keys ascending.
     */
    public static List<DnaFriendsEntity> findAllFriendsSortedByFriendId(String dnaId, Token token) {
        return queryFriends(DnaFriendsEntity.class, dnaId, null, DnaFriendsEntity::fromAttributeMap);
    }
}
