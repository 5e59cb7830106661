-- Labels (user, system and one unique label per device) and their devices.

CREATE TABLE label (
    id           BIGSERIAL PRIMARY KEY,
    label_name   TEXT,
    device_label BOOLEAN NOT NULL DEFAULT FALSE,
    label_type   TEXT NOT NULL,
    CONSTRAINT label_name_uq UNIQUE (label_name)
);

CREATE TABLE label_devices (
    label_id  BIGINT NOT NULL REFERENCES label (id) ON DELETE CASCADE,
    device_id UUID NOT NULL REFERENCES device (id) ON DELETE CASCADE,
    PRIMARY KEY (label_id, device_id)
);

CREATE INDEX label_devices_device_id_idx ON label_devices (device_id);
