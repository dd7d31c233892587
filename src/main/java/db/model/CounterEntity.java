/*
 * Lowers a named global counter by one with a single UpdateItem on the counter table, which
 * getFinalTableName creates keyed by ID alone.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeAction;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;

import db.dynamo.manage.Dynamo;

import identity.Token;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// a global counter: its name (ID) and its COUNT
public class CounterEntity {
    private static final Logger logger = LoggerFactory.getLogger(CounterEntity.class);

    public static void decreaseGlobalCounter(String counterName, Token token) {
        logger.info("decrease counter " + counterName + " for " + token.getAccountId());
        // ADD is applied by the service to the stored value, so concurrent decrements do not
        // overwrite each other; if the item or COUNT is missing, ADD starts from 0 and leaves -1.
        Dynamo.client.updateItem(new UpdateItemRequest()
                .withTableName(Dynamo.getFinalTableName(CounterEntity.class))
                .withKey(Collections.singletonMap("ID", new AttributeValue().withS(counterName)))
                .withAttributeUpdates(Collections.singletonMap("COUNT", new AttributeValueUpdate(new AttributeValue().withN("-1"), AttributeAction.ADD))));
    }
}
