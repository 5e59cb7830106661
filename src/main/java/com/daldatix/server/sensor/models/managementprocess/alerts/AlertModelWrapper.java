/*
 * Gives Java callers plain accessors over a Scala alert model. Optional Scala values become an
 * empty string, a java.util.Optional, or an exception. Scala sequences become Java lists, and Joda
 * DateTime values become epoch milliseconds. The wrapper holds only the model and does not modify
 * it, so each getter reads the model directly. The item accessors narrow the alert's blocks down
 * to item blocks and can flatten their items into one list.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts;

import com.google.common.collect.Lists;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertItem;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertItems;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertModel;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertNote;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

import scala.Option;
import scala.collection.JavaConverters;

public class AlertModelWrapper {


    private final AlertModel alert;


    public AlertModelWrapper(AlertModel alert) {
        this.alert = alert;
    }

    public String getDomainName() {
        // A missing domain comes back as an empty string, not null. getSubHeadline handles a
        // missing sub-headline the same way.
        if(alert.domain().isDefined()) {
            return alert.domain().get();
        } else {
            return "";
        }
    }


    public Integer getAlertId() {
        // Reads the optional id without checking that it is present, so an alert with no id makes
        // this throw. The cast expects the stored value to be an Integer.
        return (Integer) alert.alertId().get();
    }

    public List<AlertBlock> getAlertBlocks() {
        return JavaConverters.seqAsJavaList(alert.alertBlocks());
    }

    public String getHeadline() {
        return alert.headline();
    }

    public String getSubHeadline() {
        if(alert.subHeadline().isDefined()) {
            return alert.subHeadline().get();
        } else {
            return "";
        }
    }

    /**
     * this is a duplicated functionality , use {@link AlertModelWrapper#getAlertBlocks()} instead
     */

    public List<AlertItems> getIncludedAlertItems() {

        List<AlertItems> items = Lists.newArrayList();

        List<AlertBlock> blocks = JavaConverters.seqAsJavaList(alert.alertBlocks());
        for(AlertBlock block : blocks) {
            // A block is kept only if both its declared type is ITEMS and its runtime class is
            // ItemsAlertBlock. A block tagged ITEMS with any other class is skipped.
            if(block.blockType().equals(AlertBlockType.ITEMS) && block instanceof ItemsAlertBlock) {
                // Each kept block becomes one AlertItems with the block's header and items, added
                // in block order.
                items.add(new AlertItems(block.header(), JavaConverters.seqAsJavaList(((ItemsAlertBlock)block).items())));
            }
        }
        return items;
    }

    /**
     * Example: two item blocks holding 2 and 3 items give one list of 5 items, with the first
     * block's items first. The headers are dropped.
     */
    public List<AlertItem> getIncludedAlertItemsFlat() {
        return getIncludedAlertItems().stream()
                .map(AlertItems::getItems)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }


    public Optional<Long> getConfigurationSet() {
        // Starts empty, so a missing configuration set is returned as Optional.empty rather than
        // null.
        Optional<Long> value = Optional.empty();
        if(alert.configurationSetId().isDefined()) {
            value = Optional.of((long)alert.configurationSetId().get());
        }
        return value;
    }

    public AlertSeverity getAlertSeverity() {
        return alert.severity();
    }

    public long getCreationDate() {
        Option<DateTime> createdAt = alert.createdAt();
        // The creation date is required: unlike the other dates, its absence is reported as an
        // error.
        if(createdAt.isEmpty()) {
            throw new RuntimeException("alert.createdAt field is supposed to have a value");
        } else {
            return alert.createdAt().get().getMillis();
        }
    }

    public long getLastModifiedDate() {
        // updatedAt is used directly as a DateTime, with no check for a missing value.
        return alert.updatedAt().getMillis();
    }

    public String getDescription() {
        return alert.getAlertBody();
    }

    /**
     * Returns the associated device id, the same value as getAssociatedModelId, not a separate
     * name.
     */
    public String getLastAssociatedModelName() {
        return alert.associatedDeviceId();
    }

    public String getAssociatedAutomationPolicyItemId() {
        return alert.ruleUniqueId();
    }

    public boolean isResolved() {
        return alert.isResolved();
    }

    public boolean isAcked() {
        return alert.isAcked();
    }

    public String getAssociatedModelId() {
        return alert.associatedDeviceId();
    }

    public String getUid() {
        // Like getAlertId, this reads the optional id without checking it, so an alert without an
        // id throws here.
        return alert.id().get();
    }

    public List<AlertNote> getNotes() {
        return JavaConverters.seqAsJavaList(alert.notes());
    }

    public Long getLastRevalidatedDate() {
        // The milliseconds are boxed to Long here, while the other date getters return a primitive
        // long.
        return alert.revalidatedAt().getMillis();
    }
}
