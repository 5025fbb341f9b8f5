/*
 * Runs the expired-authorization cleanup on the cron schedule kept in the tracker named by
 * CLEAN_AUTH_SCHEDULE_ID. The inherited reconcile(String, Runnable) checks whether that tracker
 * exists, is enabled and is due, and only then calls clearExpiredAuth.
 */
package site.melvitro.lywqPluginAuth.reconcile;

import org.springframework.stereotype.Component;

import run.halo.app.extension.controller.Reconciler;

import site.melvitro.lywqPluginAuth.reconcile.schedule.SchedulerEventTrackerReconciler;
import site.melvitro.lywqPluginAuth.reconcile.schedule.SchedulerEventTrackerService;
import site.melvitro.lywqPluginAuth.service.LywqPluginAuthService;

@Component
public class CleanAuthScheduler extends SchedulerEventTrackerReconciler implements Reconciler<Reconciler.Request> {

    /**
     * The same id is written as the tracker name by SettingToolsReconciler, which ties the stored
     * schedule to this reconciler.
     */
    public static final String CLEAN_AUTH_SCHEDULE_ID = "cleanAuthSchedule";
    private final LywqPluginAuthService lywqPluginAuthService;

    public CleanAuthScheduler(SchedulerEventTrackerService schedulerEventTrackerService, LywqPluginAuthService lywqPluginAuthService) {
        super(schedulerEventTrackerService);
        this.lywqPluginAuthService = lywqPluginAuthService;
    }

    @Override
    public Result reconcile(Request request) {

        String name = request.name();
        // Requests for any other name are dropped without requeue.
        if (CLEAN_AUTH_SCHEDULE_ID.equals(name)) {
            return reconcile(name, lywqPluginAuthService::clearExpiredAuth);
        }
        return Result.doNotRetry();
    }
}
