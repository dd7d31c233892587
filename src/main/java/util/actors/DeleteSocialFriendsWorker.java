/*
 * Deletes a batch of social friend entities, but only after the matching "addFriends" operation
 * lock for the same dnaId and base operation id is either finished or has not changed state for
 * over an hour. Until then, the actor re-sends the same message to itself every five seconds. The
 * lock key is built exactly as in PushSocialFriendsWorker, so a deletion waits for a save of the
 * same base operation.
 */
package util.actors;

import akka.actor.Props;
import akka.actor.UntypedActor;

import db.model.OperationLockEntity;
import db.model.SocialFriendsEntity;

import identity.Token;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.duration.Duration;

public class DeleteSocialFriendsWorker extends UntypedActor {
    private static final Logger logger = LoggerFactory.getLogger(DeleteSocialFriendsWorker.class);

    @Override
    public void onReceive(Object o) throws Exception {
        if (o instanceof SocialFriendsMessageInput) {
            SocialFriendsMessageInput socialFriendsMessageInput = (SocialFriendsMessageInput) o;
            // The suffix must match the one used by PushSocialFriendsWorker, or this lookup would
            // find a different lock record than the one the save updates.
            String operationThatWeNeedBeforeDelete = socialFriendsMessageInput.getBaseOperationId() + "addFriends";
            String dnaId = socialFriendsMessageInput.getDnaId();
            Token token = socialFriendsMessageInput.getToken();
            logger.info("Fetch operationThatWeNeedBeforeDelete  : " + operationThatWeNeedBeforeDelete + " dnaId : " + dnaId);
            OperationLockEntity operationLockEntity = OperationLockEntity.fetchById(dnaId, operationThatWeNeedBeforeDelete, socialFriendsMessageInput.getToken());
            LocalDateTime timeAgo = LocalDateTime.now().minusHours(1);
            // A null lock falls to the else branch, so deletion waits until a lock record exists.
            // A lock older than one hour counts as free even when not finished, so a stuck save
            // cannot block deletion forever.
            if (operationLockEntity != null &&
                    (operationLockEntity.getState() == OperationLockEntity.State.FINISHED ||
                            operationLockEntity.getLastTimeStateWasChanged().isBefore(timeAgo))) {
                logger.info("operationThatWeNeedBeforeDelete  : " + operationThatWeNeedBeforeDelete + " dnaId : " + dnaId + " free");
                List<SocialFriendsEntity> socialFriendsEntities = socialFriendsMessageInput.getSocialFriendsEntities();
                logger.info("Start delete friends : " + socialFriendsEntities.size());
                SocialFriendsEntity.deleteItems(socialFriendsEntities, token);
            } else {
                logger.info("operationThatWeNeedBeforeDelete  : " + operationThatWeNeedBeforeDelete + " dnaId : " + dnaId + " closed so schedule by 5 seconds");
                // The same message object is re-sent, and this repeats every five seconds until
                // the lock condition holds.
                getContext().system().scheduler().scheduleOnce(Duration.create(5, TimeUnit.SECONDS),
                        getSelf(), socialFriendsMessageInput,
                        getContext().system().dispatcher());
            }
        } else {
            // Any other message type is passed to unhandled.
            unhandled(o);
        }
    }

    public static Props props() {
        return new Props(DeleteSocialFriendsWorker.class);
    }

}
