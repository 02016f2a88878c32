package ir.telritec.badpa.model.user;

/**
 * Request body that replaces the push token the server keeps for the user.
 */
public class TokenModel {

    private String old_token;
    private String new_token;

    public TokenModel(String old_token, String new_token) {
        this.old_token = old_token;
        this.new_token = new_token;
    }

    public String getOld_token() {
        return old_token;
    }

    public void setOld_token(String old_token) {
        this.old_token = old_token;
    }

    public String getNew_token() {
        return new_token;
    }

    public void setNew_token(String new_token) {
        this.new_token = new_token;
    }
}
