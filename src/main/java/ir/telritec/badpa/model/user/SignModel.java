/*
 * Wraps the signed-in user's details in a nested UserData object that exposes them read-only.
 */
package ir.telritec.badpa.model.user;

/**
 * Answer of the SMS verification: the signed user's data with the session token.
 */
public class SignModel {

    private UserData user_data;

    /**
     * UserData has getters but no setters or constructor arguments, so its own methods cannot
     * change its fields; user_data itself is null until it is set.
     */
    public static class UserData {
        private String name;
        private String mobile_no;
        private String email;
        private String token;

        public String getName() {
            return name;
        }

        public String getMobile_no() {
            return mobile_no;
        }

        public String getEmail() {
            return email;
        }

        public String getToken() {
            return token;
        }
    }

    public UserData getUser_data() {
        return user_data;
    }

    public void setUser_data(UserData user_data) {
        this.user_data = user_data;
    }
}
