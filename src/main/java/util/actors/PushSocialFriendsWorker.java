/*
 * Saves a batch of social friend entities inside an operation lock keyed by dnaId and the base
 * operation id plus "addFriends". It starts the lock, saves the list, then finishes the lock.
 * DeleteSocialFriendsWorker polls the same lock before deleting.
 */
package util.actors;

import akka.actor.Props;
import akka.actor.UntypedActor;

import db.model.OperationLockEntity;
import db.model.SocialFriendsEntity;

import identity.Token;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushSocialFriendsWorker extends UntypedActor {
    private static final Logger logger = LoggerFactory.getLogger(PushSocialFriendsWorker.class);

    @Override
    public void onReceive(Object o) throws Exception {
        if (o instanceof SocialFriendsMessageInput) {
            SocialFriendsMessageInput socialFriendsMessageInput = (SocialFriendsMessageInput) o;
            String operationId = socialFriendsMessageInput.getBaseOperationId() + "addFriends";
            String dnaId = socialFriendsMessageInput.getDnaId();
            Token token = socialFriendsMessageInput.getToken();
            logger.info("Start operation : " + operationId + " dnaId : " + dnaId);
            // The lock is started before saving, so a concurrent delete sees an unfinished
            // operation and reschedules instead of racing the save.
            OperationLockEntity.startOperation(dnaId, operationId, token);
            List<SocialFriendsEntity> socialFriendsEntities = socialFriendsMessageInput.getSocialFriendsEntities();
            logger.info("Start save friend list : " + socialFriendsEntities.size() + " for " + dnaId);
            SocialFriendsEntity.saveList(socialFriendsEntities, token);
            logger.info("Finish save friend list : " + socialFriendsEntities.size() + " for " + dnaId);
            logger.info("Finish operation : " + operationId + " dnaId : " + dnaId);
            // If saveList throws, this line is not reached and the lock stays unfinished. The
            // delete worker then waits until the lock is an hour old.
            OperationLockEntity.finishOperation(dnaId, operationId, token);
        } else {
            unhandled(o);
        }
    }

    public static Props props() {
        return new Props(PushSocialFriendsWorker.class);
    }
}
