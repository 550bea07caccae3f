/*
 * Holds a bound user's name, id and head image URL as public fields.
 */
package com.car.control.dvr;

/**
 * 绑定用户信息
 */
public class BondUser {
    public String name;

    public String id;

    public String headUrl;
    public BondUser(String name, String id) {
        this.name = name;
        this.id = id;
    }
}
