-- The WmTN schema for PostgreSQL: every table and column that the named statements and the inline SQL use.
-- Loaded by setup.sh; each statement can run twice.

-- issue 3: versions. TNModelVersion holds the model version (Datastore.setVersion); a row there means the
-- install is seeded. TNDBVersion holds the schema version of each product code that Datastore checks.
CREATE TABLE IF NOT EXISTS TNModelVersion (
    MajorVersion INT NOT NULL,
    MinorVersion INT NOT NULL
);
CREATE TABLE IF NOT EXISTS TNDBVersion (
    ProductCode VARCHAR(8) PRIMARY KEY,
    Version VARCHAR(16) NOT NULL
);
INSERT INTO TNDBVersion VALUES ('TNS', 'v10.15'), ('TNA', 'v10.15') ON CONFLICT (ProductCode) DO NOTHING;
