/*
 * Holds AccountContainer, a mutable holder that gathers the DNA profile, the four Facebook and
 * four VKontakte entities, and both friend lists of one account. A container starts empty from
 * cleanAccountContainer with a fixed source label. Callers then fill it through chained
 * with-methods, as the example does with withDnaUserProfileEntity before handing it on to be
 * filled further.
 */
package services;

import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;
import db.model.SocialFriendsEntity;
import db.model.fb.FacebookInfluenceEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.fb.FacebookTokenEntity;
import db.model.fb.FacebookUserProfileEntity;
import db.model.vk.VkontakteInfluenceEntity;
import db.model.vk.VkontakteProfileMetaInfo;
import db.model.vk.VkontakteTokenEntity;
import db.model.vk.VkontakteUserProfileEntity;

import java.util.List;

public class RegistratorService {

    // all that is known of one DNA account, and where it came from (its source)
    public static class AccountContainer {
        /**
         * The source is set once at creation and is the container's only final field.
         */
        private final String source;
        /**
         * Each of the entity fields below stays null until its with-method is called, so readers
         * must handle null for anything not filled.
         */
        private DnaUserProfileEntity dnaUserProfileEntity;
        private FacebookInfluenceEntity facebookInfluenceEntity;
        private FacebookProfileMetaInfo facebookProfileMetaInfo;
        private FacebookTokenEntity facebookTokenEntity;
        private FacebookUserProfileEntity facebookUserProfileEntity;
        private VkontakteInfluenceEntity vkontakteInfluenceEntity;
        private VkontakteProfileMetaInfo vkontakteProfileMetaInfo;
        private VkontakteTokenEntity vkontakteTokenEntity;
        private VkontakteUserProfileEntity vkontakteUserProfileEntity;
        /**
         * Holds whatever list reference was passed in, with no copy; a change to that list later
         * shows here too.
         */
        private List<SocialFriendsEntity> socialFriendsEntityList;
        private List<DnaFriendsEntity> dnaFriendsEntityList;

        /**
         * The private constructor forces creation through cleanAccountContainer, so every
         * container begins with all entity fields null.
         */
        private AccountContainer(String source) {
            this.source = source;
        }

        /**
         * Every call returns a new, separate container, so fills on one do not leak into another.
         */
        public static AccountContainer cleanAccountContainer(String source) {
            return new AccountContainer(source);
        }

        public String getSource() {
            return source;
        }

        public DnaUserProfileEntity getDnaUserProfileEntity() {
            return dnaUserProfileEntity;
        }

        /**
         * Each with-method sets its field and returns this same object, so calls can be chained;
         * calling one twice keeps only the last value.
         */
        public AccountContainer withDnaUserProfileEntity(DnaUserProfileEntity dnaUserProfileEntity) {
            this.dnaUserProfileEntity = dnaUserProfileEntity;
            return this;
        }

        public FacebookInfluenceEntity getFacebookInfluenceEntity() {
            return facebookInfluenceEntity;
        }

        public AccountContainer withFacebookInfluenceEntity(FacebookInfluenceEntity facebookInfluenceEntity) {
            this.facebookInfluenceEntity = facebookInfluenceEntity;
            return this;
        }

        public FacebookProfileMetaInfo getFacebookProfileMetaInfo() {
            return facebookProfileMetaInfo;
        }

        public AccountContainer withFacebookProfileMetaInfo(FacebookProfileMetaInfo facebookProfileMetaInfo) {
            this.facebookProfileMetaInfo = facebookProfileMetaInfo;
            return this;
        }

        public FacebookTokenEntity getFacebookTokenEntity() {
            return facebookTokenEntity;
        }

        public AccountContainer withFacebookTokenEntity(FacebookTokenEntity facebookTokenEntity) {
            this.facebookTokenEntity = facebookTokenEntity;
            return this;
        }

        public FacebookUserProfileEntity getFacebookUserProfileEntity() {
            return facebookUserProfileEntity;
        }

        public AccountContainer withFacebookUserProfileEntity(FacebookUserProfileEntity facebookUserProfileEntity) {
            this.facebookUserProfileEntity = facebookUserProfileEntity;
            return this;
        }

        public VkontakteInfluenceEntity getVkontakteInfluenceEntity() {
            return vkontakteInfluenceEntity;
        }

        public AccountContainer withVkontakteInfluenceEntity(VkontakteInfluenceEntity vkontakteInfluenceEntity) {
            this.vkontakteInfluenceEntity = vkontakteInfluenceEntity;
            return this;
        }

        public VkontakteProfileMetaInfo getVkontakteProfileMetaInfo() {
            return vkontakteProfileMetaInfo;
        }

        public AccountContainer withVkontakteProfileMetaInfo(VkontakteProfileMetaInfo vkontakteProfileMetaInfo) {
            this.vkontakteProfileMetaInfo = vkontakteProfileMetaInfo;
            return this;
        }

        public VkontakteTokenEntity getVkontakteTokenEntity() {
            return vkontakteTokenEntity;
        }

        public AccountContainer withVkontakteTokenEntity(VkontakteTokenEntity vkontakteTokenEntity) {
            this.vkontakteTokenEntity = vkontakteTokenEntity;
            return this;
        }

        public VkontakteUserProfileEntity getVkontakteUserProfileEntity() {
            return vkontakteUserProfileEntity;
        }

        public AccountContainer withVkontakteUserProfileEntity(VkontakteUserProfileEntity vkontakteUserProfileEntity) {
            this.vkontakteUserProfileEntity = vkontakteUserProfileEntity;
            return this;
        }

        /**
         * Returns the stored list itself, so callers that change it change the container's
         * contents.
         */
        public List<SocialFriendsEntity> getSocialFriendsEntityList() {
            return socialFriendsEntityList;
        }

        /**
         * Despite the singular name, this stores the whole list; passing null clears it.
         */
        public AccountContainer withSocialFriendsEntity(List<SocialFriendsEntity> socialFriendsEntityList) {
            this.socialFriendsEntityList = socialFriendsEntityList;
            return this;
        }

        public List<DnaFriendsEntity> getDnaFriendsEntityList() {
            return dnaFriendsEntityList;
        }

        /**
         * Stores the list reference as given, like the social friends setter.
         */
        public AccountContainer withDnaFriendsEntity(List<DnaFriendsEntity> dnaFriendsEntityList) {
            this.dnaFriendsEntityList = dnaFriendsEntityList;
            return this;
        }
    }
}
