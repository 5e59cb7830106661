-- Device backup schedules and the labels (including devices' unique labels) they cover.

CREATE TABLE device_backup_schedule (
    id              BIGSERIAL PRIMARY KEY,
    name            TEXT NOT NULL,
    schedule        JSONB NOT NULL,
    created         TIMESTAMP NOT NULL DEFAULT now(),
    modified        TIMESTAMP NOT NULL DEFAULT now(),
    enabled         BOOLEAN NOT NULL DEFAULT TRUE,
    current_version INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE device_backup_schedule_label (
    schedule_id BIGINT NOT NULL REFERENCES device_backup_schedule (id) ON DELETE CASCADE,
    label_id    BIGINT NOT NULL REFERENCES label (id) ON DELETE CASCADE,
    PRIMARY KEY (schedule_id, label_id)
);
