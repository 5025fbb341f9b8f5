/*
 * Stored scheduling state for one named periodic task: whether it runs, its cron expression, and
 * the last and next fire times.
 */
package site.melvitro.lywqPluginAuth.reconcile.schedule;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "SchedulerEventTracker", group = "tools.lywq.site",
    version = "v1alpha1",
    plural = "schedulerEventTrackers", singular = "schedulerEventTracker")
public class SchedulerEventTracker extends AbstractExtension {

    @Schema(required = true)
    private String name;

    @Schema(required = true)
    private Boolean runEnabled;

    /**
     * cron 表达式
     */
    @Schema(required = true)
    private String cornExpression;

    /**
     * Set by SchedulerEventTrackerReconciler after each run. While it is null, the metadata
     * creation timestamp is used instead.
     */
    private Instant lastScheduledTimestamp;

    private Instant nextSchedulingTimestamp;

}
