/*
 * Builds and reports "__id_init__" analytics events that describe how a DID or account lookup
 * turned out. Each track method puts the action type, ID source, result code and message into a
 * JSONObject. It passes the JSON string to trackEvent, which forwards it to the MSDKManager
 * singleton, and also logs it through XLogger. Exceptions raised while building or sending are
 * caught and logged as errors, so callers never see them. trackDAInitDidAndAccount shares the
 * DidManager.isAccountInited flag: it reads it to skip repeat local reports and sets it on
 * success.
 */
package com.cynorix.msdk;

import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;

import org.json.JSONObject;

public class DAInitEventConst {
    public static final String TAG = "DAInitEventConst";
    public static final String EVENT_DA_INIT = "__id_init__";
    public static final String EVENT_DA_ACTION_TYPE = "action_type";
    public static final String EVENT_ID_FROM = "id_from";
    public static final String EVENT_RESULT_CODE = "result_code";
    public static final String EVENT_RESULT_MESSAGE = "result_message";
    public static final int DA_ACTION_GET_DID = 1;
    public static final int DA_ACTION_GET_ACCOUNT = 2;
    public static final int DA_ACTION_GET_DID_AND_ACCOUNT = 3;
    public static final int DA_ID_FROM_DID_NETWORK = 11;
    public static final int DA_ID_FROM_ACCOUNT_LOCAL = 21;
    public static final int DA_ID_FROM_ACCOUNT_NETWORK = 22;
    public static final int DA_ID_FROM_DID_AND_ACCOUNT_LOCAL = 31;
    public static final int DA_ID_FROM_DID_AND_ACCOUNT_NETWORK = 32;
    public static final int RESULT_FAILED = 0;
    public static final int RESULT_SUCCESS = 1;

    /**
     * Logs at debug level and then forwards to MSDKManager. There is no try here, so exceptions
     * reach the caller; every caller in this class catches them.
     */
    public static void trackEvent(String eventName, String eventDesc) {
        BaseUtil.MSDKLogD(TAG, "eventName=" + eventName + " eventDesc=" + eventDesc);
        MSDKManager.getInstance().trackEvent(eventName, eventDesc);
    }

    /**
     * Stores actionType as the string it is given, while the three methods below store their int
     * DA_ACTION constants.
     */
    public static void trackDAInit(String actionType, int idFrom, int resultCode, String resultMessage) {
        try {
            JSONObject action = new JSONObject();
            action.put(EVENT_DA_ACTION_TYPE, actionType);
            action.put(EVENT_ID_FROM, idFrom);
            action.put(EVENT_RESULT_CODE, resultCode);
            action.put(EVENT_RESULT_MESSAGE, resultMessage);

            trackEvent(EVENT_DA_INIT, action.toString());
            XLogger.d(EVENT_DA_INIT, action.toString());
        } catch (Exception e) {
            BaseUtil.MSDKLogE(TAG, e.toString());
        }
    }

    public static void trackDAInitDID(int idFrom, int resultCode, String resultMessage) {
        try {
            JSONObject action = new JSONObject();
            action.put(EVENT_DA_ACTION_TYPE, DA_ACTION_GET_DID);
            action.put(EVENT_ID_FROM, idFrom);
            action.put(EVENT_RESULT_CODE, resultCode);
            action.put(EVENT_RESULT_MESSAGE, resultMessage);

            trackEvent(EVENT_DA_INIT, action.toString());
            XLogger.d(EVENT_DA_INIT, action.toString());
        } catch (Exception e) {
            BaseUtil.MSDKLogE(TAG, e.toString());
        }
    }

    public static void trackDAInitAccount(int idFrom, int resultCode, String resultMessage) {
        try {
            JSONObject action = new JSONObject();
            action.put(EVENT_DA_ACTION_TYPE, DA_ACTION_GET_ACCOUNT);
            action.put(EVENT_ID_FROM, idFrom);
            action.put(EVENT_RESULT_CODE, resultCode);
            action.put(EVENT_RESULT_MESSAGE, resultMessage);

            trackEvent(EVENT_DA_INIT, action.toString());
            XLogger.d(EVENT_DA_INIT, action.toString());
        } catch (Exception e) {
            BaseUtil.MSDKLogE(TAG, e.toString());
        }
    }

    public static void trackDAInitDidAndAccount(int idFrom, int resultCode, String resultMessage) {
        try {
            // Once the flag is set, a local result (31) is not reported again, while network
            // results (32) still are. The return leaves the method, so the flag assignment at the
            // end is skipped.
            if (idFrom == DA_ID_FROM_DID_AND_ACCOUNT_LOCAL && DidManager.isAccountInited) return;
            JSONObject action = new JSONObject();
            action.put(EVENT_DA_ACTION_TYPE, DA_ACTION_GET_DID_AND_ACCOUNT);
            action.put(EVENT_ID_FROM, idFrom);
            action.put(EVENT_RESULT_CODE, resultCode);
            action.put(EVENT_RESULT_MESSAGE, resultMessage);

            trackEvent(EVENT_DA_INIT, action.toString());
            XLogger.d(EVENT_DA_INIT, action.toString());
        } catch (Exception e) {
            BaseUtil.MSDKLogE(TAG, e.toString());
        }
        // This runs outside the try, so the flag is set even if building or sending the event
        // threw. For example, a call with resultCode 1 and idFrom 32 reports the event and sets
        // the flag, so a later call with idFrom 31 returns early.
        if (resultCode == RESULT_SUCCESS) DidManager.isAccountInited = true;
    }
}
