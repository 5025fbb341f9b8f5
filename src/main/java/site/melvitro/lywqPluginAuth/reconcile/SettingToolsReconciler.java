/*
 * Reacts to changes in ConfigMaps. When the plugin's own config map changes, it caches that map's
 * data as JSON and reads the typed config back from the cache. It then creates or updates the
 * cleanup schedule tracker from that config, which drives CleanAuthScheduler.
 */
package site.melvitro.lywqPluginAuth.reconcile;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.json.JSONUtil;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

import site.melvitro.lywqPluginAuth.config.LywqPluginAuthConfig;
import site.melvitro.lywqPluginAuth.reconcile.schedule.SchedulerEventTracker;
import site.melvitro.lywqPluginAuth.reconcile.schedule.SchedulerEventTrackerService;
import site.melvitro.lywqPluginAuth.utils.PluginCacheManager;

@Component
@AllArgsConstructor
public class SettingToolsReconciler implements Reconciler<Reconciler.Request> {
    private final ExtensionClient client;

    private final PluginCacheManager pluginCacheManager;

    private final SchedulerEventTrackerService schedulerEventTrackerService;

    @Override
    public Result reconcile(Request request) {

        String name = request.name();
        // Every ConfigMap is watched, so all other names are ignored here.
        if (CharSequenceUtil.equals(name, LywqPluginAuthConfig.CONFIG_MAP_NAME)) {
            client
                .fetch(ConfigMap.class, name)
                .ifPresent(configMap -> {
                    // The config has to be in the cache before getConfig on the next line, because
                    // getConfig reads it from there.
                    pluginCacheManager.put(LywqPluginAuthConfig.CONFIG_MAP_NAME,
                        JSONUtil.toJsonStr(configMap.getData()));

                    LywqPluginAuthConfig lywqPluginAuthConfig = pluginCacheManager.getConfig(
                        LywqPluginAuthConfig.class);

                    // Only name, enable flag and cron are set. Through addOrUpdate this also
                    // writes null timestamps onto an existing tracker.
                    SchedulerEventTracker schedulerEventTracker = new SchedulerEventTracker();
                    schedulerEventTracker.setName(CleanAuthScheduler.CLEAN_AUTH_SCHEDULE_ID);
                    schedulerEventTracker.setRunEnabled(lywqPluginAuthConfig.getCleanAuthEnable());
                    schedulerEventTracker.setCornExpression(lywqPluginAuthConfig.getCornExpression());
                    schedulerEventTrackerService.addOrUpdate(schedulerEventTracker);
                });
        }
        // Not requeued; the next config change triggers this again.
        return new Result(false, null);
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
            .extension(new ConfigMap())
            .build();
    }
}
