-- Rule configuration sets (one global set per rule, is_global NULL for specific sets), their
-- parameters, labels and custom instructions, plus disabled rules and rule update times.

CREATE TABLE rule_configuration_set (
    id                     BIGSERIAL PRIMARY KEY,
    configuration_set_name TEXT NOT NULL,
    is_global              BOOLEAN,
    rule_name              TEXT NOT NULL,
    updated_at             TIMESTAMP,
    CONSTRAINT rule_configuration_set_name_uq UNIQUE (rule_name, configuration_set_name),
    CONSTRAINT rule_configuration_set_global_uq UNIQUE (rule_name, is_global)
);

CREATE TABLE rule_parameter (
    id                   BIGSERIAL PRIMARY KEY,
    configuration_set_id BIGINT NOT NULL REFERENCES rule_configuration_set (id) ON DELETE CASCADE,
    parameter_name       TEXT NOT NULL,
    parameter_value      TEXT,
    CONSTRAINT rule_parameter_uq UNIQUE (configuration_set_id, parameter_name)
);

CREATE TABLE rule_configuration_set_labels (
    configuration_set_id BIGINT NOT NULL REFERENCES rule_configuration_set (id) ON DELETE CASCADE,
    label_id             BIGINT NOT NULL REFERENCES label (id) ON DELETE CASCADE,
    PRIMARY KEY (configuration_set_id, label_id)
);

CREATE TABLE rule_configuration_custom_instructions (
    id                   BIGSERIAL PRIMARY KEY,
    configuration_set_id BIGINT NOT NULL REFERENCES rule_configuration_set (id) ON DELETE CASCADE,
    custom_instructions  TEXT NOT NULL,
    CONSTRAINT rule_configuration_custom_instructions_uq UNIQUE (configuration_set_id)
);

-- A row with a NULL label_id disables the rule outright; other rows disable it for one label.
CREATE TABLE rules_disable (
    rule     TEXT NOT NULL,
    label_id BIGINT REFERENCES label (id) ON DELETE CASCADE,
    CONSTRAINT rules_disable_uq UNIQUE (rule, label_id)
);

CREATE TABLE rule_last_updated (
    rule            TEXT PRIMARY KEY,
    last_updated_at TIMESTAMP NOT NULL
);
