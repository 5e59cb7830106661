-- The rules whose alerts are grouped into aggregated issues ("Cluster switchover detected", per
-- cluster-id tag of the device). A cluster member that is no longer active opens the issue.

INSERT INTO rules_for_aggregation (rule_name, can_open)
VALUES ('cross_vendor_cluster_member_no_longer_active', TRUE);
