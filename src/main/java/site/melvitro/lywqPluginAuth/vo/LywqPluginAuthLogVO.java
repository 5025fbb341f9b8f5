/*
 * Immutable view of one auth log for theme templates, built by from out of the log's metadata and
 * spec.
 */
package site.melvitro.lywqPluginAuth.vo;

import lombok.Builder;
import lombok.Value;

import run.halo.app.extension.MetadataOperator;
import run.halo.app.theme.finders.vo.ExtensionVoOperator;

import site.melvitro.lywqPluginAuth.scheme.LywqPluginAuthLog;

@Value
@Builder
public class LywqPluginAuthLogVO implements ExtensionVoOperator {

    MetadataOperator metadata;

    LywqPluginAuthLog.LywqPluginAuthLogSpec spec;

    public static LywqPluginAuthLogVO from(LywqPluginAuthLog lywqPluginAuthLog) {
        return builder()
            .metadata(lywqPluginAuthLog.getMetadata())
            .spec(lywqPluginAuthLog.getSpec())
            .build();
    }
}
