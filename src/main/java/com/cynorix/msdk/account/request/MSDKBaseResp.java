/*
 * Holds a serializable response header whose code 0 means success; setValues overwrites all four
 * fields at once, including a null message.
 */
package com.cynorix.msdk.account.request;

import java.io.Serializable;

public class MSDKBaseResp implements Serializable {
  public int code;
  public String msg = "";
  public int time;
  public String reqID;

  public boolean isSuccess() {
    return this.code == 0;
  }

  public void setValues(int code, String msg, int time, String reqID) {
    this.code = code;
    this.msg = msg;
    this.time = time;
    this.reqID = reqID;
  }

}
