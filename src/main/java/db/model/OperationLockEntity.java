/*
 * Records the state of one operation on a DNA account, STARTED or FINISHED, together with the time
 * it was set, and reads it back. startOperation and finishOperation both overwrite the single item
 * keyed by DNA_ID and OPERATION_ID with a fresh timestamp; the put has no condition, so it does
 * not look at the stored state. fetchById returns null for an operation never recorded.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// the state of a long operation (OPERATION_ID) on a DNA account (DNA_ID), and when that state was set
public class OperationLockEntity {
    private static final Logger logger = LoggerFactory.getLogger(OperationLockEntity.class);

    /**
     * Stored by name through putIfNotNull and read back with valueOf.
     */
    public enum State {STARTED, FINISHED}

    private final State state;
    private final LocalDateTime lastTimeStateWasChanged;

    private OperationLockEntity(State state, LocalDateTime lastTimeStateWasChanged) {
        this.state = state;
        this.lastTimeStateWasChanged = lastTimeStateWasChanged;
    }

    /**
     * The token is not used; an item without STATE makes valueOf throw.
     */
    public static OperationLockEntity fetchById(String dnaId, String operationId, Token token) {
        Map<String, AttributeValue> item = Dynamo.client.getItem(new GetItemRequest(Dynamo.getFinalTableName(OperationLockEntity.class), keyMap(dnaId, operationId))).getItem();
        if (item == null) {
            return null;
        }
        return new OperationLockEntity(State.valueOf(DynamoCommon.getString(item, "STATE")), DynamoCommon.getTime(item, "LAST_TIME_STATE_WAS_CHANGED"));
    }

    public static void startOperation(String dnaId, String operationId, Token token) {
        saveState(dnaId, operationId, State.STARTED, token);
    }

    public static void finishOperation(String dnaId, String operationId, Token token) {
        saveState(dnaId, operationId, State.FINISHED, token);
    }

    /**
     * The put replaces the whole item, so only the latest state and its time remain.
     */
    private static void saveState(String dnaId, String operationId, State state, Token token) {
        logger.info("Operation " + operationId + " of " + dnaId + " is " + state + " by " + token.getSourceApplication());
        Map<String, AttributeValue> item = keyMap(dnaId, operationId);
        DynamoCommon.putIfNotNull(item, "STATE", state);
        // Local time of this process, stored as its toString.
        DynamoCommon.putIfNotNull(item, "LAST_TIME_STATE_WAS_CHANGED", LocalDateTime.now());
        Dynamo.client.putItem(new PutItemRequest(Dynamo.getFinalTableName(OperationLockEntity.class), item));
    }

    private static Map<String, AttributeValue> keyMap(String dnaId, String operationId) {
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("DNA_ID", new AttributeValue().withS(dnaId));
        key.put("OPERATION_ID", new AttributeValue().withS(operationId));
        return key;
    }

    public State getState() {
        return state;
    }

    public LocalDateTime getLastTimeStateWasChanged() {
        return lastTimeStateWasChanged;
    }
}
