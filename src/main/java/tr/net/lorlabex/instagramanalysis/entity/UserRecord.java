/*
 * Serializable user bean whose only exposed behaviour is a delimited string form.
 */
package tr.net.lorlabex.instagramanalysis.entity;

import java.io.Serializable;

public class UserRecord implements Serializable{
    private String username;
    private String fullName;
    private String displayName;
    private Integer score;

    public UserRecord() {
    }

    @Override
    public String toString() {
        // Joins the fields with "&-&". Unset fields print as "null", for example
        // "null&-&null&-&null&-&null".
        return displayName + "&-&" + fullName + "&-&" + username
                + "&-&" + score;
    }
}
