package com.cynorix.msdk.account.callback;

import com.cynorix.msdk.account.bean.MSDKCDStatus;

/**
 * The methods come in success and failed pairs for cancel, request and status. All of them default
 * to no-ops, so override both methods of every pair whose call you trigger.
 */
public interface MSDKCDStatusCallback {

  /**
   * Interface
   */
  default void CDCancelSuccess(){

  }

  /**
   * Interface
   * @param errorCode 错误码, error code
   * @param msg 错误信息, failure reason
   */
  default void CDCancelFailed(int errorCode, String msg){

  }

  /**
   * Interface
   */
  default void CDRequestSuccess(){

  }

  /**
   * Interface
   * @param errorCode 错误码, error code
   * @param msg 错误信息, failure reason
   */
  default void CDRequestFailed(int errorCode, String msg){

  }

  /**
   * Interface
   */
  default void CDStatusResultSuccess(MSDKCDStatus status){

  }

  /**
   * Interface
   * @param errorCode 错误码, error code
   * @param msg 错误信息, failure reason
   */
  default void CDStatusResultFailed(int errorCode, String msg){

  }

}
