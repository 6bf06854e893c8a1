/*
 * Keeps an in-memory copy of one user row and its matching info row from the launcher content
 * provider and updates that copy after each successful write. InitISDK or SetUser fills the cached
 * user, and GetUser, UpdateCookie, UpdateInfo and DeleteUser work from it. The info row is
 * addressed by appending the user's id to the info URI. Getters read only the cache, never the
 * provider.
 */
package com.albeno.vr.isdk;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.util.List;

public class ISDKPropertyAdapter {
    private static final String LOG_TAG = "ISDKPropertyAdapter";

    /**
     * The ordinal gives GetUser's index, in the same order as the projection in InitISDK: 0 id, 1
     * username, 2 password, 3 cookie.
     */
    private enum USER_INDEX{
        USER_ID,
        USERNAME,
        PASSWORD,
        COOKIE
    }

    private Context context;
    private ContentResolver resolver = null;
    private ISDKUser user = null;
    private ISDKInfo info = null;

    public ISDKPropertyAdapter(Context con) {
        resolver = con.getContentResolver();
        context = con;
    }

    /**
     * Returns false when the query returns a null cursor or the user table is empty. Only the
     * first user row is used. When that user has no info row, info is left as it was and true is
     * still returned.
     */
    public boolean InitISDK(){
        boolean exit = false;

        // 查询数据库中的用户表
        String[] projection = new String[] {
                ISDKProperty.COLUMN_ID,
                ISDKProperty.USERNAME,
                ISDKProperty.PASSWORD,
                ISDKProperty.COOKIE
        };

        Cursor cur = resolver.query(ISDKProperty.CONTENT_USER_URI, projection , null, null, null);
        if(null == cur){
            return exit;
        }
        if(cur.moveToFirst()){
            // 查询用户信息表内容
            user = new ISDKUser();

            // These column positions follow the order of the projection array above.
            user.setId(cur.getInt(0));
            user.setUsername(cur.getString(1));
            user.setPassword(cur.getString(2));
            user.setCookie(cur.getString(3));

            // The info row shares the user's _id, so the query targets /info/<user id>.
            Uri uri = ContentUris.withAppendedId(ISDKProperty.CONTENT_INFO_URI, user.getId());
            Cursor curinfo = resolver.query(uri, null, null,null, null);
            if(curinfo.moveToFirst()){
                info = new ISDKInfo();

                // The query passed a null projection, so these positions depend on the provider's
                // column order. Columns 1 to 8 are read and index 0 is not.
                info.setMobile(curinfo.getString(1));
                info.setEmail(curinfo.getString(2));
                info.setUserid(curinfo.getString(3));
                info.setName(curinfo.getString(4));
                info.setPhoto(curinfo.getString(5));
                info.setBigPhoto(curinfo.getString(6));
                info.setAddress(curinfo.getString(7));
                info.setPayinfo(curinfo.getString(8));
            }

            curinfo.close();
            exit = true;
        }
        cur.close();

        return  exit;
    }

    public String getDeviceID(){
        String serial = Build.SERIAL;
        return  serial;
    }

    /**
     * Returns null when no user is cached and throws for an index outside 0 to 3. Index 0 gives
     * the id as decimal text, for example "5".
     */
    public String GetUser(int index){
        String ret = null;

        if (null != user){
            USER_INDEX type = USER_INDEX.values()[index];
            switch (type){
                case USER_ID:
                    ret = Integer.toString(user.getId());
                    break;
                case USERNAME:
                    ret = user.getUsername();
                    break;
                case PASSWORD:
                    ret = user.getPassword();
                    break;
                case COOKIE:
                    ret = user.getCookie();
                    break;
                default:
                    break;
            }
        }

        return ret;
    }

    /**
     * Indices follow ISDKInfo's INFO_INDEX order. Returns null when no info is cached.
     */
    public String GetInfo(int index){
        String ret = null;

        if (null != info){
            ret = info.GetProperty(index);
        }

        return  ret;
    }

    /**
     * The new id is the second path segment of the returned URI. For example, .../user/5 has
     * segments [user, 5], which gives 5. The cache is replaced only when that id is positive.
     */
    public int SetUser(String userName, String password, String cookie){
        int userid;
        ContentValues ctValues = new ContentValues();
        ctValues.put(ISDKProperty.USERNAME, userName);
        ctValues.put(ISDKProperty.PASSWORD, password);
        ctValues.put(ISDKProperty.COOKIE, cookie);
        Uri ret = resolver.insert(ISDKProperty.CONTENT_USER_URI, ctValues);
        List<String> paths = ret.getPathSegments();
        userid = Integer.valueOf(paths.get(1));

        if(userid > 0){
            user = new ISDKUser();

            user.setId(userid);
            user.setUsername(userName);
            user.setPassword(password);
            user.setCookie(cookie);
        }

        return userid;
    }

    /**
     * deviceid goes into _id and must parse as an int. Every other argument must be non-null
     * because isEmpty is called on it. Empty fields are left out of the insert but are still
     * stored as given in the cache. The cache is replaced only when the returned id equals
     * deviceid, for example "12" with .../info/12.
     */
    public int SetInfo(String deviceid, String mobile, String email, String name, String userid,
                       String photo, String bigPhoto, String address, String payinfo){
        int deviceId;
        ContentValues ctValues = new ContentValues();
        ctValues.put(ISDKProperty.COLUMN_ID,deviceid);

        if(!mobile.isEmpty())
            ctValues.put(ISDKProperty.MOBILE, mobile);
        if(!email.isEmpty())
            ctValues.put(ISDKProperty.EMAIL, email);
        if(!name.isEmpty())
            ctValues.put(ISDKProperty.NAME, name);
        if(!userid.isEmpty())
            ctValues.put(ISDKProperty.USER_ID, userid);
        if(!photo.isEmpty())
            ctValues.put(ISDKProperty.PHOTO, photo);
        if(!bigPhoto.isEmpty())
            ctValues.put(ISDKProperty.BIG_PHOTO, bigPhoto);
        if(!address.isEmpty())
            ctValues.put(ISDKProperty.ADDRESS, address);
        if(!payinfo.isEmpty())
            ctValues.put(ISDKProperty.PAYINFO, payinfo);

        Uri ret = resolver.insert(ISDKProperty.CONTENT_INFO_URI, ctValues);
        List<String> paths = ret.getPathSegments();

        deviceId = Integer.valueOf(paths.get(1));
        if(deviceId == Integer.parseInt(deviceid)){
            info = new ISDKInfo();

            info.setMobile(mobile);
            info.setEmail(email);
            info.setName(name);
            info.setUserid(userid);
            info.setPhoto(photo);
            info.setBigPhoto(bigPhoto);
            info.setAddress(address);
            info.setPayinfo(payinfo);
        }

        return deviceId;
    }

    /**
     * Writes only the cookie column of /user/<cached id>. The cached cookie changes only when at
     * least one row was updated.
     */
    public boolean UpdateCookie(String cookie){
        if (null == user){
            return false;
        }
        Uri uri = ContentUris.withAppendedId(ISDKProperty.CONTENT_USER_URI, user.getId());
        ContentValues cValues = new ContentValues();
        cValues.put(ISDKProperty.COOKIE, cookie);
        int ret = resolver.update(uri,cValues,null,null);

        if (ret > 0){
            if (null != user){
                user.setCookie(cookie);
            }
        }

        return ret > 0 ? true : false;
    }

    /**
     * A cached user is required, because its id picks the row. All eight columns are written,
     * empty values included. The cache is rebuilt only when at least one row is updated.
     */
    public boolean UpdateInfo(String mobile, String email, String name, String userid, String photo, String bigPhoto, String address, String payinfo){
        Uri uri = ContentUris.withAppendedId(ISDKProperty.CONTENT_INFO_URI, user.getId());
        ContentValues ctValues = new ContentValues();

        ctValues.put(ISDKProperty.MOBILE, mobile);
        ctValues.put(ISDKProperty.EMAIL, email);
        ctValues.put(ISDKProperty.NAME, name);
        ctValues.put(ISDKProperty.USER_ID, userid);
        ctValues.put(ISDKProperty.PHOTO, photo);
        ctValues.put(ISDKProperty.BIG_PHOTO, bigPhoto);
        ctValues.put(ISDKProperty.ADDRESS, address);
        ctValues.put(ISDKProperty.PAYINFO, payinfo);

        int ret = resolver.update(uri, ctValues, null, null);

        if (ret > 0){
            info = new ISDKInfo();
            info.setMobile(mobile);
            info.setEmail(email);
            info.setName(name);
            info.setUserid(userid);
            info.setPhoto(photo);
            info.setBigPhoto(bigPhoto);
            info.setAddress(address);
            info.setPayinfo(payinfo);
        }

        return ret > 0 ? true : false;
    }

    public boolean DeleteUser(){
        boolean ret = false;
        Uri uri = ContentUris.withAppendedId(ISDKProperty.CONTENT_USER_URI, user.getId());
        // Success requires the provider to report exactly 2 deleted rows. Any other count leaves
        // user and info cached.
        if (2 == resolver.delete(uri,null,null)){
            ret =true;
        }

        if (ret){
            user = null;
            info = null;
        }

        return ret;
    }
}
