package util.actors;

import db.model.SocialFriendsEntity;

import identity.Token;

import java.util.List;

// what the social friends workers are told: the friends of dnaId to save or delete, and the operation they belong to
public class SocialFriendsMessageInput {
    private final String dnaId;
    private final String baseOperationId;
    private final List<SocialFriendsEntity> socialFriendsEntities;
    private final Token token;

    public SocialFriendsMessageInput(String dnaId, String baseOperationId, List<SocialFriendsEntity> socialFriendsEntities, Token token) {
        this.dnaId = dnaId;
        this.baseOperationId = baseOperationId;
        this.socialFriendsEntities = socialFriendsEntities;
        this.token = token;
    }

    public String getDnaId() {
        return dnaId;
    }

    public String getBaseOperationId() {
        return baseOperationId;
    }

    public List<SocialFriendsEntity> getSocialFriendsEntities() {
        return socialFriendsEntities;
    }

    public Token getToken() {
        return token;
    }
}
