/*
 * Stand-in for ShareSDK's WechatFavorite platform (cn.sharesdk.wechat.favorite), part of a hosted social-sharing SDK that no public
 * Maven repository serves: only the platform name NAME, which differs from every other platform's.
 */
package cn.sharesdk.wechat.favorite;

import cn.sharesdk.framework.Platform;

public class WechatFavorite extends Platform {
    public static final String NAME = "WechatFavorite";

    public WechatFavorite() {
        super(NAME);
    }
}
