/*
 * Stand-in for ShareSDK (cn.sharesdk), a hosted social-sharing SDK that no public Maven repository
 * serves. A platform is just a name here; only the members the app and the other stand-ins call.
 */
package cn.sharesdk.framework;

public class Platform {

    /** Action code reported to PlatformActionListener for a share. */
    public static final int ACTION_SHARE = 9;

    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** What is shared to one platform; a ShareContentCustomizeCallback may change it. */
    public static class ShareParams {
        private String title;
        private String text;
        private String url;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
