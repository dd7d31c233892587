/*
 * Wraps DynamoDB batch reads, puts and deletes for the entity classes, and supplies the helpers
 * that map single attributes to and from AttributeValue. Each batch input maps a table name to its
 * items or keys; splitIntoRequests cuts it into chunks within the service limits, and every chunk
 * is sent again with whatever the service reports as unprocessed until nothing remains. batchWrite
 * and batchDelete share writeUntilProcessed and differ only in turning each entry into a put or a
 * delete request. The getters read back what putIfNotNull writes: numbers as N, booleans as BOOL,
 * anything else as its toString string.
 */
package db.dynamo.manage;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.DeleteRequest;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamoCommon {
    private static final Logger logger = LoggerFactory.getLogger(DynamoCommon.class);
    // the most that DynamoDB takes in one BatchWriteItem and in one BatchGetItem
    private static final int MAX_WRITES_IN_REQUEST = 25;
    private static final int MAX_KEYS_IN_REQUEST = 100;

    /**
     * The token is used only for the log line; puts replace any stored item with the same key.
     */
    public static void batchWrite(Map<String, List<Map<String, AttributeValue>>> tableItemMap, Token token) {
        logger.info("batchWrite : put into " + tableItemMap.keySet() + " for " + token.getAccountId());
        writeUntilProcessed(tableItemMap, item -> new WriteRequest(new PutRequest(item)));
    }

    public static void batchDelete(Map<String, List<Map<String, AttributeValue>>> tableKeyMap, Token token) {
        logger.info("batchDelete : delete from " + tableKeyMap.keySet() + " for " + token.getAccountId());
        writeUntilProcessed(tableKeyMap, key -> new WriteRequest(new DeleteRequest(key)));
    }

    /**
     * Returns found items grouped by table name, in no set order; keys with no stored item are
     * simply absent, and a table may have no entry at all, so callers read it with getOrDefault.
     * Example: 250 keys are sent as three calls of 100, 100 and 50 keys.
     */
    public static Map<String, List<Map<String, AttributeValue>>> batchGet(Map<String, List<Map<String, AttributeValue>>> tableKeyMap, Token token) {
        logger.info("batchGet : get from " + tableKeyMap.keySet() + " for " + token.getAccountId());
        Map<String, List<Map<String, AttributeValue>>> response = new HashMap<>();
        for (Map<String, List<Map<String, AttributeValue>>> part : splitIntoRequests(tableKeyMap, MAX_KEYS_IN_REQUEST)) {
            Map<String, KeysAndAttributes> request = new HashMap<>();
            for (Map.Entry<String, List<Map<String, AttributeValue>>> entry : part.entrySet()) {
                request.put(entry.getKey(), new KeysAndAttributes().withKeys(entry.getValue()));
            }
            while (!request.isEmpty()) {
                BatchGetItemResult result = Dynamo.client.batchGetItem(request);
                for (Map.Entry<String, List<Map<String, AttributeValue>>> entry : result.getResponses().entrySet()) {
                    response.computeIfAbsent(entry.getKey(), table -> new ArrayList<>()).addAll(entry.getValue());
                }
                // The unprocessed keys become the next request, and the loop ends when the service
                // reports none left.
                request = result.getUnprocessedKeys();
            }
        }
        return response;
    }

    /**
     * A table whose list is empty gets no entry here, because the table's list is only created
     * when its first entry is added, so no chunk names a table with no requests.
     */
    private static void writeUntilProcessed(Map<String, List<Map<String, AttributeValue>>> tableEntries, Function<Map<String, AttributeValue>, WriteRequest> toRequest) {
        Map<String, List<WriteRequest>> requests = new HashMap<>();
        for (Map.Entry<String, List<Map<String, AttributeValue>>> entry : tableEntries.entrySet()) {
            for (Map<String, AttributeValue> each : entry.getValue()) {
                requests.computeIfAbsent(entry.getKey(), table -> new ArrayList<>()).add(toRequest.apply(each));
            }
        }
        for (Map<String, List<WriteRequest>> request : splitIntoRequests(requests, MAX_WRITES_IN_REQUEST)) {
            while (!request.isEmpty()) {
                // Only the items the service did not apply are resent, and the loop ends when that
                // map is empty.
                request = Dynamo.client.batchWriteItem(request).getUnprocessedItems();
            }
        }
    }

    // splits a map of table to entries into maps that hold at most maxEntries entries in all
    private static <T> List<Map<String, List<T>>> splitIntoRequests(Map<String, List<T>> tableEntries, int maxEntries) {
        // Example with maxEntries 25: 30 entries for table A and 5 for B give one map with 25 of
        // A, then one with the other 5 of A and the 5 of B; which table comes first follows the
        // input map's iteration order.
        List<Map<String, List<T>>> requests = new ArrayList<>();
        Map<String, List<T>> request = new HashMap<>();
        int count = 0;
        for (Map.Entry<String, List<T>> entry : tableEntries.entrySet()) {
            for (T each : entry.getValue()) {
                // The chunk is flushed just before the entry that would overflow it, so no chunk
                // holds more than maxEntries and none is empty.
                if (count == maxEntries) {
                    requests.add(request);
                    request = new HashMap<>();
                    count = 0;
                }
                request.computeIfAbsent(entry.getKey(), table -> new ArrayList<>()).add(each);
                count++;
            }
        }
        // Adds the last partial chunk; empty input returns an empty list, so callers make no
        // service call.
        if (count > 0) {
            requests.add(request);
        }
        return requests;
    }

    // attribute helpers of the entities: a null value is left out, a date is kept as LocalDateTime.toString()
    public static void putIfNotNull(Map<String, AttributeValue> item, String name, Object value) {
        // Number is checked first, so Long 42 is stored as N "42"; an enum such as STARTED or a
        // LocalDateTime falls through to a string through its toString.
        if (value instanceof Number) {
            item.put(name, new AttributeValue().withN(value.toString()));
        } else if (value instanceof Boolean) {
            item.put(name, new AttributeValue().withBOOL((Boolean) value));
        } else if (value != null) {
            item.put(name, new AttributeValue().withS(value.toString()));
        }
    }

    /**
     * Each getter returns null when the attribute is absent; getS returns null when the attribute
     * holds another type.
     */
    public static String getString(Map<String, AttributeValue> item, String name) {
        return item.containsKey(name) ? item.get(name).getS() : null;
    }

    public static Long getLong(Map<String, AttributeValue> item, String name) {
        // Long.valueOf throws NumberFormatException for a stored number with a fraction such as
        // "1.5".
        return item.containsKey(name) ? Long.valueOf(item.get(name).getN()) : null;
    }

    public static Double getDouble(Map<String, AttributeValue> item, String name) {
        return item.containsKey(name) ? Double.valueOf(item.get(name).getN()) : null;
    }

    public static Boolean getBoolean(Map<String, AttributeValue> item, String name) {
        return item.containsKey(name) ? item.get(name).getBOOL() : null;
    }

    public static LocalDateTime getTime(Map<String, AttributeValue> item, String name) {
        // Parses the toString form written by putIfNotNull; a string in another format throws.
        return item.containsKey(name) ? LocalDateTime.parse(item.get(name).getS()) : null;
    }
}
