-- Aggregated issues (alerts grouped together) and the rules allowed to take part.

CREATE TABLE aggregated_issue (
    id         UUID PRIMARY KEY,
    name       TEXT NOT NULL,
    attributes HSTORE,
    created_at TIMESTAMP DEFAULT now(),
    updated_at TIMESTAMP DEFAULT now(),
    resolved   BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE INDEX aggregated_issue_attributes_idx ON aggregated_issue USING GIN (attributes);

CREATE TABLE aggregated_issue_alert (
    aggregated_issue_id UUID NOT NULL REFERENCES aggregated_issue (id) ON DELETE CASCADE,
    alert_id            UUID NOT NULL REFERENCES alert (id) ON DELETE CASCADE,
    PRIMARY KEY (aggregated_issue_id, alert_id)
);

CREATE INDEX aggregated_issue_alert_alert_id_idx ON aggregated_issue_alert (alert_id);

CREATE TABLE rules_for_aggregation (
    rule_name TEXT PRIMARY KEY,
    can_open  BOOLEAN NOT NULL DEFAULT FALSE
);
