/*
 * Holds an immutable DNA account profile, reads it by id one at a time or in a batch, and converts
 * it to and from a DynamoDB item. Its table is keyed by ID and APPLICATION: reads take the
 * application from the token, while toAttributeMap writes the application field. toAttributeMap
 * and fromAttributeMap use the same attribute names, so a null field is left out of the item and
 * read back as null.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;

import constants.SocialNetworks;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;

public class DnaUserProfileEntity {
    private final String accountId;
    private final String name;
    private final String gender;
    private final String locale;
    private final String email;
    private final String pictureUrl;
    /**
     * Written as a number attribute and read back with getLong.
     */
    private final Long scores;
    private final String fbAccountId;
    /**
     * The attach and creation times are stored as LocalDateTime strings.
     */
    private final LocalDateTime timeWhenFbWasAttached;
    private final Boolean fbActive;
    private final String vkAccountId;
    private final LocalDateTime timeWhenVkWasAttached;
    private final Boolean vkActive;
    private final LocalDateTime timeWhenAccountWasCreated;
    /**
     * Stored by enum name and turned back with valueOf.
     */
    private final SocialNetworks mainSocialNetwork;
    /**
     * Range key of the profile table, next to ID.
     */
    private final String application;

    /**
     * Stores every argument as given, nulls included, with no checks.
     */
    public DnaUserProfileEntity(String accountId, String name, String gender, String locale, String email, String pictureUrl, Long scores,
                                String fbAccountId, LocalDateTime timeWhenFbWasAttached, Boolean fbActive,
                                String vkAccountId, LocalDateTime timeWhenVkWasAttached, Boolean vkActive,
                                LocalDateTime timeWhenAccountWasCreated, SocialNetworks mainSocialNetwork, String application) {
        this.accountId = accountId;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.scores = scores;
        this.fbAccountId = fbAccountId;
        this.timeWhenFbWasAttached = timeWhenFbWasAttached;
        this.fbActive = fbActive;
        this.vkAccountId = vkAccountId;
        this.timeWhenVkWasAttached = timeWhenVkWasAttached;
        this.vkActive = vkActive;
        this.timeWhenAccountWasCreated = timeWhenAccountWasCreated;
        this.mainSocialNetwork = mainSocialNetwork;
        this.application = application;
    }

    /**
     * Returns null when no item exists for this id under the token's source application; the same
     * id under another application is a separate item.
     */
    public static DnaUserProfileEntity fetchById(String dnaId, Token token) {
        Map<String, AttributeValue> item = Dynamo.client.getItem(new GetItemRequest(Dynamo.getFinalTableName(DnaUserProfileEntity.class), keyMap(dnaId, token))).getItem();
        return item == null ? null : fromAttributeMap(item);
    }

    /**
     * Results are not in the order of dnaIds, and ids with no stored profile are left out. With an
     * empty dnaIds, splitIntoRequests makes no chunk, batchGet returns an empty map and the result
     * is an empty list.
     */
    public static List<DnaUserProfileEntity> fetchByIdList(List<String> dnaIds, Token token) {
        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        for (String dnaId : dnaIds) {
            keys.add(keyMap(dnaId, token));
        }
        String tableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
        Map<String, List<Map<String, AttributeValue>>> tableKeys = new HashMap<>();
        tableKeys.put(tableName, keys);
        List<DnaUserProfileEntity> profiles = new ArrayList<>();
        // getOrDefault covers the case where batchGet found nothing and so has no entry for the
        // table.
        for (Map<String, AttributeValue> item : DynamoCommon.batchGet(tableKeys, token).getOrDefault(tableName, new ArrayList<>())) {
            profiles.add(fromAttributeMap(item));
        }
        return profiles;
    }

    private static Map<String, AttributeValue> keyMap(String dnaId, Token token) {
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(dnaId));
        key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));
        return key;
    }

    /**
     * ID and APPLICATION form the key and must be non-null for a put of this item to be accepted.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        Map<String, AttributeValue> item = new HashMap<>();
        DynamoCommon.putIfNotNull(item, "ID", accountId);
        DynamoCommon.putIfNotNull(item, "APPLICATION", application);
        DynamoCommon.putIfNotNull(item, "NAME", name);
        DynamoCommon.putIfNotNull(item, "GENDER", gender);
        DynamoCommon.putIfNotNull(item, "LOCALE", locale);
        DynamoCommon.putIfNotNull(item, "EMAIL", email);
        DynamoCommon.putIfNotNull(item, "PICTURE_URL", pictureUrl);
        DynamoCommon.putIfNotNull(item, "SCORES", scores);
        DynamoCommon.putIfNotNull(item, "FB_ACCOUNT_ID", fbAccountId);
        // A LocalDateTime goes through toString, which getTime parses back.
        DynamoCommon.putIfNotNull(item, "TIME_WHEN_FB_WAS_ATTACHED", timeWhenFbWasAttached);
        DynamoCommon.putIfNotNull(item, "FB_ACTIVE", fbActive);
        DynamoCommon.putIfNotNull(item, "VK_ACCOUNT_ID", vkAccountId);
        DynamoCommon.putIfNotNull(item, "TIME_WHEN_VK_WAS_ATTACHED", timeWhenVkWasAttached);
        DynamoCommon.putIfNotNull(item, "VK_ACTIVE", vkActive);
        DynamoCommon.putIfNotNull(item, "TIME_WHEN_ACCOUNT_WAS_CREATED", timeWhenAccountWasCreated);
        // The enum is written as its name string.
        DynamoCommon.putIfNotNull(item, "MAIN_SOCIAL_NETWORK", mainSocialNetwork);
        return item;
    }

    /**
     * The network name is read first so a missing one stays null instead of reaching valueOf,
     * where an unknown name throws IllegalArgumentException.
     */
    public static DnaUserProfileEntity fromAttributeMap(Map<String, AttributeValue> item) {
        String mainSocialNetwork = DynamoCommon.getString(item, "MAIN_SOCIAL_NETWORK");
        return new DnaUserProfileEntity(DynamoCommon.getString(item, "ID"), DynamoCommon.getString(item, "NAME"), DynamoCommon.getString(item, "GENDER"),
                DynamoCommon.getString(item, "LOCALE"), DynamoCommon.getString(item, "EMAIL"), DynamoCommon.getString(item, "PICTURE_URL"), DynamoCommon.getLong(item, "SCORES"),
                DynamoCommon.getString(item, "FB_ACCOUNT_ID"), DynamoCommon.getTime(item, "TIME_WHEN_FB_WAS_ATTACHED"), DynamoCommon.getBoolean(item, "FB_ACTIVE"),
                DynamoCommon.getString(item, "VK_ACCOUNT_ID"), DynamoCommon.getTime(item, "TIME_WHEN_VK_WAS_ATTACHED"), DynamoCommon.getBoolean(item, "VK_ACTIVE"),
                DynamoCommon.getTime(item, "TIME_WHEN_ACCOUNT_WAS_CREATED"), mainSocialNetwork == null ? null : SocialNetworks.valueOf(mainSocialNetwork),
                DynamoCommon.getString(item, "APPLICATION"));
    }

    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getLocale() {
        return locale;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public Long getScores() {
        return scores;
    }

    public String getFbAccountId() {
        return fbAccountId;
    }

    public LocalDateTime getTimeWhenFbWasAttached() {
        return timeWhenFbWasAttached;
    }

    /**
     * Boxed: null when FB_ACTIVE was absent from the stored item.
     */
    public Boolean isFbActive() {
        return fbActive;
    }

    public String getVkAccountId() {
        return vkAccountId;
    }

    public LocalDateTime getTimeWhenVkWasAttached() {
        return timeWhenVkWasAttached;
    }

    public Boolean isVkActive() {
        return vkActive;
    }

    public LocalDateTime getTimeWhenAccountWasCreated() {
        return timeWhenAccountWasCreated;
    }

    public SocialNetworks getMainSocialNetwork() {
        return mainSocialNetwork;
    }

    public String getApplication() {
        return application;
    }
}
