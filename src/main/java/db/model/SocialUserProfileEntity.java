/*
 * Base of the social profile entities: adds the DNA_ID of the linked DNA account and the profile
 * fields to the social account item. The map constructor and toAttributeMap use the same attribute
 * names, so a round trip keeps every non-null field. toAttributeMapWithDnaId gives the same item
 * pointed at another DNA account and leaves the object unchanged.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.DynamoCommon;

import java.util.Map;

// a social account's user profile and the DNA_ID of the DNA account it is attached to
public abstract class SocialUserProfileEntity extends SocialAccountEntity {
    /**
     * Link to the DNA account, written as DNA_ID.
     */
    private final String dnaId;
    private final String name;
    private final String gender;
    private final String locale;
    private final String email;
    private final String pictureUrl;

    protected SocialUserProfileEntity(String accountId, String application, String dnaId, String name, String gender, String locale, String email, String pictureUrl) {
        super(accountId, application);
        this.dnaId = dnaId;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
    }

    protected SocialUserProfileEntity(Map<String, AttributeValue> item) {
        this(DynamoCommon.getString(item, "ID"), DynamoCommon.getString(item, "APPLICATION"), DynamoCommon.getString(item, "DNA_ID"),
                DynamoCommon.getString(item, "NAME"), DynamoCommon.getString(item, "GENDER"), DynamoCommon.getString(item, "LOCALE"),
                DynamoCommon.getString(item, "EMAIL"), DynamoCommon.getString(item, "PICTURE_URL"));
    }

    // the attributes of this profile with the DNA_ID of another DNA account
    protected Map<String, AttributeValue> toAttributeMapWithDnaId(String newDnaId) {
        // toAttributeMap may be overridden, so any attributes a subclass adds are included before
        // DNA_ID is set to newDnaId.
        Map<String, AttributeValue> item = toAttributeMap();
        item.put("DNA_ID", new AttributeValue().withS(newDnaId));
        return item;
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

    @Override
    public Map<String, AttributeValue> toAttributeMap() {
        // Starts from the ID and APPLICATION key; null fields are left out.
        Map<String, AttributeValue> item = super.toAttributeMap();
        DynamoCommon.putIfNotNull(item, "DNA_ID", dnaId);
        DynamoCommon.putIfNotNull(item, "NAME", name);
        DynamoCommon.putIfNotNull(item, "GENDER", gender);
        DynamoCommon.putIfNotNull(item, "LOCALE", locale);
        DynamoCommon.putIfNotNull(item, "EMAIL", email);
        DynamoCommon.putIfNotNull(item, "PICTURE_URL", pictureUrl);
        return item;
    }
}
