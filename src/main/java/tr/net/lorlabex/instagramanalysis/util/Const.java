package tr.net.lorlabex.instagramanalysis.util;

public class Const {

    // The address the login page redirects to with "?code=..." after an authorization.
    public static String REDIRECT_URL = "https://www.instagram.com/accounts/login/redirect/";
}
