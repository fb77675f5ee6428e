/* Stand-in for ShareSDK (cn.sharesdk.framework): gives the stand-in Platform of a name. */
package cn.sharesdk.framework;

public class ShareSDK {

    /**
     * The name is ignored here, unlike ShareSDK, which gives that platform's own class.
     */
    public static Platform getPlatform(String name) {
        return new Platform();
    }
}
