-- Credential sets, their credentials (JSON content by credential_type), their subnets, and the
-- credentials that last succeeded for each device.

CREATE TABLE credential_set (
    id   BIGSERIAL PRIMARY KEY,
    name TEXT NOT NULL,
    CONSTRAINT credential_set_name_uq UNIQUE (name)
);

CREATE TABLE credential (
    id                BIGSERIAL PRIMARY KEY,
    credential_set_id BIGINT NOT NULL REFERENCES credential_set (id) ON DELETE CASCADE,
    credential_type   TEXT NOT NULL,
    description       TEXT,
    content           JSONB NOT NULL
);

CREATE INDEX credential_set_id_idx ON credential (credential_set_id);

CREATE TABLE credential_set_subnet (
    id                BIGSERIAL PRIMARY KEY,
    credential_set_id BIGINT NOT NULL REFERENCES credential_set (id) ON DELETE CASCADE,
    subnet            TEXT NOT NULL
);

CREATE INDEX credential_set_subnet_set_id_idx ON credential_set_subnet (credential_set_id);

CREATE TABLE last_used_credentials (
    device_id     UUID NOT NULL,
    credential_id BIGINT NOT NULL REFERENCES credential (id) ON DELETE CASCADE,
    updated_at    TIMESTAMP NOT NULL DEFAULT now(),
    PRIMARY KEY (device_id, credential_id)
);
