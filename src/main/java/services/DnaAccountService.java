/*
 * Detaches a Facebook or VKontakte account from a DNA user profile, or moves one to a different
 * DNA profile, and stores the result in DynamoDB. `disableNetwork` and
 * `remapAccountFromBasedOnUserStateToBasedOnLevel1` rebuild `DnaUserProfileEntity` records with
 * new scores, write them in a batch, record history and events, and change friends and counters.
 * The two fill methods load the missing social entities and friends into an `AccountContainer`
 * with one `batchGet`. `createContainerWithFriendsOnlyRelatedToSocialNetwork` picks out the
 * friends that belong to one network. Containers are passed between these steps in a map keyed by
 * source labels such as "USER_STATE_SOURCE", "FRIENDS_ONLY_SOURCE" and "LEVEL1_ACCOUNT_SOURCE".
 * Most friend, history, event and Redis work runs only when `token.isItOurApp()` is true.
 */
package services;

import calculator.DnaScoreCalculator;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.Lists;

import constants.SocialNetworks;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.CounterEntity;
import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;
import db.model.DnaUserProfileHistoryEntity;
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
import exceptions.internal.RedisException;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.RedisCommon;

import services.RegistratorService.AccountContainer;

import util.EventQueueBuilder;
import util.actors.Actors;
import util.actors.SocialFriendsMessageInput;

/**
 * All members are static and keep no state between calls apart from the logger. Every piece of
 * shared data travels in the `AccountContainer` and `Token` arguments.
 */
public class DnaAccountService {

	private static final Logger logger = LoggerFactory.getLogger(DnaAccountService.class);
	
	/**
	 * Loads the profile and returns it unchanged if the network is not attached. Otherwise it
	 * loads every social entity of the profile, plus the social friends of the network being
	 * disabled. It scores the profile again from the remaining network only and builds a
	 * replacement profile. The replacement and its history go out in one batch, then events are
	 * built and the four entities of the disabled network are deleted. Friend deletion is handed
	 * to an actor, and counters and Redis are cleaned last. The return value is the new profile,
	 * or the old one when nothing was done.
	 */
	public static DnaUserProfileEntity disableNetwork(String dnaId, SocialNetworks socialNetworkToDisable, Token token) {
		logger.info("disableNetwork : " + socialNetworkToDisable.name());
		
		// 1. fetch DnaUserProfileEntity
		logger.info("disableNetwork : first fetch DnaUserProfileEntity");
		// The lookup uses both the DNA id and the token. If no profile is found, an
		// `EntityNotFoundException` carrying the token's account id ends the call before anything
		// is written.
		DnaUserProfileEntity oldDnaUserProfileEntity = DnaUserProfileEntity.fetchById(dnaId, token);
		// Only a null result is treated as missing. The profile's social ids are read right after
		// this check, so a profile must be present from here on.
		if (oldDnaUserProfileEntity == null)
			throw new EntityNotFoundException("Error throw disable network", token.getAccountId());
		// 1.1 check is there social account related
		if(socialNetworkToDisable == SocialNetworks.Facebook && oldDnaUserProfileEntity.getFbAccountId() == null){
			// The network is not attached, so no write, delete, counter or Redis change happens
			// and the caller gets the loaded profile back as it is.
			return oldDnaUserProfileEntity;
		}else if(socialNetworkToDisable == SocialNetworks.Vkontakte && oldDnaUserProfileEntity.getVkAccountId() == null){
			// Same early exit for VKontakte: with no VK account id there is nothing to detach.
			return oldDnaUserProfileEntity;
		}
		
		// 2. fill AccountContainer with social accounts and with social friends of the network to disable
		AccountContainer accountContainer = AccountContainer.cleanAccountContainer("LEVEL1_ACCOUNT_SOURCE");
		// The profile is placed in the container first because the fill method reads the Facebook
		// and VK account ids from it to decide which tables to query. The result is reassigned, so
		// the returned container is the one that holds the value.
		accountContainer = accountContainer.withDnaUserProfileEntity(oldDnaUserProfileEntity);
		// This fill variant loads only the social friends of the network being disabled, since
		// only those are deleted later. It still loads influence, meta info, token and user
		// profile for every attached network, because the remaining network's influence and user
		// profile are needed for the new score and profile.
		accountContainer = fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly(accountContainer, socialNetworkToDisable, token);
		
		// 3. prepare two maps for batch delete and batch put
		Map<String, List<Map<String, AttributeValue>>> tableKeyMapForDelete = new HashMap<String, List<Map<String, AttributeValue>>>();
		// Puts and deletes are kept in separate maps because they go to two separate batch calls.
		// The put batch is sent first.
		Map<String, List<Map<String, AttributeValue>>> tableItemMapForPut = new HashMap<String, List<Map<String, AttributeValue>>>();
		
		// 4. recalculate DnaProfileScores 
		logger.info("disableNetwork : recalculate scores");
		// Only the influence of the network that stays is scored. For example, disabling Facebook
		// on a profile that also has VK gives a list of one VK influence entity. Disabling the
		// only attached network leaves the list empty.
		List<Object> influenceList = new ArrayList<>();
		// The null check means a remaining network whose influence row was not found adds nothing,
		// so the score then comes from an empty list.
		if(socialNetworkToDisable == SocialNetworks.Facebook && accountContainer.getVkontakteInfluenceEntity() != null)
			influenceList.add(accountContainer.getVkontakteInfluenceEntity());
		else if(socialNetworkToDisable == SocialNetworks.Vkontakte && accountContainer.getFacebookInfluenceEntity() != null)
			influenceList.add(accountContainer.getFacebookInfluenceEntity());
		
		// Unlike the remap method, the calculator is called even with an empty list. Its result is
		// logged as an int and stored as a long, so any fraction is truncated in both places.
		Double newScores = DnaScoreCalculator.calculateDnaScores(influenceList);
		logger.info("disableNetwork : new scores : "+newScores.intValue());
		
		
		// 5. create new DnaProfile entity based on new scores and prefer network to contain 
		logger.info("disableNetwork : create a history entity");
		DnaUserProfileEntity newDnaUserProfile = null;
		// Picks the opposite network as the new main network. Only the two branches below that
		// copy data from a remaining network use it; the last branch stores null instead.
		SocialNetworks newMainNetwork = socialNetworkToDisable == SocialNetworks.Facebook ? SocialNetworks.Vkontakte : SocialNetworks.Facebook;
		// As the calls here pass them, the constructor takes: account id, name, gender, locale,
		// email, picture URL, score, FB id, FB attach time, FB active, VK id, VK attach time, VK
		// active, creation time, main network and application.
		if(socialNetworkToDisable == SocialNetworks.Facebook && accountContainer.getVkontakteUserProfileEntity() != null){
			VkontakteUserProfileEntity vkontakteUserProfileEntity = accountContainer.getVkontakteUserProfileEntity();
			// Display fields (name, gender, locale, email, picture) are taken from the VK user
			// profile. The VK attach time and active flag are kept from the old profile, and the
			// three Facebook fields become null.
			newDnaUserProfile = new DnaUserProfileEntity(oldDnaUserProfileEntity.getAccountId(), vkontakteUserProfileEntity.getName(), vkontakteUserProfileEntity.getGender(), vkontakteUserProfileEntity.getLocale(), vkontakteUserProfileEntity.getEmail(), vkontakteUserProfileEntity.getPictureUrl(), newScores.longValue(), 
					null, null, null, vkontakteUserProfileEntity.getAccountId(), oldDnaUserProfileEntity.getTimeWhenVkWasAttached(), oldDnaUserProfileEntity.isVkActive(), oldDnaUserProfileEntity.getTimeWhenAccountWasCreated(), newMainNetwork, oldDnaUserProfileEntity.getApplication());
		}
		else if(socialNetworkToDisable == SocialNetworks.Vkontakte && accountContainer.getFacebookUserProfileEntity() != null){
			FacebookUserProfileEntity  facebookUserProfileEntity = accountContainer.getFacebookUserProfileEntity();
			// Mirror of the VK case: display fields come from the Facebook user profile, the
			// Facebook attach data is kept, and the three VK fields become null.
			newDnaUserProfile = new DnaUserProfileEntity(oldDnaUserProfileEntity.getAccountId(), facebookUserProfileEntity.getName(), facebookUserProfileEntity.getGender(), facebookUserProfileEntity.getLocale(), facebookUserProfileEntity.getEmail(), facebookUserProfileEntity.getPictureUrl(), newScores.longValue(), 
					facebookUserProfileEntity.getAccountId(), oldDnaUserProfileEntity.getTimeWhenFbWasAttached(), oldDnaUserProfileEntity.isFbActive(), null, null, null, oldDnaUserProfileEntity.getTimeWhenAccountWasCreated(), newMainNetwork, oldDnaUserProfileEntity.getApplication());
		}
		else{
			// the only network attached is disabled : keep the account's own data, no network left
			newDnaUserProfile = new DnaUserProfileEntity(oldDnaUserProfileEntity.getAccountId(), oldDnaUserProfileEntity.getName(), oldDnaUserProfileEntity.getGender(), oldDnaUserProfileEntity.getLocale(), oldDnaUserProfileEntity.getEmail(), oldDnaUserProfileEntity.getPictureUrl(), newScores.longValue(), 
					null, null, null, null, null, null, oldDnaUserProfileEntity.getTimeWhenAccountWasCreated(), null, oldDnaUserProfileEntity.getApplication());
		}

		// 6. add new DnaProfile and History to batch put entity for save it to DynamoDB
		String dnaUserProfileEntityTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
		// The table name is resolved through `Dynamo.getFinalTableName`, so every table reference
		// in this class goes through that mapping. A batch put replaces any item with the same
		// key, so the old profile row is overwritten, not added to.
		tableItemMapForPut.put(dnaUserProfileEntityTableName, Lists.newArrayList(newDnaUserProfile.toAttributeMap()));
		
		// History rows are written only for our application's token. Other applications get just
		// the profile update.
		if(token.isItOurApp()){
			// The history entity is built from the new profile, so it records the state after the
			// network was removed.
			DnaUserProfileHistoryEntity historyEntity = new DnaUserProfileHistoryEntity(newDnaUserProfile);

			// This table name keys its own list in the same put map, so profile and history go out
			// in one `batchWrite` call.
			String dnaUserProfileHistoryEntityName = Dynamo.getFinalTableName(DnaUserProfileHistoryEntity.class);
			tableItemMapForPut.put(dnaUserProfileHistoryEntityName, Lists.newArrayList(historyEntity.toAttributeMap()));
		}
		
		// 7. save in one stroke all that thing 
		// new DnaProfile and new History entity
		logger.info("disableNetwork : make batchWrite to put new profile and history");
		// The writes are sent before any delete. If this call throws, nothing has been deleted yet
		// and the counters are untouched.
		DynamoCommon.batchWrite(tableItemMapForPut, token);
		
		// 7.1 build event into database for new entity if app is our
		if(token.isItOurApp()){
			logger.info("disableNetwork : build events");
			// Events compare the old and new profile only. Friend lists are passed as null because
			// this method does not change DNA friends.
			EventQueueBuilder.buildAndSaveEventQueue(oldDnaUserProfileEntity, null, newDnaUserProfile, null, token);
		}
		
		// 8. collect keys of the social account entities to delete
		String baseOperationId = socialNetworkToDisable.name() + "-" ;
		// The operation id has the form "<enum name>-<social account id>-". For example, disabling
		// Facebook for social account 123 gives "Facebook-123-". It is passed to the
		// friend-deletion actor below.
		if(socialNetworkToDisable == SocialNetworks.Facebook){
			// `keyMap` is called on each of the four loaded Facebook entities, so the fill step
			// must have found all four. Each table gets a list holding a single key.
			tableKeyMapForDelete.put(Dynamo.getFinalTableName(FacebookInfluenceEntity.class), Lists.newArrayList(accountContainer.getFacebookInfluenceEntity().keyMap()));
			tableKeyMapForDelete.put(Dynamo.getFinalTableName(FacebookProfileMetaInfo.class), Lists.newArrayList(accountContainer.getFacebookProfileMetaInfo().keyMap()));
			tableKeyMapForDelete.put(Dynamo.getFinalTableName(FacebookTokenEntity.class), Lists.newArrayList(accountContainer.getFacebookTokenEntity().keyMap()));
			tableKeyMapForDelete.put(Dynamo.getFinalTableName(FacebookUserProfileEntity.class), Lists.newArrayList(accountContainer.getFacebookUserProfileEntity().keyMap()));
			
			// The social account id comes from the loaded user profile entity, not from the DNA
			// profile's stored id.
			baseOperationId = baseOperationId.concat(accountContainer.getFacebookUserProfileEntity().getAccountId() + "-");
		}else if(socialNetworkToDisable == SocialNetworks.Vkontakte){
			// Same four tables for VKontakte; each loaded VK entity must be present for its
			// `keyMap` call.
			tableKeyMapForDelete.put(Dynamo.getFinalTableName(VkontakteInfluenceEntity.class), Lists.newArrayList(accountContainer.getVkontakteInfluenceEntity().keyMap()));
			tableKeyMapForDelete.put(Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class), Lists.newArrayList(accountContainer.getVkontakteProfileMetaInfo().keyMap()));
			tableKeyMapForDelete.put(Dynamo.getFinalTableName(VkontakteTokenEntity.class), Lists.newArrayList(accountContainer.getVkontakteTokenEntity().keyMap()));
			tableKeyMapForDelete.put(Dynamo.getFinalTableName(VkontakteUserProfileEntity.class), Lists.newArrayList(accountContainer.getVkontakteUserProfileEntity().keyMap()));	
			// Gives, for example, "Vkontakte-456-" for VK account 456.
			baseOperationId = baseOperationId.concat(accountContainer.getVkontakteUserProfileEntity().getAccountId() + "-");
		}
		// 8.1 delete all entity related to social network that is disabling now
		logger.info("disableNetwork : make batchDelete to remove everything related to "+socialNetworkToDisable.name());
		// Deletion runs after the new profile is stored and events are built. A failure here
		// leaves the profile already detached while the social rows still exist.
		DynamoCommon.batchDelete(tableKeyMapForDelete, token);
		
		// 9. delete social friends related to social account that is disabling now
		// 9.1 SocialFriends
		if(token.isItOurApp()){
			// For our app this list was loaded by the fill call for the disabled network only.
			// Otherwise the fill call set an empty list, so this block does nothing.
			List<SocialFriendsEntity> socialFriendsEntities = accountContainer.getSocialFriendsEntityList();
			// An empty or null list sends no message at all.
			if(socialFriendsEntities != null && !socialFriendsEntities.isEmpty()){
				logger.info("disableNetwork : delete all SocialFriends related to "+socialNetworkToDisable.name());
				// The message carries the DNA id, the operation id built above and the full list
				// of friends to delete.
				SocialFriendsMessageInput deleteMessageInput = new SocialFriendsMessageInput(dnaId, baseOperationId, socialFriendsEntities, token);
				// `tell` only hands the message to the actor. This method does not wait for the
				// deletion, so friends may still exist when it returns.
				Actors.deleteSocialFriendsActor.tell(deleteMessageInput, null);
			}
		}
		
		// 10. counters update
		if(socialNetworkToDisable == SocialNetworks.Facebook){
			// Both the global counter and a per-application counter are decreased. For example,
			// application "app1" also decreases "created-fb-accounts-app1". This runs for every
			// token, not only for our app.
			CounterEntity.decreaseGlobalCounter("created-fb-accounts", token);
			CounterEntity.decreaseGlobalCounter("created-fb-accounts".concat("-").concat(token.getSourceApplication()), token);
			if(token.isItOurApp()){
				// Redis cleanup is best effort: a `RedisException` is logged and swallowed, so the
				// method still returns the new profile after the DynamoDB changes are done.
				try{
					// Removes the social account id from the set of cached Facebook accounts, then
					// removes the cached object whose key is the network's table id prefix
					// followed by that id.
					RedisCommon.removeValuesFromSet("fb-accounts-inside-redis", new String[]{accountContainer.getFacebookUserProfileEntity().getAccountId()});
					RedisCommon.removeObjectByKey(SocialNetworks.Facebook.getTableIdPrefix() + accountContainer.getFacebookUserProfileEntity().getAccountId());
				}
				catch(RedisException e){
					logger.error("Redis Exception when try to remove account from FB set", e);
				}
			}
		} else if(socialNetworkToDisable == SocialNetworks.Vkontakte){
			// VK counterpart of the counter update: the global counter and
			// "created-vk-accounts-<source application>" are decreased.
			CounterEntity.decreaseGlobalCounter("created-vk-accounts", token);
			CounterEntity.decreaseGlobalCounter("created-vk-accounts".concat("-").concat(token.getSourceApplication()), token);
			if(token.isItOurApp()){
				try{
					// Removes the VK account id from its set and deletes the cached object keyed
					// by the VK table id prefix plus the id. Failures are logged just as in the
					// Facebook branch.
					RedisCommon.removeValuesFromSet("vk-accounts-inside-redis", new String[]{accountContainer.getVkontakteUserProfileEntity().getAccountId()});
					RedisCommon.removeObjectByKey(SocialNetworks.Vkontakte.getTableIdPrefix() + accountContainer.getVkontakteUserProfileEntity().getAccountId());
				}
				catch(RedisException e){
					logger.error("Redis Exception when try to remove account from VK set", e);
				}
			}
		}
		
		// Returns the rebuilt profile, so the caller can use it without reading it back from
		// DynamoDB.
		return newDnaUserProfile;
	}
	
	/**
	 * Moves one network's account from the DNA profile in "USER_STATE_SOURCE" to the profile in
	 * "LEVEL1_ACCOUNT_SOURCE". The source profile loses the network's fields and is scored from
	 * the network it keeps. The target gains the network with the current time and an active flag,
	 * and is scored from both networks. Both profiles, a copy of the social user profile pointing
	 * at the target, and (for our app) two history rows are written in one batch. The source's
	 * friends are then moved, events are built, and the target container is returned with its new
	 * profile.
	 */
	public static AccountContainer remapAccountFromBasedOnUserStateToBasedOnLevel1(Map<String, AccountContainer> containerMap, SocialNetworks networkToRemap, Token token){
		logger.info("remapAccountFromBasedOnUserStateToBasedOnLevel1 : start");
		// 1. get out containers from container map
		AccountContainer fullAccountContainerBaseOnUserState = containerMap.get("USER_STATE_SOURCE");
		// Holds the friends selected by `createContainerWithFriendsOnlyRelatedToSocialNetwork`. It
		// is read only inside the our-app blocks below.
		AccountContainer friendsAccountContainerBase = containerMap.get("FRIENDS_ONLY_SOURCE");
		// The target account. Its DNA id receives the remapped social account and the copied
		// friends.
		AccountContainer accountContainerBaseOnLevel1 = containerMap.get("LEVEL1_ACCOUNT_SOURCE");
		
		// 2 prepare for batch write operation
		Map<String, List<Map<String, AttributeValue>>> tableKey = new HashMap<String, List<Map<String, AttributeValue>>>();
		
		// The three table names key the batch-write map below; each table gets a single list of
		// items.
		String dnaUserProfileEntityTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
		String facebookUserProfileEntityTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
		String vkontakteUserProfileEntityTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);
		
		// 3. create new DnaProfiles based on old one where remap social account
		DnaUserProfileEntity newDnaUserProfileBasedOnUserState = null;
		DnaUserProfileEntity newDnaUserProfileBasedOnLevel1 = null;
		// 3.1 based on userState
		// 3.1.1 recalculate Account scores based on social account that now will point to it 
		List<Object> newInfluenceListForUserStateBasedAccount = new ArrayList<>();
		// The source keeps only the other network. Remapping Facebook from a source that also has
		// VK influence gives a list holding that VK entity. A source without the other network
		// gives an empty list.
		if(networkToRemap == SocialNetworks.Facebook && fullAccountContainerBaseOnUserState.getVkontakteInfluenceEntity() != null)
			newInfluenceListForUserStateBasedAccount.add(fullAccountContainerBaseOnUserState.getVkontakteInfluenceEntity());
		else if(networkToRemap == SocialNetworks.Vkontakte && fullAccountContainerBaseOnUserState.getFacebookInfluenceEntity() != null)
			newInfluenceListForUserStateBasedAccount.add(fullAccountContainerBaseOnUserState.getFacebookInfluenceEntity());
		
		// An empty list yields 0 without calling the calculator; Java widens the int 0 to a double
		// here, so the value is 0.0.
		Double newScoreForAccountBasedOnUserState = newInfluenceListForUserStateBasedAccount.isEmpty() ? 0 : DnaScoreCalculator.calculateDnaScores(newInfluenceListForUserStateBasedAccount);
		
		// 3.1.2 create new DnaProfile
		DnaUserProfileEntity oldDnaUserProfileBasedOnUserState = fullAccountContainerBaseOnUserState.getDnaUserProfileEntity();
		// The source keeps its own display fields, creation time, application and main network.
		// Only the three fields of the network being moved are set to null.
		if(networkToRemap == SocialNetworks.Facebook){
			newDnaUserProfileBasedOnUserState = new DnaUserProfileEntity(oldDnaUserProfileBasedOnUserState.getAccountId(), 
					oldDnaUserProfileBasedOnUserState.getName() , oldDnaUserProfileBasedOnUserState.getGender(), oldDnaUserProfileBasedOnUserState.getLocale(), oldDnaUserProfileBasedOnUserState.getEmail(), oldDnaUserProfileBasedOnUserState.getPictureUrl(), 
					newScoreForAccountBasedOnUserState.longValue(), null, null, null, oldDnaUserProfileBasedOnUserState.getVkAccountId(), oldDnaUserProfileBasedOnUserState.getTimeWhenVkWasAttached(), oldDnaUserProfileBasedOnUserState.isVkActive(), oldDnaUserProfileBasedOnUserState.getTimeWhenAccountWasCreated(), oldDnaUserProfileBasedOnUserState.getMainSocialNetwork(), oldDnaUserProfileBasedOnUserState.getApplication());
		}
		else if(networkToRemap == SocialNetworks.Vkontakte){
			// Same for a VK remap: the Facebook fields of the source are copied, and the VK fields
			// become null.
			newDnaUserProfileBasedOnUserState = new DnaUserProfileEntity(oldDnaUserProfileBasedOnUserState.getAccountId(), 
					oldDnaUserProfileBasedOnUserState.getName() , oldDnaUserProfileBasedOnUserState.getGender(), oldDnaUserProfileBasedOnUserState.getLocale(), oldDnaUserProfileBasedOnUserState.getEmail(), oldDnaUserProfileBasedOnUserState.getPictureUrl(), 
					newScoreForAccountBasedOnUserState.longValue(), oldDnaUserProfileBasedOnUserState.getFbAccountId(), oldDnaUserProfileBasedOnUserState.getTimeWhenFbWasAttached(), oldDnaUserProfileBasedOnUserState.isFbActive(), null, null, null, oldDnaUserProfileBasedOnUserState.getTimeWhenAccountWasCreated(), oldDnaUserProfileBasedOnUserState.getMainSocialNetwork(), oldDnaUserProfileBasedOnUserState.getApplication());
		}
		
		// 3.2 based on level1
		// 3.2.1 recalculate Account scores based on social account that now will point to it 
		List<Object> newInfluenceListForLevel1BasedAccount = new ArrayList<>();
		// The target is scored from the moved network's influence, taken from the source
		// container, plus its own influence for the other network if it has one. Remapping
		// Facebook onto a target with VK gives [source FB influence, target VK influence].
		if(networkToRemap == SocialNetworks.Facebook){
			// if remap FB -> take FB influence from userState based account and VK influence of level1 account
			newInfluenceListForLevel1BasedAccount.add(fullAccountContainerBaseOnUserState.getFacebookInfluenceEntity());
			// The target's own influence is added only if it was loaded. The moved network's
			// entity is added without a null check.
			if(accountContainerBaseOnLevel1.getVkontakteInfluenceEntity() != null)
				newInfluenceListForLevel1BasedAccount.add(accountContainerBaseOnLevel1.getVkontakteInfluenceEntity());
		}else if(networkToRemap == SocialNetworks.Vkontakte){
			// if remap VK -> take VK influence from userState based account and FB influence of level1 account
			newInfluenceListForLevel1BasedAccount.add(fullAccountContainerBaseOnUserState.getVkontakteInfluenceEntity());
			if(accountContainerBaseOnLevel1.getFacebookInfluenceEntity() != null)
				newInfluenceListForLevel1BasedAccount.add(accountContainerBaseOnLevel1.getFacebookInfluenceEntity());
		}
		
		// Because the moved network's entity is always added first, this list is never empty here,
		// so the calculator is always called.
		Double newScoreForAccountBasedOnLevel1 = newInfluenceListForLevel1BasedAccount.isEmpty() ? 0 : DnaScoreCalculator.calculateDnaScores(newInfluenceListForLevel1BasedAccount);
		
		// 3.2.2 create new DnaProfile
		DnaUserProfileEntity oldDnaUserProfileBasedOnLevel1 = accountContainerBaseOnLevel1.getDnaUserProfileEntity();
		if(networkToRemap == SocialNetworks.Facebook){
			// The target gets the source's Facebook account id, attach time set to now and active
			// set to TRUE. Its own VK fields, display fields and main network stay as they were.
			newDnaUserProfileBasedOnLevel1 = new DnaUserProfileEntity(oldDnaUserProfileBasedOnLevel1.getAccountId(), 
					oldDnaUserProfileBasedOnLevel1.getName() , oldDnaUserProfileBasedOnLevel1.getGender(), oldDnaUserProfileBasedOnLevel1.getLocale(), oldDnaUserProfileBasedOnLevel1.getEmail(), oldDnaUserProfileBasedOnLevel1.getPictureUrl(), 
					newScoreForAccountBasedOnLevel1.longValue(), oldDnaUserProfileBasedOnUserState.getFbAccountId(), LocalDateTime.now(), Boolean.TRUE, oldDnaUserProfileBasedOnLevel1.getVkAccountId(), oldDnaUserProfileBasedOnLevel1.getTimeWhenVkWasAttached(), oldDnaUserProfileBasedOnLevel1.isVkActive(), oldDnaUserProfileBasedOnLevel1.getTimeWhenAccountWasCreated(), oldDnaUserProfileBasedOnLevel1.getMainSocialNetwork(), oldDnaUserProfileBasedOnLevel1.getApplication());
		}
		else if(networkToRemap == SocialNetworks.Vkontakte){
			// VK remap onto the target: the VK id comes from the source, attach time is now and
			// active is TRUE, and the target's Facebook fields are kept.
			newDnaUserProfileBasedOnLevel1 = new DnaUserProfileEntity(oldDnaUserProfileBasedOnLevel1.getAccountId(), 
					oldDnaUserProfileBasedOnLevel1.getName() , oldDnaUserProfileBasedOnLevel1.getGender(), oldDnaUserProfileBasedOnLevel1.getLocale(), oldDnaUserProfileBasedOnLevel1.getEmail(), oldDnaUserProfileBasedOnLevel1.getPictureUrl(), 
					newScoreForAccountBasedOnLevel1.longValue(), oldDnaUserProfileBasedOnLevel1.getFbAccountId(), oldDnaUserProfileBasedOnLevel1.getTimeWhenFbWasAttached(), oldDnaUserProfileBasedOnLevel1.isFbActive(), oldDnaUserProfileBasedOnUserState.getVkAccountId(), LocalDateTime.now(), Boolean.TRUE, oldDnaUserProfileBasedOnLevel1.getTimeWhenAccountWasCreated(), oldDnaUserProfileBasedOnLevel1.getMainSocialNetwork(), oldDnaUserProfileBasedOnLevel1.getApplication());
		}
		
		// 3.3 add dna profiles to put map
		List<Map<String, AttributeValue>> dnaItems = new ArrayList<>();
		// Both rebuilt profiles share the DNA profile table entry, so one batch updates source and
		// target together.
		dnaItems.add(newDnaUserProfileBasedOnUserState.toAttributeMap());
		dnaItems.add(newDnaUserProfileBasedOnLevel1.toAttributeMap());
		tableKey.put(dnaUserProfileEntityTableName, dnaItems);
		
		// 4. create new social accounts and put them into map that we use for batch write to Dynamo
		String newDnaId = oldDnaUserProfileBasedOnLevel1.getAccountId();
		
		// Only the social user profile entity is rewritten for the moved network; its influence,
		// meta info and token rows are not touched here.
		List<Map<String, AttributeValue>> remapedItems = new ArrayList<>();
		String baseOperationId = networkToRemap.name() + "-";
		if(networkToRemap == SocialNetworks.Facebook){
			FacebookUserProfileEntity facebookUserProfileEntity = fullAccountContainerBaseOnUserState.getFacebookUserProfileEntity();
			// The copy is mapped to the target's DNA id (the level-1 account id) and written to
			// the same user profile table.
			FacebookUserProfileEntity newFacebookUserProfileEntity = FacebookUserProfileEntity.createCopyMappedToDifferentDnaAccount(facebookUserProfileEntity, newDnaId);
			
			remapedItems.add(newFacebookUserProfileEntity.toAttributeMap());
			tableKey.put(facebookUserProfileEntityTableName, remapedItems);
			// The operation id becomes "<enum name>-<social account id>-", e.g. "Facebook-123-".
			// Adding the last "-" after `concat` gives the same string as in `disableNetwork`.
			baseOperationId = baseOperationId.concat(facebookUserProfileEntity.getAccountId()) + "-";
		}else if(networkToRemap == SocialNetworks.Vkontakte){
			VkontakteUserProfileEntity vkontakteUserProfileEntity = fullAccountContainerBaseOnUserState.getVkontakteUserProfileEntity();
			VkontakteUserProfileEntity newVkontakteUserProfileEntity = VkontakteUserProfileEntity.createCopyMappedToDifferentDnaAccount(vkontakteUserProfileEntity, newDnaId);
			
			remapedItems.add(newVkontakteUserProfileEntity.toAttributeMap());
			tableKey.put(vkontakteUserProfileEntityTableName, remapedItems);
			baseOperationId = baseOperationId.concat(vkontakteUserProfileEntity.getAccountId()) + "-";
		}
		
		// For our app, history rows for both profiles join the same batch, target first, then
		// source.
		if(token.isItOurApp()){
			String dnaUserProfileHistoryEntityTableName = Dynamo.getFinalTableName(DnaUserProfileHistoryEntity.class);
			DnaUserProfileHistoryEntity dnaUserProfileHistoryEntityBasedOnLevel1 = new DnaUserProfileHistoryEntity(newDnaUserProfileBasedOnLevel1);
			DnaUserProfileHistoryEntity dnaUserProfileHistoryEntityBasedOnUserState = new DnaUserProfileHistoryEntity(newDnaUserProfileBasedOnUserState);
			
			List<Map<String, AttributeValue>> dnaUserProfileHistoryEntityItems = new ArrayList<>();
			dnaUserProfileHistoryEntityItems.add(dnaUserProfileHistoryEntityBasedOnLevel1.toAttributeMap());
			dnaUserProfileHistoryEntityItems.add(dnaUserProfileHistoryEntityBasedOnUserState.toAttributeMap());
			tableKey.put(dnaUserProfileHistoryEntityTableName, dnaUserProfileHistoryEntityItems);
		}
		// 5. batch write operation
		logger.info("remapAccountFromBasedOnUserStateToBasedOnLevel1 : make batchWrite to write new Dna accounts and remaped social account");
		// This single call stores the profiles, the remapped social user profile and the
		// histories. Friend changes and events happen only after it returns.
		DynamoCommon.batchWrite(tableKey, token);
		
		// 6. social friends
		List<DnaFriendsEntity> newDnaFriends = new ArrayList<>();
		// `newDnaFriends` stays empty for other applications, so the target's event below then
		// gets an empty new-friends list.
		if(token.isItOurApp()){
			// 6.1 copy social friends related to account based on user state to account based on Level1
			if(!friendsAccountContainerBase.getSocialFriendsEntityList().isEmpty()){
				logger.info("remapAccountFromBasedOnUserStateToBasedOnLevel1 : delete related social friends from account based on user state");
				// The source DNA id is read from the first friend. The list is non-empty at this
				// point, so `get(0)` is valid; every friend in it is taken to belong to that same
				// account.
				String dnaIdFromWhichDelete = friendsAccountContainerBase.getSocialFriendsEntityList().get(0).getDnaId();
				SocialFriendsMessageInput deleteMessageInput = new SocialFriendsMessageInput(dnaIdFromWhichDelete, baseOperationId, friendsAccountContainerBase.getSocialFriendsEntityList(), token);
				// The source's friends are sent for deletion first. The delete and push messages
				// go to two different actors without waiting, so nothing here orders their
				// processing.
				Actors.deleteSocialFriendsActor.tell(deleteMessageInput, null);
				
				List<SocialFriendsEntity> newFriends = new ArrayList<>();
				for(SocialFriendsEntity eachFriend : friendsAccountContainerBase.getSocialFriendsEntityList()){
					// Each social friend is copied with its owner changed to the target DNA id;
					// the originals stay in the list sent for deletion.
					newFriends.add(SocialFriendsEntity.createCopyMappedToDifferentDnaAccount(eachFriend, newDnaId));
				}
				logger.info("remapAccountFromBasedOnUserStateToBasedOnLevel1 : add related social friends to account based on Level1");
				SocialFriendsMessageInput messageInput = new SocialFriendsMessageInput(newDnaId, baseOperationId, newFriends, token);
				// Pushes the copied friends for the target, using the same operation id as the
				// delete message.
				Actors.pushSocialFriendsActor.tell(messageInput, null);
			}
			
			// 6.2 copy dna friends related to account based on user state to account based on Level1
			if(!friendsAccountContainerBase.getDnaFriendsEntityList().isEmpty()){
				// DNA friends are copied to the target and saved synchronously through `saveList`.
				// The source's DNA friend rows are not removed by this method.
				for(DnaFriendsEntity eachFriend : friendsAccountContainerBase.getDnaFriendsEntityList()){
					newDnaFriends.add(DnaFriendsEntity.createCopyMappedToDifferentDnaAccount(eachFriend, newDnaId));
				}
				logger.info("remapAccountFromBasedOnUserStateToBasedOnLevel1 : copy related dna friends to account based on Level1");
				DnaFriendsEntity.saveList(newDnaFriends, token);
			}
		}
		
		// 7. create new container based on level1 that we return
		logger.info("remapAccountFromBasedOnUserStateToBasedOnLevel1 : add new dna account into container based on level1 and return them");
		// Only the DNA profile in the target container is replaced. Its social entities and friend
		// lists stay as they were loaded and do not yet include the moved network's data.
		accountContainerBaseOnLevel1 = accountContainerBaseOnLevel1.withDnaUserProfileEntity(newDnaUserProfileBasedOnLevel1);
		
		if(token.isItOurApp()){
			logger.info("remapAccountFromBasedOnUserStateToBasedOnLevel1 : build events queue for both accounts");
			// The target's event compares its old profile and old DNA friend list with the new
			// profile and the copied friends. The source's event compares profiles only.
			EventQueueBuilder.buildAndSaveEventQueue(oldDnaUserProfileBasedOnLevel1, accountContainerBaseOnLevel1.getDnaFriendsEntityList(), newDnaUserProfileBasedOnLevel1, newDnaFriends, token);
			EventQueueBuilder.buildAndSaveEventQueue(oldDnaUserProfileBasedOnUserState, null, newDnaUserProfileBasedOnUserState, null, token);
		}
		// Returns the target container, which now carries the profile that gained the network.
		return accountContainerBaseOnLevel1;
	}
	
	/**
	 * For our app, picks the social friends whose friend id starts with the network's table id
	 * prefix and collects their ids with the prefix removed. It then loads the DNA profiles of all
	 * DNA friends and keeps those whose stored id for this network is in that set. The result is a
	 * map holding a new "FRIENDS_ONLY_SOURCE" container with both filtered lists and the input
	 * container under its own source label. For other applications both lists are empty.
	 */
	public static Map<String, AccountContainer> createContainerWithFriendsOnlyRelatedToSocialNetwork(AccountContainer fullAccountContainerBase, SocialNetworks networkToRemap, Token token){
		logger.info("createContainerWithFriendsOnlyRelatedToSocialNetwork : start");
		
		// 2. prepare lists
		Set<String> sourcedFriendsIds = new HashSet<>();
		// These social friends are the ones `remapAccountFromBasedOnUserStateToBasedOnLevel1`
		// later deletes from the source and copies to the target.
		List<SocialFriendsEntity> relatedSocialFriends = new ArrayList<>();
		// Only our app's tokens look at friends; otherwise `sourcedFriendsIds` stays empty and no
		// DNA friend can match below.
		if(token.isItOurApp()){
			// 2.1 filtering social friends that related only to remaped network
			// 2.2 put them to the list for DELETE and for NEW container return
			for(SocialFriendsEntity eachFriend : fullAccountContainerBase.getSocialFriendsEntityList()){
				// Friend ids carry the network's table id prefix. For example, a friend id made of
				// that prefix followed by 42 matches, and "42" is added to the set of raw social
				// ids.
				if(eachFriend.getFriendId().startsWith(networkToRemap.getTableIdPrefix())){
					relatedSocialFriends.add(eachFriend);
					// `replaceFirst` drops the prefix so the set holds bare social ids, the same
					// form the DNA profiles store in their FB or VK account id.
					sourcedFriendsIds.add(eachFriend.getFriendId().replaceFirst(networkToRemap.getTableIdPrefix(), ""));
				}
			}
		}
		
		logger.info("createContainerWithFriendsOnlyRelatedToSocialNetwork : there is " + relatedSocialFriends.size() + " related social friends");
		
		// 3. filter dna friends that related to remaped network
		List<DnaFriendsEntity> filteredDnaFriends = new ArrayList<>();
		// These ids are the DNA account ids of all the account's DNA friends, collected only for
		// our app.
		List<String> dnaFriendsId = new ArrayList<>();
		// Starts empty so the filter loop does nothing when there are no DNA friends to look up.
		List<DnaUserProfileEntity> dnaProfiles = new ArrayList<>();
		if(token.isItOurApp()){
			for(DnaFriendsEntity eachFriend : fullAccountContainerBase.getDnaFriendsEntityList()){
				dnaFriendsId.add(eachFriend.getFriendId());
			}
		}
		
		Set<String> dnaIdsThatRealyCouldBeOurFriends = new HashSet<>();
		// With no DNA friends no lookup is made, and the id set stays empty.
		if(!dnaFriendsId.isEmpty()){
			logger.info("createContainerWithFriendsOnlyRelatedToSocialNetwork : ask all DnaUserProfiles with ids that we have in our dnaFriends ids : " + dnaFriendsId.size());
			// One call loads all the friend profiles. Only profiles it returns can pass the
			// filter.
			dnaProfiles = DnaUserProfileEntity.fetchByIdList(dnaFriendsId, token);
			
			logger.info("createContainerWithFriendsOnlyRelatedToSocialNetwork : there are " + dnaProfiles.size() +" profiles : filter them");
			for(DnaUserProfileEntity eachProfile : dnaProfiles){
				if(networkToRemap == SocialNetworks.Facebook){
					String socialId = eachProfile.getFbAccountId(); 
					// A DNA friend passes when its own profile stores a Facebook id that is one of
					// this account's Facebook social friends. A null id never matches.
					if(socialId != null && sourcedFriendsIds.contains(socialId)){
						dnaIdsThatRealyCouldBeOurFriends.add(eachProfile.getAccountId());
					}
				}else if(networkToRemap == SocialNetworks.Vkontakte){
					String socialId = eachProfile.getVkAccountId(); 
					// Same test for VKontakte, using the profile's VK account id.
					if(socialId != null && sourcedFriendsIds.contains(socialId)){
						dnaIdsThatRealyCouldBeOurFriends.add(eachProfile.getAccountId());
					}
				}
			}
		}
		
		if(token.isItOurApp()){
			logger.info("createContainerWithFriendsOnlyRelatedToSocialNetwork : after filtering there are " + dnaIdsThatRealyCouldBeOurFriends.size() + " dna's id that could be our real DNA frined");
			// Filtering walks the container's original list, so the kept DNA friends stay in their
			// original order.
			for(DnaFriendsEntity eachFriend : fullAccountContainerBase.getDnaFriendsEntityList()){
				if(dnaIdsThatRealyCouldBeOurFriends.contains(eachFriend.getFriendId())){
					filteredDnaFriends.add(eachFriend);
				}
			}
		}
		
		logger.info("createContainerWithFriendsOnlyRelatedToSocialNetwork : finaly we have "+ filteredDnaFriends.size() +" dna's friends related to this social account");
		
		// 4. create conatiner and put in it social friend entities related to remaped network
		// and dna friends related to those social friends
		AccountContainer resultContainer = AccountContainer.cleanAccountContainer("FRIENDS_ONLY_SOURCE");
		// The friends-only container carries no profile or social entities, only the two filtered
		// lists.
		resultContainer = resultContainer.withSocialFriendsEntity(relatedSocialFriends);
		resultContainer = resultContainer.withDnaFriendsEntity(filteredDnaFriends);
		
		Map<String, AccountContainer> resultMap = new HashMap<>();
		// Entries are keyed by each container's own source label.
		// `remapAccountFromBasedOnUserStateToBasedOnLevel1` also reads "LEVEL1_ACCOUNT_SOURCE",
		// which this map lacks unless the input container has that label, so the caller must add
		// it.
		resultMap.put(resultContainer.getSource(), resultContainer);
		resultMap.put(fullAccountContainerBase.getSource(), fullAccountContainerBase);
		
		return resultMap;
	}
	
	/**
	 * The container must already hold a DNA profile, since its id and social ids are read right
	 * away. When `fillWithFriends` is true, DNA and social friends are loaded only if the
	 * container's lists are null. Every social entity that is missing for an attached network is
	 * then requested in one `batchGet`, and each entity found is set into the returned container.
	 * If nothing is missing, the method returns without calling DynamoDB.
	 */
	public static AccountContainer fillContainerWithAllInfoBasedOnDnaAccountInIt(AccountContainer accountContainerBase, boolean fillWithFriends, Token token){
		logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : start");
		AccountContainer resultContainer = accountContainerBase;
		DnaUserProfileEntity dnaUserProfileEntity = resultContainer.getDnaUserProfileEntity();
		
		List<DnaFriendsEntity> dnaFriendsEntityList = new ArrayList<>();
		// Friends already in the container are never fetched again. A null list means not loaded,
		// while an empty list counts as loaded.
		if(fillWithFriends && resultContainer.getDnaFriendsEntityList() == null){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fill with DnaFriends");
			// ask dna friends if needed and they are not already into container
			if(token.isItOurApp())
				dnaFriendsEntityList = DnaFriendsEntity.findAllFriendsSortedByFriendId(dnaUserProfileEntity.getAccountId(), token);
			// Set in both cases, so later code can iterate the DNA friends list without a null
			// check.
			resultContainer = resultContainer.withDnaFriendsEntity(dnaFriendsEntityList);
		}
		
		List<SocialFriendsEntity> socialFriendsEntitieList = new ArrayList<>();
		// Social friends follow the same rule as DNA friends: fetched only for our app when the
		// list is still null.
		if(fillWithFriends && resultContainer.getSocialFriendsEntityList() == null){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fill with SocialFriends");
			if(token.isItOurApp())
				socialFriendsEntitieList = SocialFriendsEntity.findAllFriendsSortedByFriendId(dnaUserProfileEntity.getAccountId(), token);
			resultContainer = resultContainer.withSocialFriendsEntity(socialFriendsEntitieList);
		}
		
		// 2. make batch request for all social accounts atached to this DnaAccount
		// 2.1 prepare lists for batchRequest
		Map<String, List<Map<String, AttributeValue>>> tableKeys = new HashMap<String, List<Map<String, AttributeValue>>>();
		
		String facebookInfluenceEntityTableName = Dynamo.getFinalTableName(FacebookInfluenceEntity.class);
		String facebookProfileMetaInfoTableName = Dynamo.getFinalTableName(FacebookProfileMetaInfo.class);
		String facebookTokenEntityTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);
		String facebookUserProfileEntityTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
		
		String vkontakteInfluenceEntityTableName = Dynamo.getFinalTableName(VkontakteInfluenceEntity.class);
		String vkontakteProfileMetaInfoTableName = Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class);
		String vkontakteTokenEntityTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);
		String vkontakteUserProfileEntityTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);
		
		// 2.2 ask only social accounts that we don't have in Container
		if(dnaUserProfileEntity.getFbAccountId() != null && !dnaUserProfileEntity.getFbAccountId().isEmpty()){
			// A network counts as attached only when its id is non-null and non-empty; otherwise
			// none of its tables are queried.
			String accountId = dnaUserProfileEntity.getFbAccountId();
			
			List<Map<String, AttributeValue>> keyList = new ArrayList<>();
			Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
			// The key uses the social account id as "ID" and the token's source application as
			// "APPLICATION", so the lookup is for this application's rows.
			key.put("ID", new AttributeValue().withS(accountId));
			key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));
			// The same single-key list is shared by all four Facebook tables; each table entry
			// requests one item.
			keyList.add(key);
			
			// Only entities the container lacks are requested, so a partly filled container costs
			// fewer reads.
			if(resultContainer.getFacebookInfluenceEntity() == null){
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fill with FacebookInfluenceEntity");
				tableKeys.put(facebookInfluenceEntityTableName, keyList);
			}
			if(resultContainer.getFacebookProfileMetaInfo() == null){
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fill with FacebookProfileMetaInfo");
				tableKeys.put(facebookProfileMetaInfoTableName, keyList);
			}
			if(resultContainer.getFacebookTokenEntity() == null){
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fill with FacebookTokenEntity");
				tableKeys.put(facebookTokenEntityTableName, keyList);
			}
			if(resultContainer.getFacebookUserProfileEntity() == null){
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fill with FacebookUserProfileEntity");
				tableKeys.put(facebookUserProfileEntityTableName, keyList);
			}
		}
		
		if(dnaUserProfileEntity.getVkAccountId() != null && !dnaUserProfileEntity.getVkAccountId().isEmpty()){
			// Same key layout for VKontakte, built from the profile's VK account id.
			String accountId = dnaUserProfileEntity.getVkAccountId();
			
			List<Map<String, AttributeValue>> keyList = new ArrayList<>();
			Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
			key.put("ID", new AttributeValue().withS(accountId));
			key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));
			keyList.add(key);
			
			// Each VK table is queried only when the matching entity is still null in the
			// container.
			if(resultContainer.getVkontakteInfluenceEntity() == null){
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fill with VkontakteInfluenceEntity");
				tableKeys.put(vkontakteInfluenceEntityTableName, keyList);
			}
			if(resultContainer.getVkontakteProfileMetaInfo() == null){
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fill with VkontakteProfileMetaInfo");
				tableKeys.put(vkontakteProfileMetaInfoTableName, keyList);
			}
			if(resultContainer.getVkontakteTokenEntity() == null){
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fill with VkontakteTokenEntity");
				tableKeys.put(vkontakteTokenEntityTableName, keyList);
			}
			if(resultContainer.getVkontakteUserProfileEntity() == null){
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : fill with VkontakteUserProfileEntity");
				tableKeys.put(vkontakteUserProfileEntityTableName, keyList);
			}
		}
		
		// 2.3 if we recognize that we HAVE EVERYTHING IN CONTAINER
		// NO SENSE TO MAKE BATCH REQUEST
		if(tableKeys.isEmpty()){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : have everything into conatiner already : just return them");
			return resultContainer;
		}
		
		// 3. make batch request
		logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : make batchRequest");
		// The response maps table names to the items found. A table with no match may be missing
		// from it, which is why each list below is checked for null.
		Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(tableKeys, token);
		// Logs how many tables came back, which can be fewer than were requested.
		logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : there are " +response.keySet().size() +" tables in response");
		
		List<Map<String, AttributeValue>> facebookInfluenceEntityList = response.get(facebookInfluenceEntityTableName);
		List<Map<String, AttributeValue>> facebookProfileMetaInfoList = response.get(facebookProfileMetaInfoTableName);
		List<Map<String, AttributeValue>> facebookTokenEntityList= response.get(facebookTokenEntityTableName);
		List<Map<String, AttributeValue>> facebookUserProfileEntityList = response.get(facebookUserProfileEntityTableName);
		
		List<Map<String, AttributeValue>> vkontakteInfluenceEntityList = response.get(vkontakteInfluenceEntityTableName);
		List<Map<String, AttributeValue>> vkontakteProfileMetaInfoList = response.get(vkontakteProfileMetaInfoTableName);
		List<Map<String, AttributeValue>> vkontakteTokenEntityList = response.get(vkontakteTokenEntityTableName);
		List<Map<String, AttributeValue>> vkontakteUserProfileEntityList = response.get(vkontakteUserProfileEntityTableName);
		
		// 4. search into batch response if there is entities that we need
		// 4.1 search influence entity
		if(facebookInfluenceEntityList != null && !facebookInfluenceEntityList.isEmpty()){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : there is FacebookInfluenceEntity in response : put it into AccountContainer");
			// Only the first item is used; with one key per table, at most one item is expected.
			Map<String, AttributeValue> item = facebookInfluenceEntityList.get(0);
			// Each setter call is reassigned so the returned container carries every entity found.
			resultContainer = resultContainer.withFacebookInfluenceEntity(FacebookInfluenceEntity.fromAttributeMap(item));
		}
		// 4.2 search facebook MetaInfo
		if(facebookProfileMetaInfoList != null && !facebookProfileMetaInfoList.isEmpty()){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : there is FacebookProfileMetaInfo in response : put it into AccountContainer");
			Map<String, AttributeValue> item = facebookProfileMetaInfoList.get(0);
			resultContainer = resultContainer.withFacebookProfileMetaInfo(FacebookProfileMetaInfo.fromAttributeMap(item));
		}
		// 4.3 search facebook token
		if(facebookTokenEntityList != null && !facebookTokenEntityList.isEmpty()){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : there is FacebookTokenEntity in response : put it into AccountContainer");
			Map<String, AttributeValue> item = facebookTokenEntityList.get(0);
			resultContainer = resultContainer.withFacebookTokenEntity(FacebookTokenEntity.fromAttributeMap(item));
		}
		// 4.4 search facebook UserProfile
		if(facebookUserProfileEntityList != null && !facebookUserProfileEntityList.isEmpty()){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : there is FacebookUserProfileEntity in response : put it into AccountContainer");
			Map<String, AttributeValue> item = facebookUserProfileEntityList.get(0);
			resultContainer = resultContainer.withFacebookUserProfileEntity(FacebookUserProfileEntity.fromAttributeMap(item));
		}
		
		// 4.5 search vkontakte influence
		if(vkontakteInfluenceEntityList != null && !vkontakteInfluenceEntityList.isEmpty()){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : there is VkontakteInfluenceEntity in response : put it into AccountContainer");
			Map<String, AttributeValue> item = vkontakteInfluenceEntityList.get(0);
			// VK entities are set in the same way, one `fromAttributeMap` conversion per table
			// that returned an item.
			resultContainer = resultContainer.withVkontakteInfluenceEntity(VkontakteInfluenceEntity.fromAttributeMap(item));
		}
		// 4.6 search vkontakte MetaInfo
		if(vkontakteProfileMetaInfoList != null && !vkontakteProfileMetaInfoList.isEmpty()){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : there is VkontakteProfileMetaInfo in response : put it into AccountContainer");
			Map<String, AttributeValue> item = vkontakteProfileMetaInfoList.get(0);
			resultContainer = resultContainer.withVkontakteProfileMetaInfo(VkontakteProfileMetaInfo.fromAttributeMap(item));
		}
		// 4.7 search vkontakte token
		if(vkontakteTokenEntityList != null && !vkontakteTokenEntityList.isEmpty()){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : there is VkontakteTokenEntity in response : put it into AccountContainer");
			Map<String, AttributeValue> item = vkontakteTokenEntityList.get(0);
			resultContainer = resultContainer.withVkontakteTokenEntity(VkontakteTokenEntity.fromAttributeMap(item));
		}
		// 4.8 search vkontakte UserProfile
		if(vkontakteUserProfileEntityList != null && !vkontakteUserProfileEntityList.isEmpty()){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInIt : there is VkontakteUserProfileEntity in response : put it into AccountContainer");
			Map<String, AttributeValue> item = vkontakteUserProfileEntityList.get(0);
			resultContainer = resultContainer.withVkontakteUserProfileEntity(VkontakteUserProfileEntity.fromAttributeMap(item));
		}
		
		// Entities not found stay null in the result, so callers must check them before use.
		return resultContainer;
	}
	
	/**
	 * Works like `fillContainerWithAllInfoBasedOnDnaAccountInIt`, but never loads DNA friends.
	 * Only social friends of the given network are loaded, and only for our app when the container
	 * has no social friends yet; in every other case the social friends list is replaced with an
	 * empty one. The same missing-entity `batchGet` then fills the Facebook and VK entities.
	 * `disableNetwork` relies on this to get just the friends it must delete.
	 */
	public static AccountContainer fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly(AccountContainer accountContainerBase, SocialNetworks network, Token token){
		logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : network for friends : " + network.name());
		AccountContainer resultContainer = accountContainerBase;
		DnaUserProfileEntity dnaUserProfileEntity = resultContainer.getDnaUserProfileEntity();
		
		List<SocialFriendsEntity> socialFriendsEntitieList = new ArrayList<>();
		// The fetch needs both conditions: a null list and our app's token. Any other combination
		// falls to the branch below.
		if(resultContainer.getSocialFriendsEntityList() == null && token.isItOurApp()){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : fill with SocialFriends from : " + network.name());
			// The query is limited to the given network, so friends from the other network never
			// enter the container.
			socialFriendsEntitieList = SocialFriendsEntity.findAllFriendsForSocialNetwork(dnaUserProfileEntity.getAccountId(), network, token);
			resultContainer = resultContainer.withSocialFriendsEntity(socialFriendsEntitieList);
		}else{
			// otherwise put an empty social friends list
			resultContainer = resultContainer.withSocialFriendsEntity(new ArrayList<SocialFriendsEntity>());
		}
		
		// 2. make batch request for all social accounts atached to this DnaAccount
		// 2.1 prepare lists for batchRequest
		Map<String, List<Map<String, AttributeValue>>> tableKeys = new HashMap<String, List<Map<String, AttributeValue>>>();
		
		String facebookInfluenceEntityTableName = Dynamo.getFinalTableName(FacebookInfluenceEntity.class);
		String facebookProfileMetaInfoTableName = Dynamo.getFinalTableName(FacebookProfileMetaInfo.class);
		String facebookTokenEntityTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);
		String facebookUserProfileEntityTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
		
		String vkontakteInfluenceEntityTableName = Dynamo.getFinalTableName(VkontakteInfluenceEntity.class);
		String vkontakteProfileMetaInfoTableName = Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class);
		String vkontakteTokenEntityTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);
		String vkontakteUserProfileEntityTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);
		
		// 2.2 ask only social accounts that we don't have in Container
		if(dnaUserProfileEntity.getFbAccountId() != null && !dnaUserProfileEntity.getFbAccountId().isEmpty()){
			String accountId = dnaUserProfileEntity.getFbAccountId();
			
			List<Map<String, AttributeValue>> keyList = new ArrayList<>();
			Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
			// Key fields as in the general method: the social id as "ID" and the token's source
			// application as "APPLICATION".
			key.put("ID", new AttributeValue().withS(accountId));
			key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));
			keyList.add(key);
			
			// A container passed in with some entities already set skips those tables.
			if(resultContainer.getFacebookInfluenceEntity() == null){
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : fill with FacebookInfluenceEntity");
				tableKeys.put(facebookInfluenceEntityTableName, keyList);
			}
			if(resultContainer.getFacebookProfileMetaInfo() == null){
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : fill with FacebookProfileMetaInfo");
				tableKeys.put(facebookProfileMetaInfoTableName, keyList);
			}
			if(resultContainer.getFacebookTokenEntity() == null){
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : fill with FacebookTokenEntity");
				tableKeys.put(facebookTokenEntityTableName, keyList);
			}
			if(resultContainer.getFacebookUserProfileEntity() == null){
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : fill with FacebookUserProfileEntity");
				tableKeys.put(facebookUserProfileEntityTableName, keyList);
			}
		}
		
		// VK tables are added only for a profile with a non-empty VK account id.
		if(dnaUserProfileEntity.getVkAccountId() != null && !dnaUserProfileEntity.getVkAccountId().isEmpty()){
			String accountId = dnaUserProfileEntity.getVkAccountId();
			
			List<Map<String, AttributeValue>> keyList = new ArrayList<>();
			Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
			key.put("ID", new AttributeValue().withS(accountId));
			key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));
			keyList.add(key);
			
			if(resultContainer.getVkontakteInfluenceEntity() == null){
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : fill with VkontakteInfluenceEntity");
				tableKeys.put(vkontakteInfluenceEntityTableName, keyList);
			}
			if(resultContainer.getVkontakteProfileMetaInfo() == null){
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : fill with VkontakteProfileMetaInfo");
				tableKeys.put(vkontakteProfileMetaInfoTableName, keyList);
			}
			if(resultContainer.getVkontakteTokenEntity() == null){
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : fill with VkontakteTokenEntity");
				tableKeys.put(vkontakteTokenEntityTableName, keyList);
			}
			if(resultContainer.getVkontakteUserProfileEntity() == null){
				logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : fill with VkontakteUserProfileEntity");
				tableKeys.put(vkontakteUserProfileEntityTableName, keyList);
			}
		}
		
		// 2.3 if we recognize that we HAVE EVERYTHING IN CONTAINER
		// NO SENSE TO MAKE BATCH REQUEST
		if(tableKeys.isEmpty()){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : have everything into conatiner already : just return them");
			return resultContainer;
		}
		
		// 3. make batch request
		logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : make batchRequest");
		// One round trip fetches every missing entity across both networks.
		Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(tableKeys, token);
		logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : there are " +response.keySet().size() +" tables in response");
		
		// Lists for tables missing from the response are null and are skipped by the checks below.
		List<Map<String, AttributeValue>> facebookInfluenceEntityList = response.get(facebookInfluenceEntityTableName);
		List<Map<String, AttributeValue>> facebookProfileMetaInfoList = response.get(facebookProfileMetaInfoTableName);
		List<Map<String, AttributeValue>> facebookTokenEntityList= response.get(facebookTokenEntityTableName);
		List<Map<String, AttributeValue>> facebookUserProfileEntityList = response.get(facebookUserProfileEntityTableName);
		
		List<Map<String, AttributeValue>> vkontakteInfluenceEntityList = response.get(vkontakteInfluenceEntityTableName);
		List<Map<String, AttributeValue>> vkontakteProfileMetaInfoList = response.get(vkontakteProfileMetaInfoTableName);
		List<Map<String, AttributeValue>> vkontakteTokenEntityList = response.get(vkontakteTokenEntityTableName);
		List<Map<String, AttributeValue>> vkontakteUserProfileEntityList = response.get(vkontakteUserProfileEntityTableName);
		
		// 4. search into batch response if there is entities that we need
		// 4.1 search influence entity
		if(facebookInfluenceEntityList != null && !facebookInfluenceEntityList.isEmpty()){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : there is FacebookInfluenceEntity in response : put it into AccountContainer");
			Map<String, AttributeValue> item = facebookInfluenceEntityList.get(0);
			// Only the first item of each table is converted, since a single key was requested.
			resultContainer = resultContainer.withFacebookInfluenceEntity(FacebookInfluenceEntity.fromAttributeMap(item));
		}
		// 4.2 search facebook MetaInfo
		if(facebookProfileMetaInfoList != null && !facebookProfileMetaInfoList.isEmpty()){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : there is FacebookProfileMetaInfo in response : put it into AccountContainer");
			Map<String, AttributeValue> item = facebookProfileMetaInfoList.get(0);
			resultContainer = resultContainer.withFacebookProfileMetaInfo(FacebookProfileMetaInfo.fromAttributeMap(item));
		}
		// 4.3 search facebook token
		if(facebookTokenEntityList != null && !facebookTokenEntityList.isEmpty()){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : there is FacebookTokenEntity in response : put it into AccountContainer");
			Map<String, AttributeValue> item = facebookTokenEntityList.get(0);
			resultContainer = resultContainer.withFacebookTokenEntity(FacebookTokenEntity.fromAttributeMap(item));
		}
		// 4.4 search facebook UserProfile
		if(facebookUserProfileEntityList != null && !facebookUserProfileEntityList.isEmpty()){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : there is FacebookUserProfileEntity in response : put it into AccountContainer");
			Map<String, AttributeValue> item = facebookUserProfileEntityList.get(0);
			resultContainer = resultContainer.withFacebookUserProfileEntity(FacebookUserProfileEntity.fromAttributeMap(item));
		}
		
		// 4.5 search vkontakte influence
		if(vkontakteInfluenceEntityList != null && !vkontakteInfluenceEntityList.isEmpty()){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : there is VkontakteInfluenceEntity in response : put it into AccountContainer");
			Map<String, AttributeValue> item = vkontakteInfluenceEntityList.get(0);
			// VK entities found in the response are set in the same order as the Facebook ones.
			resultContainer = resultContainer.withVkontakteInfluenceEntity(VkontakteInfluenceEntity.fromAttributeMap(item));
		}
		// 4.6 search vkontakte MetaInfo
		if(vkontakteProfileMetaInfoList != null && !vkontakteProfileMetaInfoList.isEmpty()){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : there is VkontakteProfileMetaInfo in response : put it into AccountContainer");
			Map<String, AttributeValue> item = vkontakteProfileMetaInfoList.get(0);
			resultContainer = resultContainer.withVkontakteProfileMetaInfo(VkontakteProfileMetaInfo.fromAttributeMap(item));
		}
		// 4.7 search vkontakte token
		if(vkontakteTokenEntityList != null && !vkontakteTokenEntityList.isEmpty()){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : there is VkontakteTokenEntity in response : put it into AccountContainer");
			Map<String, AttributeValue> item = vkontakteTokenEntityList.get(0);
			resultContainer = resultContainer.withVkontakteTokenEntity(VkontakteTokenEntity.fromAttributeMap(item));
		}
		// 4.8 search vkontakte UserProfile
		if(vkontakteUserProfileEntityList != null && !vkontakteUserProfileEntityList.isEmpty()){
			logger.info("fillContainerWithAllInfoBasedOnDnaAccountInItWithSocialFriendsForSpecificNetworkOnly : there is VkontakteUserProfileEntity in response : put it into AccountContainer");
			Map<String, AttributeValue> item = vkontakteUserProfileEntityList.get(0);
			resultContainer = resultContainer.withVkontakteUserProfileEntity(VkontakteUserProfileEntity.fromAttributeMap(item));
		}
		
		// The returned container always carries a non-null social friends list, which may be
		// empty.
		return resultContainer;
	}
}
