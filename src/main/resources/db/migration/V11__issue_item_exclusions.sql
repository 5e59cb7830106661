-- Patterns of issue items excluded from a rule, optionally limited to labels.

CREATE TABLE issue_item_exclusions (
    id         BIGSERIAL PRIMARY KEY,
    rule_name  TEXT NOT NULL,
    pattern    TEXT NOT NULL,
    created_at TIMESTAMP NOT NULL DEFAULT now(),
    updated_at TIMESTAMP NOT NULL DEFAULT now()
);

CREATE INDEX issue_item_exclusions_rule_name_idx ON issue_item_exclusions (rule_name);

CREATE TABLE issue_item_exclusions_labels (
    issue_item_exclusion_id BIGINT NOT NULL REFERENCES issue_item_exclusions (id) ON DELETE CASCADE,
    label_id                BIGINT NOT NULL REFERENCES label (id) ON DELETE CASCADE,
    created_at              TIMESTAMP NOT NULL DEFAULT now(),
    PRIMARY KEY (issue_item_exclusion_id, label_id)
);
