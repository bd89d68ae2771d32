/*
 * Stand-in for ShareSDK's QQ platform (cn.sharesdk.tencent.qq), part of a hosted social-sharing SDK that no public
 * Maven repository serves: only the platform name NAME, which differs from every other platform's.
 */
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
    public static final String NAME = "QQ";

    public QQ() {
        super(NAME);
    }
}
