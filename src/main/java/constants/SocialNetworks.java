package constants;

public enum SocialNetworks {
    Facebook("fb-"),
    Vkontakte("vk-");

    // prefix of a social friend's id and of the account's key in Redis
    private final String tableIdPrefix;

    SocialNetworks(String tableIdPrefix) {
        this.tableIdPrefix = tableIdPrefix;
    }

    public String getTableIdPrefix() {
        return tableIdPrefix;
    }
}
