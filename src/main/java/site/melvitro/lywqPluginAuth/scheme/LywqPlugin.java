package site.melvitro.lywqPluginAuth.scheme;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * A plugin whose licences this plugin manages. Its metadata name is its key.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "LywqPlugin", group = "lywqPluginAuth.melvitro.site",
    version = "v1alpha1", singular = "lywqPlugin", plural = "lywqPlugins")
public class LywqPlugin extends AbstractExtension {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private LywqPluginSpec spec;

    @Data
    public static class LywqPluginSpec {

        private String key;

        private String name;

        private String version;

        /**
         * "0.0" is free, "9999" is temporarily free.
         */
        private String price;

        /**
         * The plugin's own limit of authorizations per user, before the setting's; -1 is none.
         */
        private String authCountLimit;

        private Integer priority;

        private List<String> lywqPluginAuthLogs;
    }
}
