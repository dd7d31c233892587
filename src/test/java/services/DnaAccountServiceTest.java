/*
 * Integration tests for DnaAccountService that run against live DynamoDB tables and the Redis
 * server named in the "redis" config. Each test writes fresh accounts under random ids with
 * writeAccount, may push social friends through the friends actors with pushFriends, calls one
 * service method, then reads the tables back directly through item, countItems and counter. Saving
 * and deleting social friends happen asynchronously, so friend checks poll with waitUntil or sleep
 * first. Disabling a network under ourToken's application is expected to write history and events,
 * lower the counters and clean Redis. Under otherToken's application none of these side effects is
 * expected.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static util.actors.SocialFriendsWorkersTest.friends;
import static util.actors.SocialFriendsWorkersTest.pushFriends;
import static util.actors.SocialFriendsWorkersTest.waitUntil;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.google.common.collect.Lists;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import constants.SocialNetworks;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.CounterEntity;
import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;
import db.model.DnaUserProfileHistoryEntity;
import db.model.EventEntity;
import db.model.FriendsEntity;
import db.model.SocialAccountEntity;
import db.model.SocialFriendsEntity;
import db.model.fb.FacebookInfluenceEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.fb.FacebookTokenEntity;
import db.model.fb.FacebookUserProfileEntity;
import db.model.vk.VkontakteInfluenceEntity;
import db.model.vk.VkontakteProfileMetaInfo;
import db.model.vk.VkontakteTokenEntity;
import db.model.vk.VkontakteUserProfileEntity;

import exceptions.EntityNotFoundException;

import identity.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.LocalDateTime;
import org.junit.Test;

import redis.clients.jedis.Jedis;

import services.RegistratorService.AccountContainer;

public class DnaAccountServiceTest {
    private static final Config redis = ConfigFactory.load().getConfig("redis");
    /**
     * The two tokens share the caller and differ only in source application, which is what decides
     * whether the side effects of disabling a network happen (see the test for another
     * application).
     */
    private final Token ourToken = new Token("caller", "dna-web");
    private final Token otherToken = new Token("caller", "partner-app");

    // a DNA account with the networks whose influence is given attached, as registration writes it
    static DnaUserProfileEntity writeAccount(Double fbInfluence, Double vkInfluence, Token token) {
        // A random id per call gives every test its own rows, so data left by earlier runs or
        // other tests can't match; both social ids are built from it.
        String dnaId = UUID.randomUUID().toString();
        String app = token.getSourceApplication();
        // A null influence means that network is not attached: its id stays null, and in the
        // profile below its attach time and flag are null too.
        String fbId = fbInfluence == null ? null : "fb" + dnaId;
        String vkId = vkInfluence == null ? null : "vk" + dnaId;
        LocalDateTime now = LocalDateTime.now();
        // Scores are the sum of the attached influences, truncated to long: 120.0 and 50.0 give
        // 170, and null and 50.0 give 50. The main network is Facebook when a Facebook id exists
        // and Vkontakte otherwise, even when neither network is attached.
        DnaUserProfileEntity profile = new DnaUserProfileEntity(dnaId, "Name " + dnaId, "female", "en_US", "a@example.org", "http://example.org/a.png",
                (long) ((fbId == null ? 0 : fbInfluence) + (vkId == null ? 0 : vkInfluence)), fbId, fbId == null ? null : now, fbId == null ? null : Boolean.TRUE,
                vkId, vkId == null ? null : now, vkId == null ? null : Boolean.TRUE, now, fbId == null ? SocialNetworks.Vkontakte : SocialNetworks.Facebook, app);
        List<SocialAccountEntity> entities = new ArrayList<>();
        if (fbId != null) {
            // Each attached network gets four rows: user profile, influence, meta info and token,
            // all keyed by the social id and the application.
            entities.addAll(Lists.newArrayList(new FacebookUserProfileEntity(fbId, app, dnaId, "Fb " + dnaId, "female", "en_US", "a@example.org", "http://example.org/fb.png"),
                    new FacebookInfluenceEntity(fbId, app, fbInfluence), new FacebookProfileMetaInfo(fbId, app), new FacebookTokenEntity(fbId, app)));
        }
        if (vkId != null) {
            entities.addAll(Lists.newArrayList(new VkontakteUserProfileEntity(vkId, app, dnaId, "Vk " + dnaId, "female", "ru_RU", "a@example.org", "http://example.org/vk.png"),
                    new VkontakteInfluenceEntity(vkId, app, vkInfluence), new VkontakteProfileMetaInfo(vkId, app), new VkontakteTokenEntity(vkId, app)));
        }
        // One list per table name; because the map is keyed by table, a second entity of the same
        // class would replace the first rather than be added to it.
        Map<String, List<Map<String, AttributeValue>>> tableItems = new HashMap<>();
        tableItems.put(Dynamo.getFinalTableName(DnaUserProfileEntity.class), Lists.newArrayList(profile.toAttributeMap()));
        for (SocialAccountEntity entity : entities) {
            tableItems.put(Dynamo.getFinalTableName(entity.getClass()), Lists.newArrayList(entity.toAttributeMap()));
        }
        // A single batch write covers the profile and every social row, under the given token.
        DynamoCommon.batchWrite(tableItems, token);
        return profile;
    }

    /**
     * Reads one row by its ID and APPLICATION key, bypassing the service; a missing row gives
     * null, which is how the tests prove that rows were deleted.
     */
    private static Map<String, AttributeValue> item(Class<?> entityClass, String id, Token token) {
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue(id));
        key.put("APPLICATION", new AttributeValue(token.getSourceApplication()));
        return Dynamo.client.getItem(Dynamo.getFinalTableName(entityClass), key).getItem();
    }

    /**
     * Counts the items whose hash key equals the value with an EQ key condition; used for tables
     * with many rows per account, such as history (ID) and events (DNA_ID).
     */
    private static int countItems(Class<?> entityClass, String hashKey, String value) {
        return Dynamo.client.query(new QueryRequest(Dynamo.getFinalTableName(entityClass)).withKeyConditions(Collections.singletonMap(hashKey,
                new Condition().withComparisonOperator(ComparisonOperator.EQ).withAttributeValueList(new AttributeValue(value))))).getCount();
    }

    /**
     * Reads the numeric COUNT attribute of a counter row, treating a missing row as 0.
     */
    private static long counter(String name) {
        Map<String, AttributeValue> item = Dynamo.client.getItem(Dynamo.getFinalTableName(CounterEntity.class), Collections.singletonMap("ID", new AttributeValue(name))).getItem();
        return item == null ? 0 : Long.parseLong(item.get("COUNT").getN());
    }

    /**
     * Keeps the list's order, so comparing the result with an expected list also checks the sort
     * order.
     */
    private static List<String> friendIds(List<? extends FriendsEntity> friends) {
        List<String> ids = new ArrayList<>();
        for (FriendsEntity friend : friends) {
            ids.add(friend.getFriendId());
        }
        return ids;
    }

    /**
     * A clean container for the given source name with only the DNA profile set, which is what the
     * fill methods start from.
     */
    private static AccountContainer containerOf(DnaUserProfileEntity profile, String source) {
        return AccountContainer.cleanAccountContainer(source).withDnaUserProfileEntity(profile);
    }

    @Test
    public void disableNetworkDetachesFacebook() throws InterruptedException {
        // Both networks attached: stored scores are 120 + 50 = 170.
        DnaUserProfileEntity profile = writeAccount(120.0, 50.0, ourToken);
        String dnaId = profile.getAccountId();
        String fbId = profile.getFbAccountId();
        // pushFriends returns only once the add operation is FINISHED, so the friends of both
        // networks exist before the disable call.
        pushFriends(dnaId, SocialNetworks.Facebook, fbId, ourToken, friends(dnaId, "fb-1", "fb-2"));
        pushFriends(dnaId, SocialNetworks.Vkontakte, profile.getVkAccountId(), ourToken, friends(dnaId, "vk-1"));
        try (Jedis jedis = new Jedis(redis.getString("host"), redis.getInt("port"))) {
            // Puts the Facebook account into Redis the way the disable call is expected to find
            // it: a member of the set and a key with the "fb-" prefix of SocialNetworks.Facebook.
            jedis.sadd("fb-accounts-inside-redis", fbId);
            jedis.set("fb-" + fbId, "account");
            // The counters are shared by every test, so they are read just before the call and the
            // test checks a decrease of exactly one rather than an absolute value.
            long accounts = counter("created-fb-accounts");
            long accountsOfApp = counter("created-fb-accounts-dna-web");

            DnaUserProfileEntity newProfile = DnaAccountService.disableNetwork(dnaId, SocialNetworks.Facebook, ourToken);

            // 170 - 120 leaves 50, and with Facebook gone the main network falls back to
            // Vkontakte.
            assertEquals(50L, (long) newProfile.getScores());
            assertNull(newProfile.getFbAccountId());
            assertEquals(profile.getVkAccountId(), newProfile.getVkAccountId());
            assertEquals(SocialNetworks.Vkontakte, newProfile.getMainSocialNetwork());
            // The returned profile must match what was stored, attribute for attribute.
            assertEquals(newProfile.toAttributeMap(), DnaUserProfileEntity.fetchById(dnaId, ourToken).toAttributeMap());
            assertEquals(1, countItems(DnaUserProfileHistoryEntity.class, "ID", dnaId));
            // One event per changed profile field.
            assertEquals(3, countItems(EventEntity.class, "DNA_ID", dnaId)); // SCORES, FB_ACCOUNT_ID, MAIN_SOCIAL_NETWORK
            // All four Facebook rows must be gone, while the Vkontakte profile row stays.
            for (Class<?> entityClass : Lists.newArrayList(FacebookUserProfileEntity.class, FacebookInfluenceEntity.class, FacebookProfileMetaInfo.class, FacebookTokenEntity.class)) {
                assertNull(item(entityClass, fbId, ourToken));
            }
            assertEquals(profile.getVkAccountId(), item(VkontakteUserProfileEntity.class, profile.getVkAccountId(), ourToken).get("ID").getS());
            assertEquals(accounts - 1, counter("created-fb-accounts"));
            assertEquals(accountsOfApp - 1, counter("created-fb-accounts-dna-web"));
            assertFalse(jedis.sismember("fb-accounts-inside-redis", fbId));
            assertFalse(jedis.exists("fb-" + fbId));
            // Deleting friends is asynchronous, so the test polls for up to 5 s until only the
            // Vkontakte friend is left.
            waitUntil(() -> friendIds(SocialFriendsEntity.findAllFriendsSortedByFriendId(dnaId, ourToken)).equals(Lists.newArrayList("vk-1")), 5000);
        }
    }

    @Test(expected = EntityNotFoundException.class)
    public void disableNetworkOfAnUnknownAccount() {
        // An id that has no profile row must raise EntityNotFoundException.
        DnaAccountService.disableNetwork("no-such-account", SocialNetworks.Facebook, ourToken);
    }

    @Test
    public void disableNetworkThatIsNotAttachedGivesTheProfileBackUnchanged() {
        DnaUserProfileEntity vkOnly = writeAccount(null, 50.0, ourToken);
        // Disabling a network the account does not have must return and store the profile
        // unchanged and write no events.
        assertEquals(vkOnly.toAttributeMap(), DnaAccountService.disableNetwork(vkOnly.getAccountId(), SocialNetworks.Facebook, ourToken).toAttributeMap());
        assertEquals(vkOnly.toAttributeMap(), DnaUserProfileEntity.fetchById(vkOnly.getAccountId(), ourToken).toAttributeMap());
        assertEquals(0, countItems(EventEntity.class, "DNA_ID", vkOnly.getAccountId()));
    }

    @Test
    public void disableTheOnlyNetworkKeepsTheAccountWithNoNetwork() {
        DnaUserProfileEntity vkOnly = writeAccount(null, 50.0, ourToken);
        // Removing the last network keeps the DNA account: scores drop to 0, the name stays, and
        // the main network and the Vkontakte rows are cleared.
        DnaUserProfileEntity newProfile = DnaAccountService.disableNetwork(vkOnly.getAccountId(), SocialNetworks.Vkontakte, ourToken);
        assertEquals(0L, (long) newProfile.getScores());
        assertEquals(vkOnly.getName(), newProfile.getName());
        assertNull(newProfile.getVkAccountId());
        assertNull(newProfile.getMainSocialNetwork());
        assertNull(item(VkontakteUserProfileEntity.class, vkOnly.getVkAccountId(), ourToken));
    }

    @Test
    public void disableNetworkForAnotherApplicationKeepsHistoryEventsFriendsAndRedis() throws InterruptedException {
        // Same setup as the first test, but under the partner application.
        DnaUserProfileEntity profile = writeAccount(120.0, 50.0, otherToken);
        String dnaId = profile.getAccountId();
        String vkId = profile.getVkAccountId();
        pushFriends(dnaId, SocialNetworks.Vkontakte, vkId, otherToken, friends(dnaId, "vk-1"));
        try (Jedis jedis = new Jedis(redis.getString("host"), redis.getInt("port"))) {
            jedis.sadd("vk-accounts-inside-redis", vkId);

            DnaUserProfileEntity newProfile = DnaAccountService.disableNetwork(dnaId, SocialNetworks.Vkontakte, otherToken);

            // Scores still drop from 170 to 120 and the Vkontakte influence row is deleted, but no
            // history, no events and no Redis change are expected.
            assertEquals(120L, (long) newProfile.getScores());
            assertNull(item(VkontakteInfluenceEntity.class, vkId, otherToken));
            assertEquals(0, countItems(DnaUserProfileHistoryEntity.class, "ID", dnaId));
            assertEquals(0, countItems(EventEntity.class, "DNA_ID", dnaId));
            assertTrue(jedis.sismember("vk-accounts-inside-redis", vkId));
            // Here the check is that nothing happens, which polling can't show, so the test waits
            // a fixed 500 ms before checking that the friend is still there.
            Thread.sleep(500);
            assertEquals(1, SocialFriendsEntity.findAllFriendsSortedByFriendId(dnaId, otherToken).size());
        }
    }

    // an account with friends fb-1 and vk-1 and a DNA friend
    private DnaUserProfileEntity accountWithFriends() {
        DnaUserProfileEntity profile = writeAccount(120.0, 50.0, ourToken);
        // Saved directly, not through the actors, so no wait is needed; they are saved out of
        // order so the fill tests can check sorting (fb-1 before vk-1).
        SocialFriendsEntity.saveList(friends(profile.getAccountId(), "vk-1", "fb-1"), ourToken);
        DnaFriendsEntity.saveList(Lists.newArrayList(new DnaFriendsEntity(profile.getAccountId(), "friend-dna")), ourToken);
        return profile;
    }

    /**
     * Checks that all eight social entities were loaded; the ids end with the DNA id because
     * writeAccount builds them as "fb" or "vk" plus that id.
     */
    private static void assertSocialEntitiesFilled(AccountContainer container) {
        DnaUserProfileEntity profile = container.getDnaUserProfileEntity();
        assertEquals(120.0, container.getFacebookInfluenceEntity().getInfluence(), 0);
        assertEquals(50.0, container.getVkontakteInfluenceEntity().getInfluence(), 0);
        assertEquals("Fb " + profile.getAccountId(), container.getFacebookUserProfileEntity().getName());
        assertEquals("Vk " + profile.getAccountId(), container.getVkontakteUserProfileEntity().getName());
        for (SocialAccountEntity entity : Lists.newArrayList(container.getFacebookProfileMetaInfo(), container.getFacebookTokenEntity(),
                container.getVkontakteProfileMetaInfo(), container.getVkontakteTokenEntity())) {
            assertTrue(entity.getAccountId().endsWith(profile.getAccountId()));
        }
    }

    @Test
    public void fillContainerLoadsTheSocialEntitiesAndAllFriends() {
        DnaUserProfileEntity profile = accountWithFriends();

        // With the flag set to true, both friend lists are expected: the social friends sorted by
        // friend id and the DNA friends.
        AccountContainer container = DnaAccountService.fillContainerWithAllInfoBasedOnDnaAccountInIt(containerOf(profile, "LEVEL1_ACCOUNT_SOURCE"), true, ourToken);

        assertSocialEntitiesFilled(container);
        assertEquals(Lists.newArrayList("fb-1", "vk-1"), friendIds(container.getSocialFriendsEntityList()));
        assertEquals(Lists.newArrayList("friend-dna"), friendIds(container.getDnaFriendsEntityList()));
    }

    @Test
    public void fillContainerWithSocialFriendsOfOneNetworkOnly() {
        DnaUserProfileEntity profile = accountWithFriends();

        // Only the Vkontakte social friend is expected, and the DNA friends list stays null.
        AccountContainer container = DnaAccountService.fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly(
                containerOf(profile, "LEVEL1_ACCOUNT_SOURCE"), SocialNetworks.Vkontakte, ourToken);

        assertSocialEntitiesFilled(container);
        assertEquals(Lists.newArrayList("vk-1"), friendIds(container.getSocialFriendsEntityList()));
        assertNull(container.getDnaFriendsEntityList());
    }

    // a user state account with Facebook and VKontakte friends, both of them DNA friends too, split for Facebook
    private Map<String, AccountContainer> userStateAccountSplitForFacebook() throws InterruptedException {
        // The two friend accounts each have one network, 10.0 influence each.
        DnaUserProfileEntity userState = writeAccount(120.0, 50.0, ourToken);
        String dnaId = userState.getAccountId();
        DnaUserProfileEntity fbFriend = writeAccount(10.0, null, ourToken);
        DnaUserProfileEntity vkFriend = writeAccount(null, 10.0, ourToken);
        // The friend ids are the network prefix plus each friend's social account id, all pushed
        // under the user state's Facebook operation.
        pushFriends(dnaId, SocialNetworks.Facebook, userState.getFbAccountId(), ourToken, friends(dnaId, "fb-" + fbFriend.getFbAccountId(), "vk-" + vkFriend.getVkAccountId()));
        // Both friend accounts are DNA friends as well, so the split has to decide which DNA
        // friend belongs to the Facebook side.
        DnaFriendsEntity.saveList(Lists.newArrayList(new DnaFriendsEntity(dnaId, fbFriend.getAccountId()), new DnaFriendsEntity(dnaId, vkFriend.getAccountId())), ourToken);

        AccountContainer full = DnaAccountService.fillContainerWithAllInfoBasedOnDnaAccountInIt(containerOf(userState, "USER_STATE_SOURCE"), true, ourToken);
        // The result is keyed by source name; the tests read USER_STATE_SOURCE and
        // FRIENDS_ONLY_SOURCE from it.
        return DnaAccountService.createContainerWithFriendsOnlyRelatedToSocialNetwork(full, SocialNetworks.Facebook, ourToken);
    }

    @Test
    public void createContainerWithFriendsOfOneNetworkAndTheDnaFriendsBehindThem() throws InterruptedException {
        Map<String, AccountContainer> containers = userStateAccountSplitForFacebook();

        AccountContainer full = containers.get("USER_STATE_SOURCE");
        AccountContainer friendsOnly = containers.get("FRIENDS_ONLY_SOURCE");
        // The full container keeps both social friends, while the friends-only one keeps just the
        // fb- friend.
        assertEquals(2, full.getSocialFriendsEntityList().size());
        List<String> socialFriendIds = friendIds(friendsOnly.getSocialFriendsEntityList());
        assertEquals(1, socialFriendIds.size());
        assertTrue(socialFriendIds.get(0).startsWith("fb-"));
        String fbFriendDnaId = friendIds(friendsOnly.getDnaFriendsEntityList()).get(0);
        // The single DNA friend left must be the account whose Facebook id is behind that fb-
        // friend.
        assertEquals(socialFriendIds.get(0), "fb-" + DnaUserProfileEntity.fetchById(fbFriendDnaId, ourToken).getFbAccountId());
        assertEquals(1, friendsOnly.getDnaFriendsEntityList().size());
    }

    @Test
    public void remapMovesTheFacebookAccountToTheLevel1Account() throws InterruptedException {
        Map<String, AccountContainer> containers = userStateAccountSplitForFacebook();
        DnaUserProfileEntity userState = containers.get("USER_STATE_SOURCE").getDnaUserProfileEntity();
        AccountContainer friendsOnly = containers.get("FRIENDS_ONLY_SOURCE");
        // Level 1 account with Vkontakte only, 30 influence.
        DnaUserProfileEntity level1 = writeAccount(null, 30.0, ourToken);
        String level1Id = level1.getAccountId();
        // Adding the level 1 container to the map gives remap all three sources it reads.
        containers.put("LEVEL1_ACCOUNT_SOURCE", DnaAccountService.fillContainerWithAllInfoBasedOnDnaAccountInIt(containerOf(level1, "LEVEL1_ACCOUNT_SOURCE"), true, ourToken));

        AccountContainer result = DnaAccountService.remapAccountFromBasedOnUserStateToBasedOnLevel1(containers, SocialNetworks.Facebook, ourToken);

        DnaUserProfileEntity newLevel1 = result.getDnaUserProfileEntity();
        // The level 1 account gains the Facebook influence: 30 + 120 = 150. The user state keeps
        // 170 - 120 = 50.
        assertEquals(150L, (long) newLevel1.getScores());
        assertEquals(userState.getFbAccountId(), newLevel1.getFbAccountId());
        assertEquals(level1.getVkAccountId(), newLevel1.getVkAccountId());
        assertEquals(newLevel1.toAttributeMap(), DnaUserProfileEntity.fetchById(level1Id, ourToken).toAttributeMap());
        DnaUserProfileEntity newUserState = DnaUserProfileEntity.fetchById(userState.getAccountId(), ourToken);
        assertEquals(50L, (long) newUserState.getScores());
        assertNull(newUserState.getFbAccountId());
        // The Facebook profile row now points at the level 1 account through DNA_ID.
        assertEquals(level1Id, item(FacebookUserProfileEntity.class, userState.getFbAccountId(), ourToken).get("DNA_ID").getS());
        // The DNA friends of the friends-only container move to the level 1 account.
        assertEquals(friendIds(friendsOnly.getDnaFriendsEntityList()), friendIds(DnaFriendsEntity.findAllFriendsSortedByFriendId(level1Id, ourToken)));
        // The total is summed over both accounts, so the test does not fix which account gets
        // which history row.
        assertEquals(2, countItems(DnaUserProfileHistoryEntity.class, "ID", level1Id) + countItems(DnaUserProfileHistoryEntity.class, "ID", userState.getAccountId()));
        assertEquals(3, countItems(EventEntity.class, "DNA_ID", level1Id)); // SCORES, FB_ACCOUNT_ID, FRIEND_ADDED
        List<String> movedFriends = friendIds(friendsOnly.getSocialFriendsEntityList());
        // Social friends move asynchronously: the level 1 account must get the Facebook friend,
        // and the user state must keep only its Vkontakte friend.
        waitUntil(() -> friendIds(SocialFriendsEntity.findAllFriendsSortedByFriendId(level1Id, ourToken)).equals(movedFriends)
                && SocialFriendsEntity.findAllFriendsSortedByFriendId(userState.getAccountId(), ourToken).size() == 1, 5000);
    }

    @Test
    public void fetchByIdListFindsMoreProfilesThanOneBatchGetTakes() {
        List<Map<String, AttributeValue>> items = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        // 130 ids is more than the 100 keys one DynamoDB BatchGetItem request accepts, so finding
        // all 130 needs more than one request.
        for (int i = 0; i < 130; i++) {
            ids.add(UUID.randomUUID().toString());
            // Profiles with only an id, 0 scores and the "dna-web" application, which matches
            // ourToken.
            items.add(new DnaUserProfileEntity(ids.get(i), null, null, null, null, null, 0L, null, null, null, null, null, null, null, null, "dna-web").toAttributeMap());
        }
        DynamoCommon.batchWrite(Collections.singletonMap(Dynamo.getFinalTableName(DnaUserProfileEntity.class), items), ourToken);

        assertEquals(130, DnaUserProfileEntity.fetchByIdList(ids, ourToken).size());
    }
}
