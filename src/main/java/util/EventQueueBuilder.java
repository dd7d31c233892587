/*
 * Builds change events from two versions of a DNA profile and its friend list, then stores them
 * with one batch write. Four profile fields are compared pairwise, and each friend whose id did
 * not appear in the old list adds a FRIEND_ADDED event. Nothing is written when no difference is
 * found.
 */
package util;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;
import db.model.EventEntity;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventQueueBuilder {
    private static final Logger logger = LoggerFactory.getLogger(EventQueueBuilder.class);

    // saves, for the new profile's DNA id, an event for each change between the old and the new profile
    // and a FRIEND_ADDED event for each new DNA friend that the old list lacks
    public static void buildAndSaveEventQueue(DnaUserProfileEntity oldProfile, List<DnaFriendsEntity> oldDnaFriends,
                                              DnaUserProfileEntity newProfile, List<DnaFriendsEntity> newDnaFriends, Token token) {
        // Every event is filed under the new profile's DNA id, even if the old profile's id
        // differs.
        String dnaId = newProfile.getAccountId();
        List<Map<String, AttributeValue>> events = new ArrayList<>();
        // Values are compared with Objects.equals, so null to null counts as unchanged; 170 to 120
        // scores yields one SCORES event with "170" and "120".
        addEventIfChanged(events, dnaId, "SCORES", oldProfile.getScores(), newProfile.getScores());
        addEventIfChanged(events, dnaId, "FB_ACCOUNT_ID", oldProfile.getFbAccountId(), newProfile.getFbAccountId());
        addEventIfChanged(events, dnaId, "VK_ACCOUNT_ID", oldProfile.getVkAccountId(), newProfile.getVkAccountId());
        addEventIfChanged(events, dnaId, "MAIN_SOCIAL_NETWORK", oldProfile.getMainSocialNetwork(), newProfile.getMainSocialNetwork());

        Set<String> oldFriendIds = new HashSet<>();
        // A null old list is treated as empty, so every new friend then counts as added.
        if (oldDnaFriends != null) {
            for (DnaFriendsEntity oldFriend : oldDnaFriends) {
                oldFriendIds.add(oldFriend.getFriendId());
            }
        }
        if (newDnaFriends != null) {
            for (DnaFriendsEntity newFriend : newDnaFriends) {
                // If old holds a and b and new holds b and c, only c produces a FRIEND_ADDED
                // event; removed friends produce none.
                if (!oldFriendIds.contains(newFriend.getFriendId())) {
                    events.add(new EventEntity(dnaId, "FRIEND_ADDED", null, newFriend.getFriendId()).toAttributeMap());
                }
            }
        }

        logger.info("buildAndSaveEventQueue : " + events.size() + " events for " + dnaId);
        // The write is skipped when there are no events, so no empty batch reaches DynamoDB.
        if (!events.isEmpty()) {
            Map<String, List<Map<String, AttributeValue>>> tableItemMap = new HashMap<>();
            tableItemMap.put(Dynamo.getFinalTableName(EventEntity.class), events);
            DynamoCommon.batchWrite(tableItemMap, token);
        }
    }

    private static void addEventIfChanged(List<Map<String, AttributeValue>> events, String dnaId, String type, Object oldValue, Object newValue) {
        if (!Objects.equals(oldValue, newValue)) {
            // Objects.toString with a null default keeps an absent side as null instead of the
            // text "null".
            events.add(new EventEntity(dnaId, type, Objects.toString(oldValue, null), Objects.toString(newValue, null)).toAttributeMap());
        }
    }
}
