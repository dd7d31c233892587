/*
 * Creates, when the class loads, the "back-end" actor system and the two social-friends workers,
 * shared by every user.
 */
package util.actors;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;

public class Actors {
    /**
     * Both actors below need this system to exist first, so it is declared before them.
     */
    public static final ActorSystem actorSystem = ActorSystem.create("back-end");

    public static final ActorRef pushSocialFriendsActor = actorSystem.actorOf(PushSocialFriendsWorker.props(), "pushSocialFriends");
    public static final ActorRef deleteSocialFriendsActor = actorSystem.actorOf(DeleteSocialFriendsWorker.props(), "deleteSocialFriends");
}
