/*
 * Holds the user's identity, session and push fields, an app version, a balance and device details
 * in one mutable bean that is filled and read one field at a time. The device details live in the
 * inner AgentModel, which takes every value in its constructor and offers no getters or setters.
 */
package ir.telritec.badpa.model.user;

import ir.telritec.badpa.rest.Rest;

/**
 * The user as the app stores it and sends it on signup, login, verification and handshake.
 */
public class UserModel {

    private String name;
    private String cellphone_no;
    private String email;
    /**
     * email and user_email are two independent fields; setting one never fills the other.
     */
    private String user_email;
    private String token;
    /**
     * Each UserModel takes Rest.API_TOKEN here when it is created, so a new instance already
     * carries it; setAPI_token replaces it for that instance only.
     */
    private String API_token = Rest.API_TOKEN;
    private String push_notif_identifier;
    private String sms_code;
    /**
     * version reads 0 and balance reads 0.0 until they are set.
     */
    private int version;
    private double balance;
    /**
     * agent stays null until setAgent is called, so code that calls getAgent must handle null.
     */
    private AgentModel agent;

    /**
     * The device and app details sent with signup, login and handshake.
     */
    public class AgentModel {
        private String version_code;
        private String version_name;
        private String play_services;
        private String package_name;
        private String http_agent;
        private String unique_id;
        private String notif_id;

        /**
         * AgentModel is an inner, non-static class, so building one needs an existing UserModel,
         * as in user.new AgentModel(...); all seven values are strings and are fixed once the
         * object is constructed.
         */
        public AgentModel(String version_code, String version_name, String play_services, String package_name,
                          String http_agent, String unique_id, String notif_id) {
            this.version_code = version_code;
            this.version_name = version_name;
            this.play_services = play_services;
            this.package_name = package_name;
            this.http_agent = http_agent;
            this.unique_id = unique_id;
            this.notif_id = notif_id;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCellphone_no() {
        return cellphone_no;
    }

    public void setCellphone_no(String cellphone_no) {
        this.cellphone_no = cellphone_no;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUser_email() {
        return user_email;
    }

    public void setUser_email(String user_email) {
        this.user_email = user_email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAPI_token() {
        return API_token;
    }

    public void setAPI_token(String API_token) {
        this.API_token = API_token;
    }

    public String getPush_notif_identifier() {
        return push_notif_identifier;
    }

    public void setPush_notif_identifier(String push_notif_identifier) {
        this.push_notif_identifier = push_notif_identifier;
    }

    public String getSms_code() {
        return sms_code;
    }

    public void setSms_code(String sms_code) {
        this.sms_code = sms_code;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public AgentModel getAgent() {
        return agent;
    }

    public void setAgent(AgentModel agent) {
        this.agent = agent;
    }
}
