-- Full-text search over alerts. SqlAlertsDao queries with the 'public.english' configuration and
-- refreshes the alert_search materialized view periodically.

CREATE TEXT SEARCH CONFIGURATION public.english (COPY = pg_catalog.english);

CREATE MATERIALIZED VIEW alert_search AS
SELECT a.id AS alert_id,
       to_tsvector('public.english',
                   coalesce(a.headline, '') || ' ' ||
                   coalesce(a.subheadline, '') || ' ' ||
                   coalesce(a.rule_unique_id, '') || ' ' ||
                   coalesce(a.type, '') || ' ' ||
                   coalesce(a.domain, '') || ' ' ||
                   coalesce(d.name, '') || ' ' ||
                   coalesce(string_agg(ab.header || ' ' || coalesce(ab.content::text, ''), ' '), '')) AS alert_tsv
FROM alert a
LEFT JOIN device d ON d.id = a.device_id
LEFT JOIN alert_block ab ON ab.alert_id = a.id
GROUP BY a.id, d.name;

CREATE UNIQUE INDEX alert_search_alert_id_idx ON alert_search (alert_id);
CREATE INDEX alert_search_tsv_idx ON alert_search USING GIN (alert_tsv);
