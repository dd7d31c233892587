/*
 * Unchecked error whose message ends with " : account " and the account id.
 */
package exceptions;

public class EntityNotFoundException extends RuntimeException {
    public EntityNotFoundException(String message, String accountId) {
        super(message + " : account " + accountId);
    }
}
