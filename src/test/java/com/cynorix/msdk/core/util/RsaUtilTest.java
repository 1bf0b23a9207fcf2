package com.cynorix.msdk.core.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class RsaUtilTest {

    /** The cached account token is trusted only when its signature checks out against the ATS key. */
    @Test
    public void acceptsTheSignerAndRefusesAnotherContent() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update("token|account".getBytes());
        String sign = Base64.getMimeEncoder().encodeToString(signer.sign());
        String key = Base64.getMimeEncoder().encodeToString(pair.getPublic().getEncoded());

        assertTrue(BaseUtil.isValidRecovered("token|account", sign, key));
        assertFalse(BaseUtil.isValidRecovered("token|other", sign, key));
    }
}
