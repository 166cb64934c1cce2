/*
 * One member of a same-screen room, as the room update lists it ({"id","uid","token","admin"}).
 */
package com.sq.sdk.zennorio.live.bean;

public class MemberBean {
    private int id;
    private String uid;
    private String token;
    private boolean admin;

    public MemberBean(int id, String uid, String token, boolean admin) {
        this.id = id;
        this.uid = uid;
        this.token = token;
        this.admin = admin;
    }

    public int getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public boolean isAdmin() {
        return admin;
    }
}
