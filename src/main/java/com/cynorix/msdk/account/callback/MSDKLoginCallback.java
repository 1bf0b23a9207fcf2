package com.cynorix.msdk.account.callback;

import com.cynorix.msdk.account.bean.MSDKAccountLite;

/**
 * Both methods are abstract. On failure, the caller gets back the login type so it can tell which
 * login channel failed.
 */
public interface MSDKLoginCallback {

  /**
   * Interface
   * @param code 登录申请code, login request code
   * @param accountLite 简要登录账号信息集合, brief login account information to return
   */
  void loginSuccess(String code, MSDKAccountLite accountLite);

  /**
   * Interface
   * @param type 账号登录方式, account login type
   * @param statusCode response状态码, the request status code
   * @param msg 失败返回信息, failure reason
   */
  void loginFailed(String type, int statusCode, String msg);

}
