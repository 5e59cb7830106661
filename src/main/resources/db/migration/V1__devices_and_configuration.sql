-- Devices, their per-device configuration properties, the server's key/value configuration and
-- the secure password store.

CREATE EXTENSION IF NOT EXISTS hstore;

CREATE TABLE device (
    id                 UUID PRIMARY KEY,
    name               TEXT NOT NULL,
    ip_address         TEXT NOT NULL,
    ipv4               BIGINT,
    tags               HSTORE,
    monitoring_enabled BOOLEAN NOT NULL DEFAULT TRUE,
    disable_type       TEXT,
    last_interrogation TIMESTAMP,
    last_seen          TIMESTAMP,
    created_at         TIMESTAMP NOT NULL DEFAULT now(),
    CONSTRAINT device_name_uq UNIQUE (name)
);

CREATE INDEX device_ip_address_idx ON device (ip_address);
CREATE INDEX device_tags_idx ON device USING GIN (tags);

-- id comes first: PostgresConfigPropertyDao reads the first returned column as the generated key.
CREATE TABLE config_property (
    id             SERIAL PRIMARY KEY,
    device_id      UUID NOT NULL,
    property_key   TEXT NOT NULL,
    property_value TEXT,
    CONSTRAINT config_property_device_key_uq UNIQUE (device_id, property_key)
);

-- id comes first: ConfigurationDao reads the first returned column as the generated key.
CREATE TABLE configuration (
    id    BIGSERIAL PRIMARY KEY,
    key   TEXT NOT NULL,
    value TEXT,
    CONSTRAINT configuration_key_uq UNIQUE (key)
);

-- SecureDb inserts without a column list, so the column order is (id, crypt).
CREATE TABLE passwords (
    id    UUID PRIMARY KEY,
    crypt TEXT NOT NULL
);
