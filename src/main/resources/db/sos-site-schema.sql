-- The site-scoped item tables of DbSosBlobProviderV2: every row carries the LUID of its site.
-- Applied at every start, so each statement leaves an existing schema as it is.

CREATE TABLE IF NOT EXISTS sos_blob_data_v2 (
    id BIGSERIAL PRIMARY KEY,
    site_luid VARCHAR(255) NOT NULL,
    data BYTEA NOT NULL
);

CREATE TABLE IF NOT EXISTS sos_metadata (
    id BIGSERIAL PRIMARY KEY,
    site_luid VARCHAR(255) NOT NULL,
    type VARCHAR(255) NOT NULL,
    tracking_id VARCHAR(255) NOT NULL,
    kind VARCHAR(16) NOT NULL,
    created_at TIMESTAMP NOT NULL,
    data_size BIGINT NOT NULL,
    -- The blob row is deleted before its item row.
    sos_blob_data_id BIGINT REFERENCES sos_blob_data_v2 (id) ON DELETE SET NULL
);

CREATE INDEX IF NOT EXISTS sos_metadata_site_type_tracking_id ON sos_metadata (site_luid, type, tracking_id);
CREATE INDEX IF NOT EXISTS sos_metadata_type_id ON sos_metadata (type, id);
