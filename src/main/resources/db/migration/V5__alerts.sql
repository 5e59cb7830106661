-- Alerts (issues raised by rules) with their blocks, notes, items and evidence.

CREATE TABLE alert (
    id                   UUID PRIMARY KEY,
    alert_id             SERIAL NOT NULL,
    headline             TEXT NOT NULL,
    subheadline          TEXT,
    device_id            UUID NOT NULL,
    configuration_set_id BIGINT,
    rule_unique_id       TEXT NOT NULL,
    type                 TEXT NOT NULL,
    severity             INTEGER NOT NULL,
    created_at           TIMESTAMP DEFAULT now(),
    updated_at           TIMESTAMP NOT NULL DEFAULT now(),
    revalidated_at       TIMESTAMP NOT NULL DEFAULT now(),
    -- acked and resolved are recomputed as bool_and over the alert's items
    acked                BOOLEAN DEFAULT FALSE,
    resolved             BOOLEAN DEFAULT FALSE,
    domain               TEXT,
    cooldown_at          TIMESTAMP,
    assigned_user_id     TEXT,
    early_symptom        BOOLEAN NOT NULL DEFAULT FALSE,
    CONSTRAINT alert_alert_id_uq UNIQUE (alert_id)
);

CREATE INDEX alert_device_id_idx ON alert (device_id);
CREATE INDEX alert_rule_unique_id_idx ON alert (rule_unique_id);
CREATE INDEX alert_updated_at_idx ON alert (updated_at);

CREATE TABLE alert_block (
    alert_id       UUID NOT NULL REFERENCES alert (id) ON DELETE CASCADE,
    block_type     TEXT NOT NULL,
    header         TEXT NOT NULL,
    block_position INTEGER NOT NULL,
    content        JSONB,
    CONSTRAINT alert_block_alert_id_header_pk PRIMARY KEY (alert_id, header)
);

CREATE TABLE alert_note (
    id        UUID PRIMARY KEY,
    alert_id  UUID NOT NULL REFERENCES alert (id) ON DELETE CASCADE,
    text      TEXT NOT NULL,
    timestamp TIMESTAMP NOT NULL,
    user_id   TEXT,
    position  INTEGER
);

CREATE INDEX alert_note_alert_id_idx ON alert_note (alert_id);

CREATE TABLE alert_item (
    id              BIGSERIAL PRIMARY KEY,
    alert_id        UUID NOT NULL REFERENCES alert (id) ON DELETE CASCADE,
    item_key        TEXT NOT NULL,
    header          TEXT NOT NULL,
    description     TEXT,
    acked           BOOLEAN NOT NULL DEFAULT FALSE,
    resolved        BOOLEAN NOT NULL DEFAULT FALSE,
    last_occurrence TIMESTAMP,
    cooldown_at     TIMESTAMP,
    CONSTRAINT alert_id_item_key_uq UNIQUE (alert_id, item_key)
);

CREATE TABLE alert_evidence (
    id              BIGSERIAL PRIMARY KEY,
    alert_id        UUID NOT NULL REFERENCES alert (id) ON DELETE CASCADE,
    tags            HSTORE NOT NULL,
    metrics_type    TEXT NOT NULL,
    metrics         JSONB,
    step            INTEGER,
    start_timestamp BIGINT,
    CONSTRAINT alert_evidence_uq UNIQUE (alert_id, metrics_type, tags)
);

CREATE TABLE alert_item_evidence (
    id              BIGSERIAL PRIMARY KEY,
    item_id         BIGINT NOT NULL REFERENCES alert_item (id) ON DELETE CASCADE,
    tags            HSTORE NOT NULL,
    metrics_type    TEXT NOT NULL,
    metrics         JSONB,
    step            INTEGER,
    start_timestamp BIGINT,
    CONSTRAINT alert_item_evidence_uq UNIQUE (item_id, metrics_type, tags)
);
