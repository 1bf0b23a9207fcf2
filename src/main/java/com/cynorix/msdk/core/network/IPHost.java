/*
 * Pairs an IP address with a host name; isEnable tells whether both are set, and toString prints
 * them for logs.
 */
package com.cynorix.msdk.core.network;

import android.text.TextUtils;

public class IPHost {

  public String ip;
  public String host;

  public IPHost(String ip, String host){
    this.ip = ip;
    this.host = host;
  }

  /**
   * True only when both ip and host are non-empty.
   */
  public boolean isEnable(){
    // Through TextUtils.isEmpty, null and empty both count as unset.
    if (!TextUtils.isEmpty(this.ip) && !TextUtils.isEmpty(this.host)){
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return "IPHost{" +
        "ip='" + ip + '\'' +
        ", host='" + host + '\'' +
        '}';
  }
}
