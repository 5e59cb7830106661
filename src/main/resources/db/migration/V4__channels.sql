-- Notification channels (SMTP, SNMP, syslog, ...) and their parameters. Encrypted parameter
-- values hold a key into the passwords table.

CREATE TABLE channel (
    id   UUID PRIMARY KEY,
    name TEXT NOT NULL,
    type TEXT NOT NULL
);

CREATE TABLE channel_parameter (
    id         BIGSERIAL PRIMARY KEY,
    channel_id UUID NOT NULL REFERENCES channel (id) ON DELETE CASCADE,
    key        TEXT NOT NULL,
    value      TEXT,
    encrypted  BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE INDEX channel_parameter_channel_id_idx ON channel_parameter (channel_id);
