/*
 * Stand-in for ShareSDK's Wechat platform (cn.sharesdk.wechat.friends), part of a hosted social-sharing SDK that no public
 * Maven repository serves: only the platform name NAME, which differs from every other platform's.
 */
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
    public static final String NAME = "Wechat";

    public Wechat() {
        super(NAME);
    }
}
