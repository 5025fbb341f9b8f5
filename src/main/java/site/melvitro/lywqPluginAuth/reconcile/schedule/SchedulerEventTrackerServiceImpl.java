/*
 * Stores SchedulerEventTracker extensions through the extension client. getByName scans all
 * trackers for a matching name field. addOrUpdate either copies the scheduling fields onto the
 * stored tracker and updates it, or creates a new one, converting the tracker to an Unstructured
 * map in both cases.
 */
package site.melvitro.lywqPluginAuth.reconcile.schedule;

import cn.hutool.core.util.ObjectUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.Unstructured;

@Service
@AllArgsConstructor
public class SchedulerEventTrackerServiceImpl implements  SchedulerEventTrackerService {

    private final ExtensionClient client;
    private final ObjectMapper objectMapper = Unstructured.OBJECT_MAPPER;
    @Override
    public SchedulerEventTracker getByName(String name) {

        // Matches on the tracker's own name field rather than on its metadata name. The first
        // match is returned, and null when none is found.
        Predicate<SchedulerEventTracker> predicate = schedulerEventTracker ->
            schedulerEventTracker.getName().equals(name);

        List<SchedulerEventTracker> schedulerEventTrackers = client.list(
            SchedulerEventTracker.class, predicate, null);
        if (ObjectUtil.isNotEmpty(schedulerEventTrackers)) {
            return schedulerEventTrackers.get(0);
        }
        return null;
    }

    @Override
    public void addOrUpdate(SchedulerEventTracker schedulerEventTracker) {
        // These metadata only matter on the create path, where the name becomes the extension name
        // and the creation time becomes the reconciler's fallback for the last run. The update
        // path keeps the stored tracker's metadata.
        Metadata metadata = new Metadata();
        metadata.setName(schedulerEventTracker.getName());
        metadata.setCreationTimestamp(Instant.now());
        schedulerEventTracker.setMetadata(metadata);

        SchedulerEventTracker schedulerEventTrackerOld = getByName(schedulerEventTracker.getName());
        if (ObjectUtil.isNotNull(schedulerEventTrackerOld)) {
            // All four fields are copied as given, so a caller passing null timestamps clears the
            // stored ones.
            schedulerEventTrackerOld.setRunEnabled(schedulerEventTracker.getRunEnabled());
            schedulerEventTrackerOld.setCornExpression(schedulerEventTracker.getCornExpression());
            schedulerEventTrackerOld.setNextSchedulingTimestamp(schedulerEventTracker.getNextSchedulingTimestamp());
            schedulerEventTrackerOld.setLastScheduledTimestamp(schedulerEventTracker.getLastScheduledTimestamp());
            // The typed object is turned into an Unstructured map before it is handed to the
            // client's update and create calls.
            Map<String, Object> extensionMap = objectMapper.convertValue(schedulerEventTrackerOld, Map.class);
            Unstructured extension = new Unstructured(extensionMap);
            client.update(extension);
        } else {
            Map<String, Object> extensionMap = objectMapper.convertValue(schedulerEventTracker, Map.class);
            Unstructured extension = new Unstructured(extensionMap);
            client.create(extension);
        }
    }
}
