package com.myapp.utils;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

// version.txt and the update server's "r" field are unsigned JWTs (header.payload.signature).
public class JwtUtils {

    // The payload of a JWT as JSON; throws on a malformed token.
    public static JSONObject mainDecode(String token) throws Exception {
        if (token == null) {
            throw new IllegalArgumentException("no token");
        }
        String[] parts = token.trim().split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("not a JWT");
        }
        byte[] payload = Base64.getUrlDecoder().decode(parts[1]);
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    // An unsigned JWT ("alg":"none") carrying the given payload.
    public static String mainEncode(JSONObject payload) {
        String header = "{\"alg\":\"none\",\"typ\":\"JWT\"}";
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
