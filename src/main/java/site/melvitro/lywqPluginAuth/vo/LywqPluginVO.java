/*
 * Immutable view of a plugin for theme templates, carrying its metadata, spec and a list of
 * auth-log views. from starts with an empty list, and withLywqPluginAuthLogs attaches logs.
 */
package site.melvitro.lywqPluginAuth.vo;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import run.halo.app.extension.MetadataOperator;
import run.halo.app.theme.finders.vo.ExtensionVoOperator;

import site.melvitro.lywqPluginAuth.scheme.LywqPlugin;

@Value
@Builder
public class LywqPluginVO implements ExtensionVoOperator {

    MetadataOperator metadata;

    LywqPlugin.LywqPluginSpec spec;

    List<LywqPluginAuthLogVO> lywqPluginAuthLogs;

    public static LywqPluginVO from(LywqPlugin lywqPlugin) {
        return builder()
            .metadata(lywqPlugin.getMetadata())
            .spec(lywqPlugin.getSpec())
            .lywqPluginAuthLogs(List.of())
            .build();
    }

    public LywqPluginVO withLywqPluginAuthLogs(List<LywqPluginAuthLogVO> lywqPluginAuthLogs) {
            // Compares by reference: passing the very list already held returns this, and any
            // other list, even an equal one, yields a new object sharing metadata and spec.
            return this.lywqPluginAuthLogs == lywqPluginAuthLogs
                ? this
                : new LywqPluginVO(this.metadata, this.spec, lywqPluginAuthLogs);
    }

}
