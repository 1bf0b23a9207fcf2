package com.cynorix.msdk.account.callback;

import com.cynorix.msdk.account.bean.MSDKAccountLite;

/**
 * Every method has an empty default, so an outcome that is not overridden is swallowed. Bind
 * results carry a status string, while unbind results carry the channel param instead.
 */
public interface MSDKBindingCallback {

  /**
   * Interface
   * @param accountLite 账号绑定返回登录账号信息集合, login account information set returned by bound account
   */
  default void bindingSuccess(String status, MSDKAccountLite accountLite){

  }

  /**
   * Interface
   * @param errorCode 错误码, error code
   * @param msg 错误信息, failure reason
   */
  default void bindingFailed(String status, int errorCode, String msg){

  }

  /**
   * Interface
   * @param param 绑定型登录渠道的参数, the params of Binding Account third party
   */
  default void unBindingSuccess(String param){

  }


  /**
   * Interface
   * @param errorCode 错误码, error code
   * @param msg 错误信息, failure reason
   */
  default void unBindingFailed(String param, int errorCode, String msg){

  }

}
