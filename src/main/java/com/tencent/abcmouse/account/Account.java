/*
 * Holds the signed-in user's identity and session values as process-wide static fields that any
 * class can read or overwrite. The update methods only assign a field. The exceptions are openId,
 * masterId and memberId, which are also logged, and masterId, which is also handed to the crash
 * reporter and the MTA analytics helper. getCookies reads these fields together with values from
 * AppConfig, WnsSetting and NewDcReport, so the cookies carry real values only after the matching
 * updates have run.
 */
package com.tencent.abcmouse.account;

import com.tencent.abcmouse.AppConfig;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.NewDcReport;
import com.tencent.abcmouse.report.mta.MTAReportUtil;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.wns.WnsSetting;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

public class Account {

    public static final String TAG = "Account";

    /**
     * commid, unionid, phone and cocosVersion start as empty strings; the other string fields
     * start as null until an update method or a direct assignment sets them.
     */
    public static String commid="";
    public static String unionid="";
    public static String masterId;
    public static String memberId;
    public static String payToken;
    public static String accessToken;
    public static String pf;
    public static String pfKey;
    public static String qq;
    public static String openId;
    public static String phone="";
    public static String plog;
    public static String ulog;
    public static long sessionId=0;
    public static String loginType;
    public static String cocosVersion="";

    public static void updatePhone(String phonenumber){
        phone = phonenumber;
    }

    public static void updatePlog(String newPlog) {
        plog = newPlog;
    }

    public static void updateUlog(String newUlog) {
        ulog = newUlog;
    }

    public static void updatePf(String newPf) {
        pf = newPf;
    }

    public static void updatePfkey(String newPfKey) {
        pfKey = newPfKey;
    }

    public static void updatePayToken(String token) {
        payToken = token;
    }

    public static void updateAccessToken(String token) {
        accessToken = token;
    }

    public static void updateLoginType(String type) {
        loginType = type;
    }

    public static void updateOpenId(String id) {
        Logger.info(TAG, "updateOpenId:" + id);
        openId = id;
    }

    /**
     * Besides storing the id, this tags later crash reports and MTA statistics with it; both calls
     * take their context from GlobalContext.
     */
    public static void updateMasterId(String id) {
        Logger.info(TAG, "updateMasterId:" + id);
        masterId = id;

        CrashReport.setUserId(GlobalContext.getContext(), masterId);
        MTAReportUtil.getInstance(GlobalContext.getContext()).setMTAUin(masterId);
    }

    public static void updateMemberid(String mmid) {
        Logger.info(TAG, "updateMemberId:" + mmid);
        memberId = mmid;
    }

    /**
     * Builds a new list on each call, with nine entries in a fixed order, each shaped as
     * name=value followed by "; ". String concatenation turns an unset field into the text null,
     * so before updateMasterId has run the entry reads master_id=null; .
     */
    public static List<String> getCookies(){

        List<String> cookies = new ArrayList<String>();
            String plog1 = Account.plog;
            Logger.info(TAG, " Account plog \uff1a" + plog1);
            cookies.add("plog="+plog1 +"; ");
            cookies.add("ulog="+ulog +"; ");
            cookies.add("master_id="+masterId +"; ");
            cookies.add("member_id="+memberId +"; ");
            cookies.add("qua="+ AppConfig.QUA+"; ");
            cookies.add("request_env="+ WnsSetting.getEnv()+"; ");
            cookies.add("cocosversion="+ cocosVersion+"; ");
            cookies.add("sessionId="+ NewDcReport.SESSION_UUID+"; ");
            cookies.add("abcmouseId="+ NewDcReport.getImeiOrABCmouseId()+"; ");
        return cookies;
    }


    /**
     * Returns the reporting session UUID from NewDcReport, not the numeric sessionId field above.
     */
    public static String getSessionId(){
        return NewDcReport.SESSION_UUID;
    }


    public static String getCocosVersion(){
        return cocosVersion;
    }
}
