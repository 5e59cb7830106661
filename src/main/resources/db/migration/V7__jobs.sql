-- Asynchronous jobs (such as adding a device) and their parameters.

CREATE TABLE job (
    id            UUID PRIMARY KEY,
    job_type      TEXT NOT NULL,
    status        TEXT NOT NULL,
    message       TEXT,
    created_at    TIMESTAMP NOT NULL DEFAULT now(),
    last_modified TIMESTAMP NOT NULL DEFAULT now(),
    parameters    HSTORE
);

CREATE INDEX job_parameters_idx ON job USING GIN (parameters);
