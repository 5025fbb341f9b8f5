/*
 * Tests the plugin's lifecycle against the shared HALO instance: stopping and starting it, saving
 * its settings, and driving CleanAuthScheduler, which expires old authorization logs. Settings are
 * changed only through withConfig, which saves the previous settings back afterwards. The tests
 * expect the scheduler's tracker to be disabled once those settings are restored. The plugin takes
 * saved settings asynchronously, so each test polls the tracker with await before acting on it.
 */
package site.melvitro.lywqPluginAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import run.halo.app.extension.Extension;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.PageRequestImpl;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.index.query.QueryFactory;

import site.melvitro.lywqPluginAuth.config.LywqPluginAuthConfig;
import site.melvitro.lywqPluginAuth.reconcile.CleanAuthScheduler;
import site.melvitro.lywqPluginAuth.reconcile.schedule.SchedulerEventTracker;
import site.melvitro.lywqPluginAuth.scheme.LywqPlugin;
import site.melvitro.lywqPluginAuth.scheme.LywqPluginAuthLog;
import site.melvitro.lywqPluginAuth.scheme.PermanentAuthCode;
import site.melvitro.lywqPluginAuth.scheme.PermanentAuthUser;
import site.melvitro.lywqPluginAuth.utils.PluginCacheManager;

/**
 * Jobs 1 to 3: plugin start and stop, settings sync and the scheduled cleanup.
 */
class PluginLifecycleTest extends StandInTest {

    /**
     * Six-field cron for midnight on the first day of the first month, so the next fire time is
     * usually far off and the cleanup does not run during a test unless the tracker's last run is
     * moved into the past.
     */
    private static final String YEARLY = "0 0 0 1 1 *";

    /**
     * The extension types the plugin is expected to register on start and drop from the scheme
     * list on stop.
     */
    private static final List<Class<? extends Extension>> TYPES = List.of(LywqPlugin.class,
        LywqPluginAuthLog.class, PermanentAuthCode.class, PermanentAuthUser.class, SchedulerEventTracker.class);

    /**
     * Null when no tracker is stored under the scheduler's fixed id.
     */
    private static SchedulerEventTracker tracker() {
        return fetch(SchedulerEventTracker.class, CleanAuthScheduler.CLEAN_AUTH_SCHEDULE_ID);
    }

    /**
     * True while a scheme for the type's group, version and kind is in the store's scheme list.
     */
    private static boolean registered(Class<? extends Extension> type) {
        return HALO.store().fetch(GroupVersionKind.fromExtension(type)).isPresent();
    }

    @Test
    void startRegistersTheTypesWithTheirIndexesAndStopUnregistersThem() {
        String key = plugin("100", null);
        log(key, user(), "1", PERMANENT);
        // A field query on spec.pluginKey only works if the plugin registered that index with the
        // type, and the plugin key is unique, so a total of one proves the index exists.
        ListOptions byPluginKey = ListOptions.builder()
            .fieldQuery(QueryFactory.equal("spec.pluginKey", key)).build();
        assertEquals(1, STORE.listBy(LywqPluginAuthLog.class, byPluginKey, PageRequestImpl.ofSize(0)).getTotal());

        HALO.plugin().stop();
        TYPES.forEach(type -> assertFalse(registered(type)));
        // Started again so that later tests, which share the same HALO instance, still find the
        // types registered.
        HALO.plugin().start();
        TYPES.forEach(type -> assertTrue(registered(type)));
    }

    @Test
    void theOwnLicenceIsRefusedByTheLicenceServerAndForgotten() {
        // The refused re-authorization is expected to leave the plugin unlicensed, which the
        // second call then reports.
        refused(get(ADMIN, "/pluginAuth/reAuth"), "授权失败！");
        refused(get(ADMIN, "/pluginAuth/hasAuth"), "未授权！");
    }

    @Test
    void savingTheSettingsRefreshesTheCacheAndTheTracker() {
        withConfig(Map.of("cleanAuthEnable", true, "cornExpression", YEARLY, "authDay", 7), () -> {
            SchedulerEventTracker tracker = await(PluginLifecycleTest::tracker,
                found -> Boolean.TRUE.equals(found.getRunEnabled()));
            assertEquals(YEARLY, tracker.getCornExpression());
            // The integer authDay must reach the typed config held by PluginCacheManager, not only
            // the stored settings.
            assertEquals(7, HALO.context().getBean(PluginCacheManager.class)
                .getConfig(LywqPluginAuthConfig.class).getAuthDay());
        });
        // Once withConfig has saved the old settings back, the tracker is expected to turn
        // disabled again.
        await(PluginLifecycleTest::tracker, found -> Boolean.FALSE.equals(found.getRunEnabled()));
    }

    @Test
    void aPassedFireTimeRunsTheCleanupOfExpiredLogs() {
        String user = user();
        LywqPluginAuthLog expired = log(plugin("100", null), user, "1", EXPIRED);
        LywqPluginAuthLog permanent = log(plugin("100", null), user, "1", PERMANENT);
        // Both logs belong to one user, and only the one with the past expiry should be touched.
        withConfig(Map.of("cleanAuthEnable", true, "cornExpression", YEARLY), () -> {
            SchedulerEventTracker tracker = await(PluginLifecycleTest::tracker,
                found -> Boolean.TRUE.equals(found.getRunEnabled()) && YEARLY.equals(found.getCornExpression()));
            // Moving the last run back several years puts a yearly fire time between it and now,
            // so the scheduler treats a run as due.
            tracker.setLastScheduledTimestamp(Instant.parse("2020-01-01T00:00:00Z"));
            STORE.update(tracker);
            await(() -> fetch(LywqPluginAuthLog.class, expired.getMetadata().getName()),
                log -> "0".equals(log.getSpec().getAuthStatus()));
            // The expired user is mailed at the address that user() gives every fixture user.
            awaitMail(user + "@example.com", "插件授权已过期");
        });
        // Checked after the settings are restored, so the permanent log stayed active through the
        // whole run.
        assertEquals("1", fetch(LywqPluginAuthLog.class, permanent.getMetadata().getName()).getSpec().getAuthStatus());
    }

    @Test
    void theSchedulerWaitsForTheNextFireTimeAndDoesNotRunWhenDisabled() {
        CleanAuthScheduler scheduler = HALO.context().getBean(CleanAuthScheduler.class);
        Reconciler.Request request = new Reconciler.Request(CleanAuthScheduler.CLEAN_AUTH_SCHEDULE_ID);
        LywqPluginAuthLog expired = log(plugin("100", null), user(), "1", EXPIRED);

        await(PluginLifecycleTest::tracker, found -> Boolean.FALSE.equals(found.getRunEnabled()));
        // With the cleanup disabled, a direct reconcile schedules nothing further.
        assertFalse(scheduler.reconcile(request).reEnqueue());

        withConfig(Map.of("cleanAuthEnable", true, "cornExpression", YEARLY), () -> {
            await(PluginLifecycleTest::tracker, found -> Boolean.TRUE.equals(found.getRunEnabled()));
            Reconciler.Result result = scheduler.reconcile(request);
            assertTrue(result.reEnqueue());
            // With a yearly expression the next fire time is at least a day ahead in most cases,
            // so the scheduler asks to be called again later instead of running now.
            assertTrue(result.retryAfter().toDays() > 0);
        });
        // The expired log is still active, so neither reconcile ran the cleanup.
        assertEquals("1", fetch(LywqPluginAuthLog.class, expired.getMetadata().getName()).getSpec().getAuthStatus());
    }
}
