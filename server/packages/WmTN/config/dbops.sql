# The named SQL statements that SQLStatements loads: key = SQL (java.util.Properties format; a trailing \
# continues a line). Named binds are written ?<#Name#> or ?<#Name[i]#>.

# issue 3: versions
version.select = SELECT MajorVersion, MinorVersion FROM TNModelVersion
version.delete = DELETE FROM TNModelVersion
version.insert = INSERT INTO TNModelVersion (MajorVersion, MinorVersion) VALUES (?, ?)
db.table.version.select = SELECT Version FROM TNDBVersion WHERE ProductCode = ?
