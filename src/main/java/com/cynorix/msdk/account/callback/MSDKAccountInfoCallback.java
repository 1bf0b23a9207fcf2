package com.cynorix.msdk.account.callback;

import com.cynorix.msdk.account.bean.MSDKAccount;

/**
 * All methods default to empty bodies, so an implementer overrides only the outcome it needs and
 * the other one is silently dropped.
 */
public interface MSDKAccountInfoCallback {

  /**
   * Interface
   * @param account 账号信息, account detail information
   */
  default void accountInfoSuccess(MSDKAccount account) {

  }
  /**
   * Interface
   * @param code 错误码, error code
   * @param msg 错误信息, failure reason
   */
  default void accountInfoFailed(int code, String msg) {

  }
}
