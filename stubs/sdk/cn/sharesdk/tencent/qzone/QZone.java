/*
 * Stand-in for ShareSDK's QZone platform (cn.sharesdk.tencent.qzone), part of a hosted social-sharing SDK that no public
 * Maven repository serves: only the platform name NAME, which differs from every other platform's.
 */
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {
    public static final String NAME = "QZone";

    public QZone() {
        super(NAME);
    }
}
