/*
 * Builds analytics events for account operations: each trackEvent* helper puts its arguments into
 * a JSONObject under fixed keys, serializes it, and hands the string and an event name to
 * trackEvent, which logs it and forwards it to MSDKManager. Four of the five helpers also write
 * the same JSON to XLogger under an XLOG_ tag. Each helper catches any Exception from building or
 * sending and logs it as an error instead of throwing.
 */
package com.cynorix.msdk.account.request;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.account.bean.MSDKAccountTransferCode;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;

import org.json.JSONObject;

public class MSDKEventConst {
  // 账号事件EventType
  public static final String EVENT_ACCOUNT_SWITCH = "__account_switch_event__";
  /**
   * Event names passed to trackEvent; within this class each one is sent by exactly one helper.
   */
  public static final String EVENT_ACCOUNT_BIND = "__account_bind_event__";
  public static final String EVENT_ACCOUNT_UNBIND = "__account_unbind_event__";
  public static final String EVENT_ACCOUNT_CANCELLATION = "__account_cancellation_event__";
  public static final String EVENT_ACCOUNT_TCODE_CREATE = "__transfer_regist_event__";
  // 账号报错EventType
  public static final String EVENT_LOGIN_RESULT_CODE = "login_result_code";
  public static final String EVENT_LOGIN_RESULT_MESSAGE = "login_result_message";
  public static final String EVENT_LOGIN_METHOD = "login_method";

  public static final String EVENT_ACCOUNT_SWITCH_TYPE = "switch_type";
  public static final String EVENT_ACCOUNT_SWITCH_CODE = "switch_result_code";  // 账户切换 -0失败 1-成功
  public static final String EVENT_ACCOUNT_SWITCH_MSG = "switch_result_message";

  public static final String EVENT_ACCOUNT_BIND_TYPE = "bind_type";
  public static final String EVENT_ACCOUNT_BIND_STEP = "bind_step";
  public static final String EVENT_ACCOUNT_BIND_RESULT_CODE = "bind_result_code";
  public static final String EVENT_ACCOUNT_BIND_RESULT_MSG = "bind_result_message";

  public static final String EVENT_ACCOUNT_UNBIND_TYPE = "unbind_type";
  public static final String EVENT_ACCOUNT_UNBIND_STEP = "unbind_step";
  public static final String EVENT_ACCOUNT_UNBIND_RESULT_CODE = "unbind_result_code";
  public static final String EVENT_ACCOUNT_UNBIND_RESULT_MSG = "unbind_result_message";

  public static final String EVENT_ACCOUNT_CANCELLATION_SETP = "cancellation_step";
  public static final String EVENT_ACCOUNT_CANCELLATION_RESULT_CODE = "cancellation_result_code";
  public static final String EVENT_ACCOUNT_CANCELLATION_RESULT_MSG = "cancellation_result_message";

  /**
   * Generic result keys, used only by trackEventCreateTCode rather than the per-operation keys
   * above.
   */
  public static final String EVENT_RESULT_CODE = "result_code";
  public static final String EVENT_RESULT_MSG = "result_msg";
  public static final String EVENT_EXPIRATION_TIME = "expiration_time";

  public static final int RESULT_FAILED = 0;
  public static final int RESULT_SUCCESS = 1;

  /**
   * Step numbers for cancellation events; the binding and unbinding steps reuse 1 and 2, so a step
   * value means something only together with its event name.
   */
  public static final int CONST_CANCELLATION_STEP_REQUEST = 1;
  public static final int CONST_CANCELLATION_STEP_QUERY = 2;
  public static final int CONST_CANCELLATION_STEP_CANCEL = 3;

  public static final int CONST_ACCOUNT_BINDING_STEP_THIRD = 1;
  public static final int CONST_ACCOUNT_BINDING_STEP_API = 2;

  public static final int CONST_ACCOUNT_UNBINDING_STEP_THIRD = 1;
  public static final int CONST_ACCOUNT_UNBINDING_STEP_API = 2;

  public static final String CONST_LOGIN_METHOD_AUTO = "autologin";
  //xlog 事件
  public static final String XLOG_ACCOUNT_SWITCH = "account_switch";
  /**
   * Tags passed as the first argument of XLogger.d, one per account or init log stream.
   */
  public static final String XLOG_ACCOUNT_BIND = "account_bind";
  public static final String XLOG_ACCOUNT_UNBIND = "account_unbind";
  public static final String XLOG_ACCOUNT_CANCELLATION = "account_cancellation";
  public static final String XLOG_ACCOUNT_INFO = "account_info";
  public static final String XLOG_INIT_ACCOUNT = "init_account";
  public static final String XLOG_LOGIN_AUTO = "login_auto";
  public static final String XLOG_INIT_GOOGLEPLAY = "init_googleplay";
  public static final String XLOG_INIT_FACEBOOK = "init_facebook";
  public static final String XLOG_INIT_TIKTOK = "init_tiktok";

  /**
   * Reports one cancellation step, e.g. step 2, result 1, msg "ok" becomes
   * {"cancellation_step":2,"cancellation_result_code":1,"cancellation_result_message":"ok"} under
   * EVENT_ACCOUNT_CANCELLATION; a null msg drops that key, because JSONObject.put removes a key
   * whose value is null.
   */
  public static void trackEventCancellation(int step, int result, String msg) {
    try {
      JSONObject param = new JSONObject();
      param.put(EVENT_ACCOUNT_CANCELLATION_SETP, step);
      param.put(EVENT_ACCOUNT_CANCELLATION_RESULT_CODE, result);
      param.put(EVENT_ACCOUNT_CANCELLATION_RESULT_MSG, msg);
      trackEvent(EVENT_ACCOUNT_CANCELLATION, param.toString());
      // Runs after trackEvent, so if forwarding throws, this XLogger line is skipped and only the
      // catch block logs.
      XLogger.d(XLOG_ACCOUNT_CANCELLATION, param.toString());
    } catch (Exception e) {
      BaseUtil.MSDKLogE(MSDKEventConst.class.toString(),e.toString());
    }


  }

  public static void trackEventAccountSwitch(int type, int result, String msg) {
    try{
      JSONObject param = new JSONObject();
      param.put(EVENT_ACCOUNT_SWITCH_TYPE, type);
      param.put(EVENT_ACCOUNT_SWITCH_CODE, result);
      param.put(EVENT_ACCOUNT_SWITCH_MSG, msg);
      trackEvent(EVENT_ACCOUNT_SWITCH, param.toString());
      XLogger.d(XLOG_ACCOUNT_SWITCH, param.toString());
    }catch (Exception e){
	    BaseUtil.MSDKLogE(MSDKEventConst.class.toString(),e.toString());
    }
  }

  /**
   * Writes type, step, result and msg in that order; the unbind helper uses the same step
   * integers, so only the event name separates the two.
   */
  public static void trackEventAccountBind(int type, int step, int result, String msg) {
    try{
      JSONObject param = new JSONObject();
      param.put(EVENT_ACCOUNT_BIND_TYPE, type);
      param.put(EVENT_ACCOUNT_BIND_STEP, step);
      param.put(EVENT_ACCOUNT_BIND_RESULT_CODE, result);
      param.put(EVENT_ACCOUNT_BIND_RESULT_MSG, msg);
      trackEvent(EVENT_ACCOUNT_BIND, param.toString());
      XLogger.d(XLOG_ACCOUNT_BIND, param.toString());
    }catch (Exception e){
	    BaseUtil.MSDKLogE(MSDKEventConst.class.toString(),e.toString());
    }
  }

  public static void trackEventAccountUnBind(int type, int step, int result, String msg) {
    try{
      JSONObject param = new JSONObject();
      param.put(EVENT_ACCOUNT_UNBIND_TYPE, type);
      param.put(EVENT_ACCOUNT_UNBIND_STEP, step);
      param.put(EVENT_ACCOUNT_UNBIND_RESULT_CODE, result);
      param.put(EVENT_ACCOUNT_UNBIND_RESULT_MSG, msg);
      trackEvent(EVENT_ACCOUNT_UNBIND, param.toString());
      XLogger.d(XLOG_ACCOUNT_UNBIND, param.toString());
    }catch (Exception e){
	    BaseUtil.MSDKLogE(MSDKEventConst.class.toString(),e.toString());
    }
  }

  /**
   * Has no try/catch of its own: an exception from MSDKManager reaches a direct caller, while the
   * helpers catch it. The debug line comes first, so it is written even if forwarding fails.
   */
  public static void trackEvent(String eventName, String eventDes) {
    BaseUtil.MSDKLogD(MSDKEventConst.class.toString(),"eventName:"+eventName+" eventDesc:"+eventDes);
    MSDKManager.getInstance().trackEvent(eventName, eventDes);
  }

  /**
   * Unlike the other helpers this one writes nothing to XLogger; hrCode and msdkRet go under the
   * generic result keys.
   */
  public static void trackEventCreateTCode(int hrCode, String msdkRet,
                                           MSDKAccountTransferCode code) {
    try{
      JSONObject param = new JSONObject();
      param.put(EVENT_RESULT_CODE, hrCode);
      param.put(EVENT_RESULT_MSG, msdkRet);
      // A null code records expiration 0 instead of being dereferenced, so a creation with no
      // transfer code still produces an event.
      param.put(EVENT_EXPIRATION_TIME, code == null ? 0 :code.transferCodeExpirationTime);
      trackEvent(EVENT_ACCOUNT_TCODE_CREATE, param.toString());
    }catch (Exception e){
	    BaseUtil.MSDKLogE(MSDKEventConst.class.toString(),e.toString());
    }

  }
}
