/*
 * Defines request parameter keys, third-party account type codes, and getThirdPartyInt, which maps
 * a string account type such as "FB" to its integer code. String and integer constants come in
 * pairs per provider, and the mapping method ties each pair together.
 */
package com.cynorix.msdk.account.request;

public class MSDKParamConst {
  /**
   * Keys under which third-party tokens and the TikTok client data are sent.
   */
  public static final String P_ACCESS_TOKEN = "access_token";
  public static final String P_ID_TOKEN = "id_token";
  public static final String P_TT_CLIENT_KEY = "client_key";
  public static final String P_TT_CODE_VERIFIER = "code_verifier";
  public static final String P_IDENTITY_TOKEN = "identity_token";
  /**
   * String account types recognized by getThirdPartyInt; matching is case-sensitive.
   */
  public static final String THIRD_PARTY_FB = "FB";
  public static final String THIRD_PARTY_APPLE = "APPLE";
  public static final String THIRD_PARTY_GP = "GP";
  public static final String THIRD_PARTY_TIKTOK = "TIKTOK";
  public static final String THIRD_PARTY_DISCORD = "DISCORD";
  public static final String THIRD_PARTY_KAKAO = "KAKAO";
  public static final String THIRD_PARTY_TCODE = "TCODE";
  /**
   * Integer codes returned by getThirdPartyInt: providers take 1 to 6 and the transfer code takes
   * 100, while -1 is left for an unknown type.
   */
  public static final int THIRD_PARTY_INT_APPLE = 1;
  public static final int THIRD_PARTY_INT_FB = 2;
  public static final int THIRD_PARTY_INT_GP = 3;
  public static final int THIRD_PARTY_INT_TIKTOK = 4;
  public static final int THIRD_PARTY_INT_DISCORD = 5;
  public static final int THIRD_PARTY_INT_KAKAO = 6;
  public static final int THIRD_PARTY_INT_TCODE = 100;
  public static final String P_OPEN_ID = "open_id";
  public static final String P_PASSWORD = "password";
  /**
   * P_DICORD_AUTH_CODE and P_TT_AUTH_CODE hold the same key "auth_code", so one JSON body cannot
   * carry both as separate entries.
   */
  public static final String P_DICORD_AUTH_CODE = "auth_code";
  public static final String P_SDK_VERSION = "sdk_version";
  public static final String P_APP_VERSION = "app_version";
  public static final String P_STORE_ID = "store_id";
  public static final String P_STORE_EN = "store_en";
  public static final String P_SYSTEM_LANGUAGE = "system_language";
  public static final String P_APP_ID = "app_id";
  public static final String P_CODE = "code";
  public static final String P_THIRD_PARTY_TOKEN = "token";
  public static final String P_TRANSFER_CODE = "transfer_code";
  public static final String P_REGION_ID = "region_id";
  public static final String P_REGION_EN = "region_en";
  public static final String P_PKG_NAME = "package_name";
  public static final String P_THIRD_TYPE_ID = "third_type_id";
  public static final String P_DID = "did";
  public static final String P_TT_AUTH_CODE = "auth_code";
  public static final String P_TT_REDIRECT_URI = "redirect_uri";
  public static final String P_GP_ACCOUNT_ID = "google_account_id";
  public static final String P_ACCOUND_ID = "account_id";
  public static final String P_FROM_ACCOUNT_ID = "from_account_id";
  public static final String P_IS_UPDATE_FRIEND = "is_update_friends";
  public static final String P_ID_TOKEN_SIGN = "id_token_sign";
  public static final String TT_SCOPE_BASIC = "user.info.basic";
  public static final String TT_KEY_CODE_VERIFIER = "key_code_verifier";

  /**
   * Calls equals on the constant rather than on acctType, so a null input returns -1 instead of
   * throwing; e.g. "GP" gives 3, "TCODE" gives 100, and "gp" gives -1 because equals is exact.
   */
  public static int getThirdPartyInt(String acctType) {
    if (THIRD_PARTY_APPLE.equals(acctType)) {
      return THIRD_PARTY_INT_APPLE;
    } else if (THIRD_PARTY_FB.equals(acctType)) {
      return THIRD_PARTY_INT_FB;
    } else if (THIRD_PARTY_GP.equals(acctType)) {
      return THIRD_PARTY_INT_GP;
    } else if (THIRD_PARTY_TIKTOK.equals(acctType)) {
      return THIRD_PARTY_INT_TIKTOK;
    } else if (THIRD_PARTY_DISCORD.equals(acctType)) {
      return THIRD_PARTY_INT_DISCORD;
    } else if (THIRD_PARTY_KAKAO.equals(acctType)) {
      return THIRD_PARTY_INT_KAKAO;
    } else if (THIRD_PARTY_TCODE.equals(acctType)) {
      return THIRD_PARTY_INT_TCODE;
    }
    // Reached for null or unmatched input; -1 lies outside every defined code, so it cannot be
    // mistaken for a provider.
    return -1;
  }

}
