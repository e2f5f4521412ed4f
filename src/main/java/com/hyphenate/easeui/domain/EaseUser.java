/*
 * Plain data holder for a chat user's profile. DemoDBManager stores it as fastjson text and
 * rebuilds it on load. DemoDBManager, DemoHelper and UserInfoCache all key their maps by username,
 * so that field is the identity the rest of the code relies on.
 */
package com.hyphenate.easeui.domain;

/**
 * A chat user's profile as the app's API returns it (see ParseManager). The no-arg constructor
 * and the setters are what fastjson fills it through.
 */
public class EaseUser {
    private String username;
    private String nick;
    private String avatar;
    private String id;
    private String imId;
    private String phone;
    private String birthday;
    private String gender;
    private String userSign;
    private String area;
    private String remark;
    /**
     * Filled by EaseCommonUtils.setUserInitialLetter with an upper-case A to Z letter taken from
     * the nick or user name, else "#"; for example, nick "bob" gives "B".
     */
    private String initialLetter;

    public EaseUser() {
    }

    /**
     * Used for a newly added contact before its profile is fetched; every other field stays null.
     */
    public EaseUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNick() {
        return nick;
    }

    /**
     * Same value as getNick; both getters read nick.
     */
    public String getNickname() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImId() {
        return imId;
    }

    public void setImId(String imId) {
        this.imId = imId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getUserSign() {
        return userSign;
    }

    public void setUserSign(String userSign) {
        this.userSign = userSign;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getRemark() {
        return remark;
    }

    public String getInitialLetter() {
        return initialLetter;
    }

    public void setInitialLetter(String initialLetter) {
        this.initialLetter = initialLetter;
    }
}
