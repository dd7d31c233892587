/*
 * Drives a whole disable-network scenario end to end. It writes a DNA profile and eight Facebook
 * and VKontakte entities in one batch, then pushes friends through the push actor and waits on
 * each add lock. Next it loads the full account container, disables Facebook through
 * DnaAccountService, and polls until at most two friends remain. It prints the state before and
 * after, then shuts down the actor system and the Dynamo client so the program can end.
 */
package example;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.Lists;

import constants.SocialNetworks;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.DnaUserProfileEntity;
import db.model.OperationLockEntity;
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

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;

import scala.concurrent.duration.Duration;

import services.DnaAccountService;
import services.RegistratorService.AccountContainer;

import util.actors.Actors;
import util.actors.SocialFriendsMessageInput;

// Writes a DNA account with Facebook and VKontakte attached, disables Facebook and prints what changed.
// Run it after stubs/start.sh: mvn -q compile exec:java
public class DisableNetworkExample {

    public static void main(String[] args) throws InterruptedException {
        // The millisecond timestamp makes each run use a fresh DNA id, so rows from earlier runs
        // do not mix in; the social ids are derived from it, for example "fbdna-1700" for
        // "dna-1700".
        String dnaId = "dna-" + System.currentTimeMillis();
        String fbId = "fb" + dnaId;
        String vkId = "vk" + dnaId;
        Token token = new Token(dnaId, "dna-web");
        String application = token.getSourceApplication();
        LocalDateTime now = LocalDateTime.now();

        // 1. the DNA account, scored from both networks, and the eight social entities
        DnaUserProfileEntity profile = new DnaUserProfileEntity(dnaId, "Ivan Petrov", "male", "ru_RU", "ivan@example.org", "http://example.org/ivan.png", 170L,
                fbId, now, Boolean.TRUE, vkId, now, Boolean.TRUE, now, SocialNetworks.Facebook, application);
        // Maps each final table name to the items to write there. Each put replaces the list for
        // its key, so one item per entity class is written.
        Map<String, List<Map<String, AttributeValue>>> tableItems = new HashMap<>();
        tableItems.put(Dynamo.getFinalTableName(DnaUserProfileEntity.class), Lists.newArrayList(profile.toAttributeMap()));
        for (SocialAccountEntity entity : new SocialAccountEntity[]{
                new FacebookUserProfileEntity(fbId, application, dnaId, "Ivan Petrov", "male", "ru_RU", "ivan@example.org", "http://example.org/fb.png"),
                new FacebookInfluenceEntity(fbId, application, 120.0), new FacebookProfileMetaInfo(fbId, application), new FacebookTokenEntity(fbId, application),
                new VkontakteUserProfileEntity(vkId, application, dnaId, "Ivan Petrov", "male", "ru_RU", "ivan@example.org", "http://example.org/vk.png"),
                new VkontakteInfluenceEntity(vkId, application, 50.0), new VkontakteProfileMetaInfo(vkId, application), new VkontakteTokenEntity(vkId, application)}) {
            tableItems.put(Dynamo.getFinalTableName(entity.getClass()), Lists.newArrayList(entity.toAttributeMap()));
        }
        // One batch call writes all nine items, so the profile and every social entity exist
        // before friends are pushed or the container is read.
        DynamoCommon.batchWrite(tableItems, token);

        // 2. a few friends of each network, pushed with the base operation id that disableNetwork uses
        pushFriends(dnaId, SocialNetworks.Facebook, fbId, token, "anna", "boris", "olga");
        pushFriends(dnaId, SocialNetworks.Vkontakte, vkId, token, "pavel", "maria");

        // Reads back everything tied to the profile's DNA id into a fresh container, so the
        // "before" line shows both influence values and the pushed friends.
        AccountContainer container = DnaAccountService.fillContainerWithAllInfoBasedOnDnaAccountInIt(
                AccountContainer.cleanAccountContainer("LEVEL1_ACCOUNT_SOURCE").withDnaUserProfileEntity(profile), true, token);
        System.out.println("before : " + describe(container.getDnaUserProfileEntity()) + ", facebook influence " + container.getFacebookInfluenceEntity().getInfluence()
                + ", vkontakte influence " + container.getVkontakteInfluenceEntity().getInfluence() + ", friends " + friendIds(container.getSocialFriendsEntityList()));

        // 3. disable Facebook
        DnaUserProfileEntity newProfile = DnaAccountService.disableNetwork(dnaId, SocialNetworks.Facebook, token);
        System.out.println("after  : " + describe(newProfile));

        // 4. the delete actor runs once the add operation is finished
        List<SocialFriendsEntity> friendsLeft = SocialFriendsEntity.findAllFriendsSortedByFriendId(dnaId, token);
        for (int i = 0; i < 100 && friendsLeft.size() > 2; i++) {
            Thread.sleep(100);
            friendsLeft = SocialFriendsEntity.findAllFriendsSortedByFriendId(dnaId, token);
        }
        System.out.println("friends left : " + friendIds(friendsLeft));

        // The actor system is stopped and awaited for up to 10 seconds before the Dynamo client is
        // closed, so actors still writing can finish first.
        Actors.actorSystem.shutdown();
        Actors.actorSystem.awaitTermination(Duration.create(10, TimeUnit.SECONDS));
        Dynamo.client.shutdown();
    }

    /**
     * Sends the friends to the push actor, then blocks until the add operation's lock reaches
     * FINISHED. It gives up silently after 100 polls of 100 ms each.
     */
    private static void pushFriends(String dnaId, SocialNetworks network, String socialId, Token token, String... friendNames) throws InterruptedException {
        List<SocialFriendsEntity> friends = new ArrayList<>();
        for (String friendName : friendNames) {
            // Friend ids carry the network's table prefix, so friends of different networks stay
            // distinct under the one DNA id.
            friends.add(new SocialFriendsEntity(dnaId, network.getTableIdPrefix() + friendName));
        }
        // For Facebook and "fbdna-1700" this gives "Facebook-fbdna-1700-", and the lock polled
        // below is "Facebook-fbdna-1700-addFriends".
        String baseOperationId = network.name() + "-" + socialId + "-";
        // The null sender means the actor has no one to reply to; completion is observed only
        // through the lock.
        Actors.pushSocialFriendsActor.tell(new SocialFriendsMessageInput(dnaId, baseOperationId, friends, token), null);
        OperationLockEntity lock = null;
        // The lock is null until the first fetch, so the loop always sleeps and fetches at least
        // once.
        for (int i = 0; i < 100 && (lock == null || lock.getState() != OperationLockEntity.State.FINISHED); i++) {
            Thread.sleep(100);
            lock = OperationLockEntity.fetchById(dnaId, baseOperationId + "addFriends", token);
        }
    }

    private static String describe(DnaUserProfileEntity profile) {
        return profile.getName() + " scores " + profile.getScores() + ", facebook " + profile.getFbAccountId()
                + ", vkontakte " + profile.getVkAccountId() + ", main network " + profile.getMainSocialNetwork();
    }

    /**
     * Keeps the order of the given list, so sorted input prints sorted ids.
     */
    private static List<String> friendIds(List<SocialFriendsEntity> friends) {
        List<String> ids = new ArrayList<>();
        for (SocialFriendsEntity friend : friends) {
            ids.add(friend.getFriendId());
        }
        return ids;
    }
}
