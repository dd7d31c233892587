/*
 * Stores, deletes, copies and lists the social friends of a DNA account through the FriendsEntity
 * helpers; the per-network list filters FRIEND_ID by the network's prefix.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import constants.SocialNetworks;

import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.List;
import java.util.Map;

// a friend in a social network: FRIEND_ID is the network's prefix and the friend's social account id
public class SocialFriendsEntity extends FriendsEntity {
    public SocialFriendsEntity(String dnaId, String friendId) {
        super(dnaId, friendId);
    }

    private static SocialFriendsEntity fromAttributeMap(Map<String, AttributeValue> item) {
        return new SocialFriendsEntity(DynamoCommon.getString(item, "DNA_ID"), DynamoCommon.getString(item, "FRIEND_ID"));
    }

    public static SocialFriendsEntity createCopyMappedToDifferentDnaAccount(SocialFriendsEntity entity, String newDnaId) {
        return new SocialFriendsEntity(newDnaId, entity.getFriendId());
    }

    public static void saveList(List<SocialFriendsEntity> friends, Token token) {
        DynamoCommon.batchWrite(tableItems(SocialFriendsEntity.class, friends), token);
    }

    /**
     * The item map holds exactly DNA_ID and FRIEND_ID, so it serves as the delete key.
     */
    public static void deleteItems(List<SocialFriendsEntity> friends, Token token) {
        DynamoCommon.batchDelete(tableItems(SocialFriendsEntity.class, friends), token);
    }

    /**
     * The token is not used; friends of every network come back sorted by FRIEND_ID.
     */
    public static List<SocialFriendsEntity> findAllFriendsSortedByFriendId(String dnaId, Token token) {
        return queryFriends(SocialFriendsEntity.class, dnaId, null, SocialFriendsEntity::fromAttributeMap);
    }

    /**
     * Example: Facebook gives prefix "fb-", so only FRIEND_IDs that begin with "fb-" are returned,
     * sorted.
     */
    public static List<SocialFriendsEntity> findAllFriendsForSocialNetwork(String dnaId, SocialNetworks network, Token token) {
        return queryFriends(SocialFriendsEntity.class, dnaId, network.getTableIdPrefix(), SocialFriendsEntity::fromAttributeMap);
    }
}
