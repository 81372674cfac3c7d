// Stand-in for ByteDance's HumeSDK (no registry here serves it): the channel that packaging wrote
// into the installed APK, read from the same ZIP comment as the Walle stand-in; "" when none.
package com.bytedance.hume.readapk;

import android.content.Context;

import com.meituan.android.walle.ChannelInfo;
import com.meituan.android.walle.WalleChannelReader;

public class HumeSDK {

    public static String getChannel(Context context) {
        ChannelInfo channelInfo = WalleChannelReader.getChannelInfo(context);
        return channelInfo == null ? "" : channelInfo.getChannel();
    }
}
