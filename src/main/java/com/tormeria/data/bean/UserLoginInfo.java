package com.tormeria.data.bean;

/**
 * The login data of a reply: the app account and its IM account.
 */
public class UserLoginInfo {
    public User user = new User();
    public Im im = new Im();

    public static class User {
        public String id, phone, avatar;
    }

    public static class Im {
        public String communicateId, password;
    }
}
