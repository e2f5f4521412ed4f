/*
 * Checks that the app's request-parameter builder merges the caller's own fields with a fixed set
 * of common fields and a "sign" value. The private sign helper recomputes that value on its own,
 * so the test compares the builder's output with an independent computation. The test then changes
 * one covered value and requires the recomputed digest to change with it.
 */
package com.tormeria;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpBaseParamsTest {

    private static String sign(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        // TreeMap orders the keys as strings, so the joined text does not depend on HashMap order.
        // For example, {phone=1, appver=2} joins as "appver=2&phone=1", and any "sign" entry is
        // left out.
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!e.getKey().equals("sign")) {
                sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
        // Signum 1 keeps the number non-negative, and %032x pads with leading zeros, so a digest
        // whose first bytes are zero still gives 32 hex characters.
        return String.format("%032x", new BigInteger(1, md5));
    }

    @Test
    public void signatureCoversEveryFieldAndChangesWithAValue() throws Exception {
        Map<String, String> own = new HashMap<>();
        own.put("phone", "13800000000");
        Map<String, String> params = new HttpBaseParams().getParams(own);
        for (String key : Arrays.asList("agentId", "oemId", "deviceId", "appver", "apppackage", "location", "deviceType",
                "osver", "device_type", "network", "sc_size", "timeline", "phone")) {
            assertTrue(key, params.containsKey(key));
        }
        String signed = params.get("sign");
        assertEquals(sign(params), signed);
        // Changing phone after signing must change the digest, which shows the caller's own fields
        // are signed too.
        params.put("phone", "13800000001");
        assertNotEquals(signed, sign(params));
    }
}
