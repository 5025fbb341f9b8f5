/*
 * Holds plugin settings as a Lombok data bean tagged with group "basic"; chained setters return
 * the object for fluent building.
 */
package site.melvitro.lywqPluginAuth.config;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import site.melvitro.lywqPluginAuth.annotation.GroupName;
import site.melvitro.lywqPluginAuth.vo.OptionVO;

@Data
@Accessors(chain = true)
@GroupName("basic")
public class LywqPluginAuthConfig {

    /**
     * Name of the config map these settings belong to.
     */
    public static final String CONFIG_MAP_NAME = "lywq-plugin-auth-config";

    private Boolean cleanAuthEnable;

    private String cornExpression;

    private Integer authCountLimit;

    private Integer authDay;

    private String freeAuthCodeUrl;

    private String adminEmail;

    private String apiAccessSecret;

    private String dockingAccessSecret;

    private Integer authCodeCreateLimit;

    private String corsWhiteList;

    private List<OptionVO> channels;

    /**
     * Raw Map, so its keys and values are untyped.
     */
    private Map slots;
}
