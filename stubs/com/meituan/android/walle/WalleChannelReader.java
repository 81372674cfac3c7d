// Stand-in for Meituan Walle (no registry here serves it). Packaging writes a JSON object into the
// installed APK's ZIP comment: "channel" is the channel, every other key the extra info.
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipFile;

public class WalleChannelReader {

    public static ChannelInfo getChannelInfo(Context context) {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            String comment = apk.getComment();
            if (comment == null) {
                return null;
            }
            JSONObject json = new JSONObject(comment);
            Map<String, String> extraInfo = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("channel")) {
                    extraInfo.put(key, json.getString(key));
                }
            }
            return new ChannelInfo(json.optString("channel"), extraInfo);
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
