-- Dictionary of metric tag values, each stored once under a generated key.

CREATE TABLE metric_tag_dictionary (
    key   BIGSERIAL PRIMARY KEY,
    value TEXT NOT NULL,
    CONSTRAINT metric_tag_dictionary_value_uq UNIQUE (value)
);
