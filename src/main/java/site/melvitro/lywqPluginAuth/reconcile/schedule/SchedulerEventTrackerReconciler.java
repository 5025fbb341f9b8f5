/*
 * Base for reconcilers that run a task on the cron schedule stored in a SchedulerEventTracker.
 * Subclasses call reconcile(String, Runnable) with the tracker's name. The method skips missing,
 * deleted or disabled trackers. It runs the task only when a fire time has passed since the last
 * run, records the new last and next times, and requeues until the next fire time.
 */
package site.melvitro.lywqPluginAuth.reconcile.schedule;

import cn.hutool.core.util.ObjectUtil;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.support.CronExpression;

import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * The base reconciler for all scheduled reconcile.
 */
public abstract class SchedulerEventTrackerReconciler implements Reconciler<Reconciler.Request> {
    private static final Logger log =
        LoggerFactory.getLogger(SchedulerEventTrackerReconciler.class);

    private final SchedulerEventTrackerService schedulerEventTrackerService;

    /**
     * Source of "now"; the system clock is set in the constructor.
     */
    private Clock clock;
    /**
     * Cron times are computed in this zone, not in the server's default zone.
     */
    public static final String TIME_ZONE = "Asia/Shanghai";

    public SchedulerEventTrackerReconciler(SchedulerEventTrackerService schedulerEventTrackerService
    ) {
        this.schedulerEventTrackerService = schedulerEventTrackerService;
        this.clock = Clock.systemDefaultZone();
    }


    /**
     * A missing, deleted or disabled tracker, an invalid zone or an invalid cron all end with no
     * requeue, so the schedule stops until another event arrives.
     */
    protected Result reconcile(String scheduleId, Runnable runnable) {
        // fetch existing Schedule
        SchedulerEventTracker eventTracker = schedulerEventTrackerService.getByName(scheduleId);
        // 判断存不存在
        if (ObjectUtil.isNotNull(eventTracker)) {
            // 判断运行开关是否开启
            if (ExtensionUtil.isDeleted(eventTracker)
                || Boolean.FALSE.equals(eventTracker.getRunEnabled())) {
                return Result.doNotRetry();
            }
        } else {
            return Result.doNotRetry();
        }

        String cron = eventTracker.getCornExpression();
        ZoneId zoneId = ZoneId.systemDefault();
        if (TIME_ZONE != null) {
            try {
                zoneId = ZoneId.of(TIME_ZONE);
            } catch (DateTimeException e) {
                log.error("Invalid zone ID {}", TIME_ZONE, e);
                return Result.doNotRetry();
            }
        }
        Instant now = Instant.now(clock);
        if (!CronExpression.isValidExpression(cron)) {
            log.error("Cron expression {} is invalid.", cron);
            return Result.doNotRetry();
        }
        var cronExp = CronExpression.parse(cron);
        // A tracker that has never run counts from its creation time.
        Instant lastScheduledTimestamp = Objects.requireNonNullElseGet(
            eventTracker.getLastScheduledTimestamp(),
            () -> eventTracker.getMetadata().getCreationTimestamp()
        );
        // If the next fire after now equals the next fire after the last run, no fire time has
        // passed. For example, with an hourly cron, last 10:00 and now 10:30, both give 11:00, so
        // it waits 30 minutes. At 11:05 they differ (12:00 versus 11:00) and the task runs.
        ZonedDateTime nextFromNow = cronExp.next(now.atZone(zoneId));
        ZonedDateTime nextFromLast = cronExp.next(lastScheduledTimestamp.atZone(zoneId));
        if (nextFromNow != null && nextFromLast != null
            && Objects.equals(nextFromNow, nextFromLast)) {
            // in the schedule range
            return new Result(true, Duration.between(now, nextFromNow));
        }

        // trigger the runnable
        runnable.run();

        // Walks fire times from the last run until one is not before now. With last 10:00 and now
        // 11:05, scheduleTimestamp ends at 11:00 and next at 12:00.
        ZonedDateTime zonedNow = now.atZone(zoneId);
        ZonedDateTime scheduleTimestamp = zonedNow;
        ZonedDateTime next = lastScheduledTimestamp.atZone(zoneId);
        while (next != null && next.isBefore(zonedNow)) {
            scheduleTimestamp = next;
            next = cronExp.next(next);
        }
        eventTracker.setLastScheduledTimestamp(scheduleTimestamp.toInstant());
        if (next != null) {
            eventTracker.setNextSchedulingTimestamp(next.toInstant());
        }

        schedulerEventTrackerService.addOrUpdate(eventTracker);
        return new Result(true, Duration.between(now, next));
    }

    /**
     * Watches SchedulerEventTracker extensions, so subclasses are triggered by changes to their
     * tracker and by their own requeues.
     */
    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
            .extension(new SchedulerEventTracker())
            .build();
    }

}
