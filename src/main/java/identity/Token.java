/*
 * Identifies a caller by account id and source application; isItOurApp checks that application
 * against a configured list.
 */
package identity;

import com.typesafe.config.ConfigFactory;

import java.util.List;

public class Token {
    /**
     * The list is read once, when the class loads; if "our-applications" is missing, the class
     * fails to initialize.
     */
    private static final List<String> ourApplications = ConfigFactory.load().getStringList("our-applications");

    private final String accountId;
    private final String sourceApplication;

    public Token(String accountId, String sourceApplication) {
        this.accountId = accountId;
        this.sourceApplication = sourceApplication;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getSourceApplication() {
        return sourceApplication;
    }

    public boolean isItOurApp() {
        // The match is exact and case-sensitive, since List.contains uses String.equals.
        return ourApplications.contains(sourceApplication);
    }
}
