/*
 * Holds the string forms of true and false as shared constants.
 */
package site.melvitro.lywqPluginAuth.constant;

public class CommonConstant {

    public static final String TRUE = "true";

    public static final String FALSE = "false";

}
