# The named SQL statements that SQLStatements loads: key = SQL (java.util.Properties format; a trailing \
# continues a line). Named binds are written ?<#Name#> or ?<#Name[i]#>.
