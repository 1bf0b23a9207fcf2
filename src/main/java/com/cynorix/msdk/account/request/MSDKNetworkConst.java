/*
 * Holds the REST endpoint paths for friend, binding, switching, cancellation, detail and
 * transfer-code calls, plus a mutable API_DOMAIN. Each path starts with a slash and has no host,
 * so a full URL needs a domain in front of it.
 */
package com.cynorix.msdk.account.request;

public class MSDKNetworkConst {

  /**
   * Not final and empty by default; joining it with a path gives only the bare path, e.g.
   * "/account/v3/detail", until it is assigned.
   */
  public static String API_DOMAIN = "";

  /**
   * Friend endpoints live under the account-support prefix, with v3 and v1 versions side by side.
   */
  public static final String API_ACCOUNT_GET_FRIEND_FB = "/account-support/v3/friends/get";
  public static final String API_ACCOUNT_UPDATE_FRIEND_FB = "/account-support/v3/friends/update";
  public static final String API_ACCOUNT_OAUTH_BY_CODE_UPDATE_FRIEND = "/account-support/v1/friends/update-by-code";
  public static final String API_GET_DID = "/api/v1/getDid";
  public static final String API_ACCOUNT_SWITCH = "/account/v1/switch";

  /**
   * Generic bind and unbind paths at v1; the v3 paths below name the provider in their last
   * segment.
   */
  public static final String API_ACCOUNT_BIND_THIRD = "/account/v1/bind";
  public static final String API_ACCOUNT_UNBIND_THIRD = "/account/v1/unbind";

  public static final String API_ACCOUNT_BIND_FB = "/account/v3/bind/facebook";
  public static final String API_ACCOUNT_UNBIND_FB = "/account/v3/unbind/facebook";
  public static final String API_ACCOUNT_BIND_TIKTOK = "/account/v3/bind/tiktok";
  public static final String API_ACCOUNT_UNBIND_TIKTOK = "/account/v3/unbind/tiktok";
  public static final String API_ACCOUNT_BIND_KAKAO = "/account/v3/bind/kakao";
  public static final String API_ACCOUNT_UNBIND_KAKAO = "/account/v3/unbind/kakao";
  public static final String API_ACCOUNT_BIND_DISCORD = "/account/v3/bind/discord";
  public static final String API_ACCOUNT_UNBIND_DISCORD = "/account/v3/unbind/discord";
  public static final String API_ACCOUNT_BIND_GP = "/account/v3/bind/google";
  public static final String API_ACCOUNT_UNBIND_GP = "/account/v3/unbind/google";

  /**
   * oauth-by-code variants exist for Facebook and Google only, and the Google ones carry _WEB in
   * their constant names.
   */
  public static final String API_ACCOUNT_OAUTH_BY_CODE_BIND_FB = "/account/v3/oauth-by-code/bind/facebook";
  public static final String API_ACCOUNT_OAUTH_BY_CODE_UNBIND_FB = "/account/v3/oauth-by-code/unbind/facebook";
  public static final String API_ACCOUNT_SWITCH_TO_FB = "/account/v3/switch-to/facebook";
  public static final String API_ACCOUNT_SWITCH_TO_TIKTOK = "/account/v3/switch-to/tiktok";
  public static final String API_ACCOUNT_SWITCH_TO_KAKAO = "/account/v3/switch-to/kakao";
  public static final String API_ACCOUNT_OAUTH_BY_CODE_SWITCH_TO_FB = "/account/v3/oauth-by-code/switch-to/facebook";
  public static final String API_ACCOUNT_BIND_GP_WEB = "/account/v3/oauth-by-code/bind/google";
  public static final String API_ACCOUNT_UNBIND_GP_WEB = "/account/v3/oauth-by-code/unbind/google";
  public static final String API_ACCOUNT_SWITCH_TO_GP_WEB = "/account/v3/oauth-by-code/switch-to/google";

  public static final String API_ACCOUNT_SWITCH_TO_GP = "/account/v3/switch-to/google";
  /**
   * Cancellation routes; the segments submit-cancelation, revoke-cancelation and cooling-status
   * are literal server paths and must stay character for character.
   */
  public static final String API_SUBMIT_CD = "/account/v3/submit-cancelation";
  public static final String API_REVOKE_CD = "/account/v3/revoke-cancelation";
  public static final String API_CD_STATUS = "/account/v3/cooling-status";

  public static final String API_ACCOUNT_DETAIL = "/account/v3/detail";
  public static final String API_ACCOUNT_ID = "/account/v3/account-id";
  /**
   * Transfer-code routes share the /account/v3/transfer-code/ prefix and differ only in the final
   * get, create or bind segment.
   */
  public static final String API_ACCOUNT_TRANSFER_CODE_QUERY = "/account/v3/transfer-code/get";
  public static final String API_ACCOUNT_TRANSFER_CODE_CREATE = "/account/v3/transfer-code/create";
  public static final String API_ACCOUNT_TRANSFER_CODE_BIND = "/account/v3/transfer-code/bind";

  public static final String API_ACCOUNT_RESET = "/account/v3/reset";
  public static final String API_ACCOUNT_MOCK_LOGIN_VERIFY = "/account/v3/token/mock-verify";
}
