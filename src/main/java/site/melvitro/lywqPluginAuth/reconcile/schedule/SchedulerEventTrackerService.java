/*
 * Reads and saves SchedulerEventTracker records by name.
 */
package site.melvitro.lywqPluginAuth.reconcile.schedule;

/**
 * 定时任务调度器事件追踪器服务
 */
public interface SchedulerEventTrackerService {

    SchedulerEventTracker getByName(String name);

    void addOrUpdate(SchedulerEventTracker schedulerEventTracker);
}
