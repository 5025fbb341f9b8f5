/*
 * Declares the Halo extension that records one authorization of a plugin, stored and listed
 * through the extension client under the group and version of its GVK annotation, with all its
 * data in the spec.
 */
package site.melvitro.lywqPluginAuth.scheme;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * One authorization of a plugin on a domain for a user.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "LywqPluginAuthLog", group = "lywqPluginAuth.melvitro.site",
    version = "v1alpha1", singular = "lywqPluginAuthLog", plural = "lywqPluginAuthLogs")
public class LywqPluginAuthLog extends AbstractExtension {

    /**
     * Marked required in the OpenAPI schema, so generated clients expect every log to carry a
     * spec.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private LywqPluginAuthLogSpec spec;

    @Data
    public static class LywqPluginAuthLogSpec {

        private String pluginKey;

        private String authDomain;

        private String authUser;

        /**
         * "1" authorized, "0" not.
         */
        private String authStatus;

        private String license;

        private String authTime;

        private String expireTime;

        private Integer priority;
    }
}
