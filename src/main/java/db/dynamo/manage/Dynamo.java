/*
 * Builds one shared DynamoDB client from the "dynamo" config section, and maps an entity class to
 * its table name: the configured table prefix followed by the class's simple name. The first time
 * a name is asked for, getFinalTableName creates the table if it is absent, using the key schema
 * looked up by simple name, and waits until the table is active. After that the name is kept in a
 * concurrent set, so later calls only build and return the name. The entity classes call
 * getFinalTableName before each use of the client.
 */
package db.dynamo.manage;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.util.TableUtils;
import com.google.common.collect.ImmutableMap;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dynamo {
    private static final Logger logger = LoggerFactory.getLogger(Dynamo.class);
    /**
     * The keys endpoint, region, access-key, secret-key and table-prefix are read from this
     * section; a missing key throws while the class loads.
     */
    private static final Config config = ConfigFactory.load().getConfig("dynamo");

    /**
     * Built once at class load and used directly by the entity and batch classes.
     */
    public static final AmazonDynamoDB client = AmazonDynamoDBClientBuilder.standard()
            .withEndpointConfiguration(new EndpointConfiguration(config.getString("endpoint"), config.getString("region")))
            .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(config.getString("access-key"), config.getString("secret-key"))))
            .build();

    // hash key and range key of each table; the tables not named here are keyed by ID and APPLICATION
    private static final Map<String, String[]> keysOfTable = ImmutableMap.<String, String[]>builder()
            .put("DnaUserProfileHistoryEntity", new String[]{"ID", "TIME"})
            .put("SocialFriendsEntity", new String[]{"DNA_ID", "FRIEND_ID"})
            .put("DnaFriendsEntity", new String[]{"DNA_ID", "FRIEND_ID"})
            .put("OperationLockEntity", new String[]{"DNA_ID", "OPERATION_ID"})
            .put("EventEntity", new String[]{"DNA_ID", "EVENT_ID"})
            .put("CounterEntity", new String[]{"ID"})
            .build();

    /**
     * Concurrent so that callers on several threads can read and add names without a lock; two
     * callers that miss at once both run the create-if-absent step.
     */
    private static final Set<String> checkedTables = ConcurrentHashMap.newKeySet();

    public static String getFinalTableName(Class<?> entityClass) {
        String tableName = config.getString("table-prefix") + entityClass.getSimpleName();
        // A name is added only after createTableIfMissing returns, so a creation that throws is
        // attempted again on the next call.
        if (!checkedTables.contains(tableName)) {
            // Example: CounterEntity maps to {"ID"}, a hash key only, while DnaUserProfileEntity
            // is not listed and gets ID as hash key and APPLICATION as range key.
            createTableIfMissing(tableName, keysOfTable.getOrDefault(entityClass.getSimpleName(), new String[]{"ID", "APPLICATION"}));
            checkedTables.add(tableName);
        }
        return tableName;
    }

    private static void createTableIfMissing(String tableName, String[] keys) {
        CreateTableRequest request = new CreateTableRequest()
                .withTableName(tableName)
                .withProvisionedThroughput(new ProvisionedThroughput(10L, 10L));
        // Each key is defined as a string attribute; the first becomes the HASH key and any second
        // the RANGE key, so {"DNA_ID", "FRIEND_ID"} gives DNA_ID HASH and FRIEND_ID RANGE.
        for (int i = 0; i < keys.length; i++) {
            request.withAttributeDefinitions(new AttributeDefinition(keys[i], ScalarAttributeType.S))
                    .withKeySchema(new KeySchemaElement(keys[i], i == 0 ? KeyType.HASH : KeyType.RANGE));
        }
        // True only when this call created the table; an existing table is left as it is.
        if (TableUtils.createTableIfNotExists(client, request)) {
            logger.info("Created table " + tableName);
        }
        try {
            // Polls every 100 ms and gives up after 60000 ms, so a fresh table is usable once this
            // returns.
            TableUtils.waitUntilActive(client, tableName, 60000, 100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing unchecked, so callers up the stack can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for table " + tableName, e);
        }
    }
}
