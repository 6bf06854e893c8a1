/*
 * Holds one user's profile strings, which can be read or written by an integer index or set
 * through plain setters. The index is turned into an INFO_INDEX constant by ordinal, and the
 * switch picks the matching field, so GetProperty and SetProperty share one index scheme. Any
 * field not yet set reads as null. The id field is separate and is not reachable by index.
 */
package com.albeno.vr.isdk;

public class ISDKInfo {
    /**
     * The declaration order is the index contract: 0 is MOBILE, 1 EMAIL, 2 NAME, 3 USER_ID, 4
     * PHOTO, 5 BIG_PHOTO, 6 ADDRESS and 7 PAYINFO. Reordering these constants changes what every
     * caller's integer means.
     */
    public enum INFO_INDEX{
        MOBILE,
        EMAIL,
        NAME,
        USER_ID,
        PHOTO,
        BIG_PHOTO,
        ADDRESS,
        PAYINFO
    };

    private int id;
    private String mobile;
    private String email;
    private String userid;
    private String name;
    private String photo;
    private String bigPhoto;
    private String address;
    private String payinfo;

    /**
     * The index is looked up through values()[index]. For example, 2 maps to NAME and returns
     * name. An index below 0 or above 7 throws ArrayIndexOutOfBoundsException before the switch
     * runs, so the default branch is never reached and no null is returned for bad input.
     */
    public String GetProperty(int index){
        String ret = null;
        INFO_INDEX type = INFO_INDEX.values()[index];
        switch (type){
            case MOBILE:
                ret = mobile;
                break;
            case EMAIL:
                ret = email;
                break;
            case NAME:
                ret = name;
                break;
            case USER_ID:
                ret = userid;
                break;
            case PHOTO:
                ret = photo;
                break;
            case BIG_PHOTO:
                ret = bigPhoto;
                break;
            case ADDRESS:
                ret = address;
                break;
            case PAYINFO:
                ret = payinfo;
                break;
            default:
                break;
            }

        return ret;
    }

    /**
     * Uses the same ordinal mapping and the same bounds rule as GetProperty. For example,
     * SetProperty(6, "x") sets address to "x".
     */
    public void SetProperty(int index, String value){
        INFO_INDEX type = INFO_INDEX.values()[index];
        switch (type){
            case MOBILE:
                mobile = value;
                break;
            case EMAIL:
                email = value;
                break;
            case NAME:
                name = value;
                break;
            case USER_ID:
                userid = value;
                break;
            case PHOTO:
                photo = value;
                break;
            case BIG_PHOTO:
                bigPhoto = value;
                break;
            case ADDRESS:
                address = value;
                break;
            case PAYINFO:
                payinfo = value;
                break;
            default:
                break;
        }
    }

    public int getId() { return id; }

    public void setId(int id) {
        this.id = id;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setBigPhoto(String bigPhoto) {
        this.bigPhoto = bigPhoto;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPayinfo(String payinfo) {
        this.payinfo = payinfo;
    }

}
