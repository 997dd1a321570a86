-- The global item tables (DbProvider, DbSosBlobProvider, BlobStorageProvider and the global types
-- of DbSosBlobProviderV2). Applied at every start, so each statement leaves an existing schema as
-- it is.

CREATE TABLE IF NOT EXISTS sos_blob_data (
    id BIGSERIAL PRIMARY KEY,
    data BYTEA NOT NULL
);

CREATE TABLE IF NOT EXISTS repository_data (
    id BIGSERIAL PRIMARY KEY,
    type VARCHAR(255) NOT NULL,
    tracking_id VARCHAR(255) NOT NULL,
    kind VARCHAR(16) NOT NULL,
    created_at TIMESTAMP NOT NULL,
    content OID,
    -- The blob row is deleted before its item row.
    sos_blob_data_id BIGINT REFERENCES sos_blob_data (id) ON DELETE SET NULL
);

CREATE INDEX IF NOT EXISTS repository_data_type_tracking_id ON repository_data (type, tracking_id);

-- Gives the large object of one repository_data row to the owner of that table; returns its oid.
CREATE OR REPLACE FUNCTION sos_set_large_object_owner(row_id BIGINT) RETURNS OID LANGUAGE plpgsql AS '
DECLARE
    lo OID;
    owner NAME;
BEGIN
    SELECT content INTO lo FROM repository_data WHERE id = row_id;
    SELECT tableowner INTO owner FROM pg_tables WHERE schemaname = current_schema() AND tablename = ''repository_data'';
    IF lo IS NOT NULL THEN
        EXECUTE format(''ALTER LARGE OBJECT %s OWNER TO %I'', lo, owner);
    END IF;
    RETURN lo;
END';
