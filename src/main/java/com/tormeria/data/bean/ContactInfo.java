/*
 * A name and number pair read from the system contacts by T9Service.
 */
package com.tormeria.data.bean;

/**
 * 通讯录联系人（T9搜索用）
 */
public class ContactInfo {
    public String name;
    public String number;

    public ContactInfo(String name, String number) {
        this.name = name;
        this.number = number;
    }
}
