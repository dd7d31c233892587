/*
 * Checked error that wraps a Redis client failure with a message.
 */
package exceptions.internal;

public class RedisException extends Exception {
    public RedisException(String message, Throwable cause) {
        super(message, cause);
    }
}
