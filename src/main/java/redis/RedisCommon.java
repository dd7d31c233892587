/*
 * Removes set members or whole keys in Redis through one shared Jedis pool built from the "redis"
 * config section. Client failures are rethrown as the checked RedisException.
 */
package redis;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import exceptions.internal.RedisException;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisException;

public class RedisCommon {
    private static final Config config = ConfigFactory.load().getConfig("redis");
    /**
     * The pool is created when the class loads and is shared by every call.
     */
    private static final JedisPool pool = new JedisPool(config.getString("host"), config.getInt("port"));

    public static void removeValuesFromSet(String key, String[] values) throws RedisException {
        // Try-with-resources gives the connection back to the pool even when srem throws.
        try (Jedis jedis = pool.getResource()) {
            jedis.srem(key, values);
        } catch (JedisException e) {
            // Only JedisException is converted; the cause is kept for the caller.
            throw new RedisException("Can't remove values from set " + key, e);
        }
    }

    public static void removeObjectByKey(String key) throws RedisException {
        // Deleting a key that does not exist is not an error in Redis, so this only fails when the
        // client does.
        try (Jedis jedis = pool.getResource()) {
            jedis.del(key);
        } catch (JedisException e) {
            throw new RedisException("Can't remove key " + key, e);
        }
    }
}
