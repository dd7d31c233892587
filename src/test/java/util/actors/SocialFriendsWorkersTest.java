/*
 * Tests for the actors that save and delete the social friends of a DNA account. Messages are sent
 * with tell and no sender, and results are seen by polling the friends table and the operation
 * lock table. The static helpers friends, pushFriends and waitUntil are also used by
 * DnaAccountServiceTest. Deleting is expected to wait while the matching "addFriends" lock is
 * STARTED and recent, and to proceed once it is FINISHED or older than an hour.
 */
package util.actors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import constants.SocialNetworks;

import db.dynamo.manage.Dynamo;
import db.model.OperationLockEntity;
import db.model.SocialFriendsEntity;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.joda.time.LocalDateTime;
import org.junit.Test;

public class SocialFriendsWorkersTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own DNA id and its
     * friend rows don't mix with other tests.
     */
    private final String dnaId = UUID.randomUUID().toString();
    private final Token token = new Token(dnaId, "dna-web");

    /**
     * Checks the condition every 100 ms until it holds or the time runs out, then checks once
     * more, so a condition that turns true at the deadline still passes; otherwise it fails with
     * the timeout in the message.
     */
    public static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue("not done within " + millis + " ms", condition.getAsBoolean());
    }

    public static List<SocialFriendsEntity> friends(String dnaId, String... friendIds) {
        List<SocialFriendsEntity> friends = new ArrayList<>();
        for (String friendId : friendIds) {
            friends.add(new SocialFriendsEntity(dnaId, friendId));
        }
        return friends;
    }

    // pushes the friends of a social account as its registration does, and waits until they are saved
    public static void pushFriends(String dnaId, SocialNetworks network, String socialId, Token token, List<SocialFriendsEntity> friends) throws InterruptedException {
        // For Facebook and "fb1" the base is "Facebook-fb1-", so the lock polled below is
        // "Facebook-fb1-addFriends" under the DNA id.
        String baseOperationId = network.name() + "-" + socialId + "-";
        Actors.pushSocialFriendsActor.tell(new SocialFriendsMessageInput(dnaId, baseOperationId, friends, token), null);
        waitUntil(() -> {
            OperationLockEntity lock = OperationLockEntity.fetchById(dnaId, baseOperationId + "addFriends", token);
            return lock != null && lock.getState() == OperationLockEntity.State.FINISHED;
        }, 10000);
    }

    private int friendsSaved() {
        return SocialFriendsEntity.findAllFriendsSortedByFriendId(dnaId, token).size();
    }

    @Test
    public void pushSavesAFriendListLongerThanOneBatchWholeAndSorted() throws InterruptedException {
        List<SocialFriendsEntity> friends = new ArrayList<>();
        // Sixty friends in descending order, fb-060 down to fb-001. The zero padding makes string
        // order match numeric order, so the read-back list must start at fb-001 and end at fb-060.
        for (int i = 60; i > 0; i--) {
            friends.add(new SocialFriendsEntity(dnaId, String.format("fb-%03d", i)));
        }
        pushFriends(dnaId, SocialNetworks.Facebook, "fb1", token, friends);

        List<SocialFriendsEntity> saved = SocialFriendsEntity.findAllFriendsSortedByFriendId(dnaId, token);
        assertEquals(60, saved.size());
        assertEquals("fb-001", saved.get(0).getFriendId());
        assertEquals("fb-060", saved.get(59).getFriendId());
    }

    @Test
    public void deleteRemovesTheFriendsOnceTheirAddOperationIsFinished() throws InterruptedException {
        pushFriends(dnaId, SocialNetworks.Vkontakte, "vk1", token, friends(dnaId, "vk-1", "vk-2"));

        // "Vkontakte-vk1-" is the base pushFriends built for this network and id, so the delete
        // finds the FINISHED add lock.
        Actors.deleteSocialFriendsActor.tell(new SocialFriendsMessageInput(dnaId, "Vkontakte-vk1-", friends(dnaId, "vk-1", "vk-2"), token), null);
        waitUntil(() -> friendsSaved() == 0, 5000);
    }

    @Test
    public void deleteWaitsWhileTheAddOperationIsStartedAndFresh() throws InterruptedException {
        SocialFriendsEntity.saveList(friends(dnaId, "fb-1"), token);
        // The add lock is started by hand and left STARTED, so the delete has to wait for it.
        OperationLockEntity.startOperation(dnaId, "op-addFriends", token);

        Actors.deleteSocialFriendsActor.tell(new SocialFriendsMessageInput(dnaId, "op-", friends(dnaId, "fb-1"), token), null);
        // After 1.5 s the friend must still be there, showing that the delete is waiting.
        Thread.sleep(1500);
        assertEquals(1, friendsSaved());

        // Finishing the lock lets the waiting delete go ahead within 10 s.
        OperationLockEntity.finishOperation(dnaId, "op-addFriends", token);
        waitUntil(() -> friendsSaved() == 0, 10000);
    }

    @Test
    public void deleteDoesNotWaitForAnAddOperationStartedOverAnHourAgo() throws InterruptedException {
        SocialFriendsEntity.saveList(friends(dnaId, "fb-1"), token);
        Map<String, AttributeValue> lock = new HashMap<>();
        lock.put("DNA_ID", new AttributeValue(dnaId));
        lock.put("OPERATION_ID", new AttributeValue("op-addFriends"));
        lock.put("STATE", new AttributeValue("STARTED"));
        // The lock row is written directly with a state change time 61 minutes back, so the delete
        // must not wait for it.
        lock.put("LAST_TIME_STATE_WAS_CHANGED", new AttributeValue(LocalDateTime.now().minusMinutes(61).toString()));
        Dynamo.client.putItem(Dynamo.getFinalTableName(OperationLockEntity.class), lock);

        Actors.deleteSocialFriendsActor.tell(new SocialFriendsMessageInput(dnaId, "op-", friends(dnaId, "fb-1"), token), null);
        waitUntil(() -> friendsSaved() == 0, 3000);
    }
}
