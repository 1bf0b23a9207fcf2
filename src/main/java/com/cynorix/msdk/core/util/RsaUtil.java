/*
 * Checks a Base64 SHA256withRSA signature over a string against a Base64 X.509-encoded RSA public
 * key. cleanString removes whitespace from such Base64 text.
 */
package com.cynorix.msdk.core.util;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class RsaUtil {

    private static final String RSA_SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String RSA = "RSA";

    public static final String TAG = "RSA";


    /**
     * Returns false when the signature does not match. Malformed Base64, a bad key encoding or a
     * missing algorithm throws to the caller. content.getBytes() uses the platform default
     * charset, so the signer must have signed the same bytes.
     */
    public static boolean verify(String content, String signature, String publicKeyString) throws Exception {
        byte[] publicKeyBytes = Base64.getDecoder().decode(publicKeyString);
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
        RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance(RSA).generatePublic(publicKeySpec);

        java.security.Signature verifySign =  Signature.getInstance(RSA_SIGNATURE_ALGORITHM);
        verifySign.initVerify(publicKey);
        verifySign.update(content.getBytes());

        //解码收到的签名
        byte[] signatureBytes = Base64.getDecoder().decode(signature);

        // 验证签名
        return verifySign.verify(signatureBytes);
    }


    public static String cleanString(String str){
        // Base64.getDecoder rejects whitespace, so Base64 text that spans several lines must be
        // joined like this before it is passed to verify.
        return str.replaceAll("\\s+", "").replaceAll("\r\n","");
    }
}
