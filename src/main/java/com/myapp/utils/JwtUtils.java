package com.myapp.utils;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

// version.txt and the update server's "r" field are unsigned JWTs (header.payload.signature).
public class JwtUtils {
    /**
     * URL-safe alphabet with no padding or line breaks, the encoding JWT segments use.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    // The payload of a JWT as JSON; throws on a malformed token.
    public static JSONObject mainDecode(String token) throws Exception {
        if (token == null) {
            throw new IllegalArgumentException("no token");
        }
        // split drops trailing empty strings: "h.p." gives two parts, so an empty signature still
        // passes the length check.
        String[] parts = token.trim().split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("not a JWT");
        }
        byte[] payload = Base64.decode(parts[1], FLAGS);
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    // An unsigned JWT ("alg":"none") carrying the given payload.
    public static String mainEncode(JSONObject payload) {
        String header = "{\"alg\":\"none\",\"typ\":\"JWT\"}";
        // The trailing dot leaves the signature empty.
        return Base64.encodeToString(header.getBytes(StandardCharsets.UTF_8), FLAGS) + "."
                + Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8), FLAGS) + ".";
    }
}
