/*
 * Stand-in for ShareSDK's OnekeyShare module (cn.sharesdk.onekeyshare), a hosted social-sharing SDK
 * that no public Maven repository serves: lets the caller adjust what goes to one platform.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
