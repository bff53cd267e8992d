package tr.net.lorlabex.instagramanalysis.entity;

/**
 * One row of the action result dialog. The icon is a drawable id written as a decimal string.
 */
public class UserActionResultEntity {

    private String username;
    private String resultText;
    private String icon;

    public UserActionResultEntity(String username, String resultText, String icon) {
        this.username = username;
        this.resultText = resultText;
        this.icon = icon;
    }

    public String getUsername() {
        return username;
    }

    public String getResultText() {
        return resultText;
    }

    public String getIcon() {
        return icon;
    }
}
