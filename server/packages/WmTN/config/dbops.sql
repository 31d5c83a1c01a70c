# The named SQL statements that SQLStatements loads: key = SQL (java.util.Properties format; a trailing \
# continues a line). Named binds are written ?<#Name#> or ?<#Name[i]#>.

# Versions
version.select = SELECT MajorVersion, MinorVersion FROM TNModelVersion
version.delete = DELETE FROM TNModelVersion
version.insert = INSERT INTO TNModelVersion (MajorVersion, MinorVersion) VALUES (?, ?)
db.table.version.select = SELECT Version FROM TNDBVersion WHERE ProductCode = ?

# The caches filled at start
bdt.select.all = SELECT TypeData, TypeID, TypeName, Deleted FROM BizDocType ORDER BY TypeName
bda.select.all = SELECT AttributeID, AttributeName, AttributeType, IsSystem, Deleted FROM BizDocAttribute \
    ORDER BY AttributeName
rr.select.all = SELECT RuleData, RuleID, RuleIndex, RuleName, RuleDescription, Disabled, LastModified, \
    LastChangeID, LastChangeUser, LastChangeSession FROM ProcessingRule ORDER BY RuleIndex
rr.mod.insert = INSERT INTO ProcessingRuleModification (LastChangeID, LastChangeUser, LastChangeSession) \
    VALUES (?, ?, ?)

# Chart summary (SfChartBaseReceiver)
select.sfsummaryData.map = SELECT ROW_ID FROM SF_SUMMARY_DATA_MAP WHERE DocID = ?
select.id.sfsummaryData = SELECT ROW_ID FROM SF_SUMMARY_DATA WHERE SenderID = ? AND ReceiverID = ? \
    AND ProcessingStatus = ? AND HalfHour = ? AND TransactionDate = ?
select.all.sfsummaryData.byrowid = SELECT SenderID, ReceiverID, HalfHour, TransactionDate, ProcessingStatus, \
    TotalCount FROM SF_SUMMARY_DATA WHERE ROW_ID = ?
update.sfsummaryData.map = UPDATE SF_SUMMARY_DATA_MAP SET ROW_ID = ? WHERE DocID = ?
delete.sfsummaryData.byrowid = DELETE FROM SF_SUMMARY_DATA WHERE ROW_ID = ?
insert.sfsummaryData.map = INSERT INTO SF_SUMMARY_DATA_MAP (DocID, ROW_ID) VALUES (?, ?)
# Onboarding templates (TemplateUtils)
onboarding.template.delete = DELETE FROM OnboardingTemplate WHERE TemplateID = ?
onboarding.template.insert = INSERT INTO OnboardingTemplate (TemplateID, TemplateData) VALUES (?, ?)

# Processing rules (RROperations). #RULEIDS_TO_REPLACE# becomes one ? per rule ID. lockfordelete
# reads the rows in descending index order, so the batched forDelete shifts close every gap; lockformove reads
# ascending and takes, besides the moved rules, the rows between them and insertAt and the rows on either side
# of insertAt.
rr.update.index.forAdd = UPDATE ProcessingRule SET RuleIndex = RuleIndex + 1 WHERE RuleIndex >= ?
rr.select.locklastrule = SELECT RuleIndex FROM ProcessingRule ORDER BY RuleIndex DESC LIMIT 1 FOR UPDATE
rr.getRuleIndex = SELECT RuleIndex FROM ProcessingRule ORDER BY RuleIndex DESC LIMIT 1
rr.insert = INSERT INTO ProcessingRule (RuleID, RuleIndex, RuleName, RuleDescription, RuleData, LastModified, \
    Disabled, LastChangeID, LastChangeUser, LastChangeSession) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
rr.update = UPDATE ProcessingRule SET RuleName = ?, RuleDescription = ?, RuleData = ?, LastModified = ?, \
    Disabled = ?, LastChangeID = ?, LastChangeUser = ?, LastChangeSession = ? WHERE RuleID = ? AND LastChangeID = ?
rr.updateStatus = UPDATE ProcessingRule SET LastModified = ?, Disabled = ?, LastChangeID = ?, LastChangeUser = ?, \
    LastChangeSession = ? WHERE RuleID = ? AND LastChangeID = ?
rr.select.lockfordelete = SELECT RuleID, RuleIndex FROM ProcessingRule WHERE RuleID IN (#RULEIDS_TO_REPLACE#) \
    ORDER BY RuleIndex DESC FOR UPDATE
rr.update.index.forDelete = UPDATE ProcessingRule SET RuleIndex = RuleIndex - 1 WHERE RuleIndex > ?
rr.delete.byID = DELETE FROM ProcessingRule WHERE RuleID = ?
events.del.routingRuleEvent = DELETE FROM ActivityLog WHERE RelatedRuleID = ?
events.del.routingRuleEventContent = DELETE FROM ARCHIVE_ActivityLog WHERE RelatedRuleID = ?
rr.select.lockformove = SELECT RuleID, RuleIndex FROM ProcessingRule WHERE \
    (RuleIndex >= ? AND RuleIndex <= (SELECT MAX(RuleIndex) FROM ProcessingRule \
        WHERE RuleID IN (#RULEIDS_TO_REPLACE#))) \
    OR (RuleIndex >= (SELECT MIN(RuleIndex) FROM ProcessingRule WHERE RuleID IN (#RULEIDS_TO_REPLACE#)) \
        AND RuleIndex <= ?) \
    OR RuleIndex = (SELECT MAX(RuleIndex) FROM ProcessingRule WHERE RuleIndex < ? \
        AND RuleID NOT IN (#RULEIDS_TO_REPLACE#)) \
    OR RuleIndex = (SELECT MIN(RuleIndex) FROM ProcessingRule WHERE RuleIndex >= ? \
        AND RuleID NOT IN (#RULEIDS_TO_REPLACE#)) \
    ORDER BY RuleIndex ASC FOR UPDATE
rr.update.index.forMove = UPDATE ProcessingRule SET RuleIndex = ? WHERE RuleID = ?
rr.delete.all = DELETE FROM ProcessingRule
rr.isListCurrent = SELECT LastChangeID, LastChangeUser FROM ProcessingRuleModification
rr.mod.update = UPDATE ProcessingRuleModification SET LastChangeID = ?, LastChangeUser = ?, LastChangeSession = ?
rr.select.query = SELECT RuleID FROM ProcessingRule WHERE
dls.delete.processingRuleTableAssociaton = DELETE FROM DLSRuleProcessingRule WHERE ProcessingRuleID = ?

# The activity log (EventOperations); the .batch forms take the same 13 binds
event.insert = INSERT INTO ActivityLog (EntryTimestamp, EntryType, EntryClass, BriefMessage, FullMessage, \
    RelatedDocID, RelatedPartnerID, RelatedInstanceID, RelatedStepID, B2BUser, ActivityLogID, RelatedDocTypeID, \
    RelatedRuleID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
event.insert.batch = INSERT INTO ActivityLog (EntryTimestamp, EntryType, EntryClass, BriefMessage, FullMessage, \
    RelatedDocID, RelatedPartnerID, RelatedInstanceID, RelatedStepID, B2BUser, ActivityLogID, RelatedDocTypeID, \
    RelatedRuleID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
event.archiveinsert = INSERT INTO ARCHIVE_ActivityLog (EntryTimestamp, EntryType, EntryClass, BriefMessage, \
    FullMessage, RelatedDocID, RelatedPartnerID, RelatedInstanceID, RelatedStepID, B2BUser, ActivityLogID, \
    RelatedDocTypeID, RelatedRuleID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
event.archiveinsert.batch = INSERT INTO ARCHIVE_ActivityLog (EntryTimestamp, EntryType, EntryClass, BriefMessage, \
    FullMessage, RelatedDocID, RelatedPartnerID, RelatedInstanceID, RelatedStepID, B2BUser, ActivityLogID, \
    RelatedDocTypeID, RelatedRuleID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
bd.select.activity.log = SELECT a.ActivityLogID, a.EntryTimestamp, a.EntryType, a.EntryClass, a.BriefMessage, \
    a.FullMessage, a.RelatedDocID, a.B2BUser, a.RelatedPartnerID, p.CorporationName, p.OrgUnitName \
    FROM ActivityLog a LEFT OUTER JOIN Partner p ON p.PartnerID = a.RelatedPartnerID \
    WHERE a.RelatedDocID = ? ORDER BY a.EntryTimestamp, a.ActivityLogID
bd.archive.select.activity.log = SELECT a.ActivityLogID, a.EntryTimestamp, a.EntryType, a.EntryClass, \
    a.BriefMessage, a.FullMessage, a.RelatedDocID, a.B2BUser, a.RelatedPartnerID, p.CorporationName, \
    p.OrgUnitName FROM ARCHIVE_ActivityLog a LEFT OUTER JOIN Partner p ON p.PartnerID = a.RelatedPartnerID \
    WHERE a.RelatedDocID = ? ORDER BY a.EntryTimestamp, a.ActivityLogID

# Trading partner agreements (TPAOps). The full row is read in the order of tpa.insert; the
# active TPAs are those not disabled. The key binds are SenderID, ReceiverID, AgreementID.
tpa.insert = INSERT INTO TPA (TpaID, SenderID, ReceiverID, AgreementID, TimeCreated, LastModified, ControlNumber, \
    Status, ExportService, InitService, DataSchema, DataStatus, TpaData, Version, Description, ValidationSvc) \
    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
tpa.retrieveByID = SELECT TpaID, SenderID, ReceiverID, AgreementID, TimeCreated, LastModified, ControlNumber, \
    Status, ExportService, InitService, DataSchema, DataStatus, TpaData, Version, Description, ValidationSvc \
    FROM TPA WHERE TpaID = ?
tpa.retrieve = SELECT TpaID, SenderID, ReceiverID, AgreementID, TimeCreated, LastModified, ControlNumber, \
    Status, ExportService, InitService, DataSchema, DataStatus, TpaData, Version, Description, ValidationSvc \
    FROM TPA WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ?
tpa.getAllTPAs = SELECT TpaID, SenderID, ReceiverID, AgreementID, TimeCreated, LastModified, ControlNumber, \
    Status, ExportService, InitService, DataSchema, DataStatus, TpaData, Version, Description, ValidationSvc \
    FROM TPA ORDER BY AgreementID, TpaID
tpa.active.getAllTPAs = SELECT TpaID, SenderID, ReceiverID, AgreementID, TimeCreated, LastModified, ControlNumber, \
    Status, ExportService, InitService, DataSchema, DataStatus, TpaData, Version, Description, ValidationSvc \
    FROM TPA WHERE Status IS NULL OR Status <> 'disabled' ORDER BY AgreementID, TpaID
tpa.active.getAllTPAs.for.export = SELECT TpaID, SenderID, ReceiverID, AgreementID, ExportService, InitService, \
    DataSchema FROM TPA WHERE Status IS NULL OR Status <> 'disabled' ORDER BY AgreementID, TpaID
tpa.getControlNumber = SELECT ControlNumber FROM TPA WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ?
tpa.getControlNumberAndLastModified = SELECT LastModified, ControlNumber FROM TPA \
    WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ?
tpa.getConNumAndTPAData = SELECT LastModified, ControlNumber, TpaData FROM TPA \
    WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ?
tpa.isExist = SELECT TpaID FROM TPA WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ?
tpa.isLockRequired = SELECT TpaID, Status, DataStatus FROM TPA WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ?
tpa.isLockRequiredByID = SELECT TpaID, Status, DataStatus FROM TPA WHERE TpaID = ?
tpa.delete = DELETE FROM TPA WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ?
tpa.deleteByID = DELETE FROM TPA WHERE TpaID = ?
tpa.updateStatusByID = UPDATE TPA SET Status = ?, LastModified = ? WHERE TpaID = ?
tpa.updateLastModified = UPDATE TPA SET LastModified = ? WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ?
tpa.updateControlNumber = UPDATE TPA SET ControlNumber = ? WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ?
tpa.updateTPAData = UPDATE TPA SET TpaData = ? WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ?
tpa.updateStatus = UPDATE TPA SET Status = ? WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ?
tpa.updateExportService = UPDATE TPA SET ExportService = ? WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ?
tpa.updateInitService = UPDATE TPA SET InitService = ? WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ?
tpa.updateValidationService = UPDATE TPA SET ValidationSvc = ? WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ?
tpa.updateDataSchema = UPDATE TPA SET DataSchema = ? WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ?
tpa.updateDataStatus = UPDATE TPA SET DataStatus = ? WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ?
tpa.updateDescription = UPDATE TPA SET Description = ? WHERE SenderID = ? AND ReceiverID = ? AND AgreementID = ?
tpa.getAllTPAAgreementIDs = SELECT DISTINCT AgreementID FROM TPA ORDER BY AgreementID
tpatemplateReference.insert = INSERT INTO TPATemplateReference (TpaID, TemplateID, Type) VALUES (?, ?, ?)
tpatemplateReference.update = UPDATE TPATemplateReference SET TemplateID = ? WHERE TpaID = ?
# TPA templates (TPATemplateOps); the selects read TemplateID, TemplateName, Type
tpatemplate.retrieveByName = SELECT TemplateID, TemplateName, Type FROM TPATemplate WHERE TemplateName = ? AND Type = ?
tpatemplate.retrieveByID = SELECT TemplateID, TemplateName, Type FROM TPATemplate WHERE TemplateID = ?
tpatemplate.getAll = SELECT TemplateID, TemplateName, Type FROM TPATemplate ORDER BY TemplateName
tpatemplate.insert = INSERT INTO TPATemplate (TemplateName, Type, TemplateID) VALUES (?, ?, ?)
tpatemplate.update = UPDATE TPATemplate SET TemplateName = ?, Type = ? WHERE TemplateID = ?
# record locks (DBLock): binds LockID, LockName and then the owner's token, the expiry time or now
dblock.insert = INSERT INTO RecordLock (LockID, LockName, Owner, ExpireTime) VALUES (?, ?, ?, ?) ON CONFLICT DO NOTHING
dblock.delete.expired = DELETE FROM RecordLock WHERE LockID = ? AND LockName = ? AND ExpireTime < ?
dblock.delete = DELETE FROM RecordLock WHERE LockID = ? AND LockName = ? AND Owner = ?

# Business documents. The ".list" keys are prefixes that the code ends with " ( ?, ... ) ".
# PostgreSQL counts large parts of many documents with the ".list.mysql" keys (BDSingleDocOperations picks
# them for DBTYPE 5 and 6).
bd.insert = INSERT INTO BizDoc (DocID, DocTimestamp, DocTypeID, SenderID, ReceiverID, NativeID, GroupID, \
    ConversationID, RoutingStatus, UserStatus, LastModified, ReceiveSvc, OriginalSenderID, OriginalReceiverID, \
    Comments, RepeatNum, UTCDate, TimeID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
bd.select = SELECT DocTimestamp, DocTypeID, SenderID, ReceiverID, NativeID, GroupID, ConversationID, \
    RoutingStatus, UserStatus, ReceiveSvc, OriginalSenderID, OriginalReceiverID, LastModified, Comments, RepeatNum \
    FROM BizDoc WHERE DocID = ?
bd.archive.select = SELECT DocTimestamp, DocTypeID, SenderID, ReceiverID, NativeID, GroupID, ConversationID, \
    RoutingStatus, UserStatus, ReceiveSvc, OriginalSenderID, OriginalReceiverID, LastModified, Comments, RepeatNum \
    FROM ARCHIVE_BizDoc WHERE DocID = ?
bd.select.list = SELECT DocID, DocTimestamp, DocTypeID, SenderID, ReceiverID, NativeID, GroupID, ConversationID, \
    RoutingStatus, UserStatus, ReceiveSvc, OriginalSenderID, OriginalReceiverID, LastModified, Comments, RepeatNum \
    FROM BizDoc WHERE DocID IN
bd.archive.select.list = SELECT DocID, DocTimestamp, DocTypeID, SenderID, ReceiverID, NativeID, GroupID, \
    ConversationID, RoutingStatus, UserStatus, ReceiveSvc, OriginalSenderID, OriginalReceiverID, LastModified, \
    Comments, RepeatNum FROM ARCHIVE_BizDoc WHERE DocID IN
bd.exists = SELECT 1 FROM BizDoc WHERE DocID = ?
archive.bd.exists = SELECT 1 FROM ARCHIVE_BizDoc WHERE DocID = ?
bd.unique.webm = SELECT DocID FROM BizDoc WHERE DocID = ?
bd.unique.count.docid = SELECT COUNT(*) FROM BizDoc WHERE NativeID = ? AND DocID <> ?
bd.unique.count.sender = SELECT COUNT(*) FROM BizDoc WHERE NativeID = ? AND DocID <> ? AND SenderID = ?
bd.unique.count.receiver = SELECT COUNT(*) FROM BizDoc WHERE NativeID = ? AND DocID <> ? AND SenderID = ? \
    AND ReceiverID = ?
bd.unique.count.doctype = SELECT COUNT(*) FROM BizDoc WHERE NativeID = ? AND DocID <> ? AND SenderID = ? \
    AND DocTypeID = ?
bd.status.both = UPDATE BizDoc SET RoutingStatus = ?, UserStatus = ?, LastModified = ? WHERE DocID = ?
bd.status.sysonly = UPDATE BizDoc SET RoutingStatus = ?, LastModified = ? WHERE DocID = ?
bd.status.usronly = UPDATE BizDoc SET UserStatus = ?, LastModified = ? WHERE DocID = ?
bd.status.archiveusronly = UPDATE ARCHIVE_BizDoc SET UserStatus = ?, LastModified = ? WHERE DocID = ?
bd.update.repeat = UPDATE BizDoc SET RepeatNum = ? WHERE DocID = ?
bd.update.repeat.resubmit = UPDATE BizDoc SET RepeatNum = RepeatNum + 1 WHERE DocID = ?
bd.update.convId = UPDATE BizDoc SET ConversationID = ? WHERE DocID = ?
bd.update.comments = UPDATE BizDoc SET Comments = ? WHERE DocID = ?
bd.update.archivecomments = UPDATE ARCHIVE_BizDoc SET Comments = ? WHERE DocID = ?
bd.select.comments = SELECT b.Comments, a.EntryTimestamp, a.B2BUser FROM BizDoc b LEFT JOIN ActivityLog a \
    ON a.ActivityLogID = (SELECT l.ActivityLogID FROM ActivityLog l WHERE l.RelatedDocID = ? \
    AND l.EntryClass = 'Comments' ORDER BY l.EntryTimestamp DESC LIMIT 1) WHERE b.DocID = ?
bd.select.comments.archive = SELECT b.Comments, a.EntryTimestamp, a.B2BUser FROM ARCHIVE_BizDoc b \
    LEFT JOIN ARCHIVE_ActivityLog a ON a.ActivityLogID = (SELECT l.ActivityLogID FROM ARCHIVE_ActivityLog l \
    WHERE l.RelatedDocID = ? AND l.EntryClass = 'Comments' ORDER BY l.EntryTimestamp DESC LIMIT 1) \
    WHERE b.DocID = ?
bd.poll.queue = INSERT INTO BizDocPoll (DocID, ReceiverID, PollStatus) SELECT DocID, ReceiverID, 'QUEUED' \
    FROM BizDoc WHERE DocID = ? ON CONFLICT (DocID) DO UPDATE SET PollStatus = 'QUEUED'
bd.poll.accept = UPDATE BizDocPoll SET PollStatus = 'ACCEPTED' WHERE ReceiverID = ? AND DocID = ? \
    AND PollStatus = 'QUEUED'
bd.poll.accerr = UPDATE BizDocPoll SET PollStatus = 'ERROR' WHERE ReceiverID = ? AND DocID = ? \
    AND PollStatus = 'QUEUED'
bd.unique.routestatus = SELECT Status FROM BizDocRoutingStatus
bd.unique.userstatus = SELECT Status FROM BizDocUserStatus ORDER BY Status
bd.insert.unique.userstatus = INSERT INTO BizDocUserStatus (Status) VALUES (?) ON CONFLICT DO NOTHING
bd.insert.unique.routingstatus = INSERT INTO BizDocRoutingStatus (Status) VALUES (?) ON CONFLICT DO NOTHING
bd.edistatus.column.check = SELECT COUNT(*) FROM information_schema.columns \
    WHERE table_name = 'bizdoc' AND column_name = 'edistatus' AND table_schema = current_schema()
boc.bd.select.originId = SELECT OriginID, LastModified FROM BizDoc WHERE DocID = ?
boc.bd.update.originId = UPDATE BizDoc SET OriginID = ? WHERE DocID = ? OR OriginID = ?
bd.select.content = SELECT PartName, MimeType, StorageType, ContentLength, Content, PartIndex FROM BizDocContent \
    WHERE DocID = ? ORDER BY PartIndex
bd.select.archivecontent = SELECT PartName, MimeType, StorageType, ContentLength, Content, PartIndex \
    FROM ARCHIVE_BizDocContent WHERE DocID = ? ORDER BY PartIndex
bd.select.contentpart = SELECT PartName, MimeType, StorageType, ContentLength, Content, PartIndex \
    FROM BizDocContent WHERE DocID = ? AND PartName = ?
bd.select.contentpart.bypartindex = SELECT PartName, MimeType, StorageType, ContentLength, Content, PartIndex \
    FROM BizDocContent WHERE DocID = ? AND PartIndex = ?
bd.select.content.list = SELECT bdc.DocID, bdc.PartName, bdc.MimeType, bdc.StorageType, bdc.ContentLength, \
    bdc.Content, bdc.PartIndex FROM BizDocContent bdc WHERE bdc.DocID IN
bd.select.archivecontent.list = SELECT bdc.DocID, bdc.PartName, bdc.MimeType, bdc.StorageType, \
    bdc.ContentLength, bdc.Content, bdc.PartIndex FROM ARCHIVE_BizDocContent bdc WHERE bdc.DocID IN
bd.count.largeparts = SELECT COUNT(*) FROM BizDocContent WHERE DocID = ? AND StorageType = ?
bd.count.archivelargeparts = SELECT COUNT(*) FROM ARCHIVE_BizDocContent WHERE DocID = ? AND StorageType = ?
bd.count.largeparts.list.mysql = SELECT DISTINCT DocID FROM BizDocContent WHERE StorageType = 'tspace' \
    AND DocID IN
bd.count.archivelargeparts.list.mysql = SELECT DISTINCT DocID FROM ARCHIVE_BizDocContent \
    WHERE StorageType = 'tspace' AND DocID IN
bd.insert.content = INSERT INTO BizDocContent (DocID, PartName, MimeType, ContentLength, Content, StorageType, \
    StorageRef, PartIndex) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
bd.replace.content = UPDATE BizDocContent SET MimeType = ?, ContentLength = ?, Content = ?, StorageType = ?, \
    StorageRef = ?, PartIndex = ? WHERE DocID = ? AND PartName = ?
bd.attrib.insert = INSERT INTO BizDocAttributeValue (DocID, AttributeID, ValueIndex, StringValue, NumberValue, \
    DateValue) VALUES (?, ?, ?, ?, ?, ?)
bd.attrib.select = SELECT AttributeID, ValueIndex, StringValue, NumberValue, DateValue FROM BizDocAttributeValue \
    WHERE DocID = ? ORDER BY AttributeID, ValueIndex
bd.attrib.archive.select = SELECT AttributeID, ValueIndex, StringValue, NumberValue, DateValue \
    FROM ARCHIVE_BizDocAttributeValue WHERE DocID = ? ORDER BY AttributeID, ValueIndex
bd.attrib.select.list = SELECT DocID, AttributeID, ValueIndex, StringValue, NumberValue, DateValue \
    FROM BizDocAttributeValue WHERE DocID IN
bd.error.insert = INSERT INTO BizDocError (DocID, ErrorIndex, EntryTimestamp, EntryType, EntryClass, \
    BriefMessage, FullMessage) VALUES (?, ?, ?, ?, ?, ?, ?)
bd.error.select = SELECT EntryTimestamp, EntryType, EntryClass, BriefMessage, FullMessage FROM BizDocError \
    WHERE DocID = ? ORDER BY ErrorIndex
bd.error.archive.select = SELECT EntryTimestamp, EntryType, EntryClass, BriefMessage, FullMessage \
    FROM ARCHIVE_BizDocError WHERE DocID = ? ORDER BY ErrorIndex
bd.error.select.list = SELECT DocID, EntryTimestamp, EntryType, EntryClass, BriefMessage, FullMessage \
    FROM BizDocError WHERE DocID IN
bdt.insert = INSERT INTO BizDocType (TypeName, Deleted, TypeData, LastModified, TypeID) VALUES (?, ?, ?, ?, ?)
bdt.update = UPDATE BizDocType SET TypeName = ?, Deleted = ?, TypeData = ?, LastModified = ? WHERE TypeID = ?
bda.insert = INSERT INTO BizDocAttribute (AttributeName, AttributeType, IsSystem, Deleted, AttributeID) \
    VALUES (?, ?, ?, ?, ?)
bda.update = UPDATE BizDocAttribute SET AttributeName = ?, AttributeType = ?, IsSystem = ?, Deleted = ? \
    WHERE AttributeID = ?

# Delivery jobs (live and ARCHIVE_), delivery services and queues. Active jobs are those not yet DONE,
# FAILED or STOPPED. The .multiple statements hold one %s for the list of binds.
deliver.svc.select = SELECT ServiceName, B2BInterface, B2BService, ScheduledDelivery, RemoteLocation, RemoteUser, \
    RemotePassword FROM DeliveryService
deliver.svc.delete = DELETE FROM DeliveryService WHERE ServiceName = ?
deliver.svc.insert = INSERT INTO DeliveryService (ServiceName, B2BInterface, B2BService, ScheduledDelivery, \
    RemoteLocation, RemoteUser, RemotePassword) VALUES (?, ?, ?, ?, ?, ?, ?)
deliver.svc.update = UPDATE DeliveryService SET B2BInterface = ?, B2BService = ?, ScheduledDelivery = ?, \
    RemoteLocation = ?, RemoteUser = ?, RemotePassword = ? WHERE ServiceName = ?
deliver.job.select.any = SELECT JobData, TimeCreated, TimeUpdated, DocID, JobStatus, TTW, Retries, RetryLimit, \
    RetryFactor, TransportStatus, TransportStatusMessage, TransportTime, ServiceName, ServerID, OutputData, QueueName, \
    UserName, JobID, JobType FROM DeliveryJob WHERE JobID = ?
deliver.job.archive.select.any = SELECT JobData, TimeCreated, TimeUpdated, DocID, JobStatus, TTW, Retries, \
    RetryLimit, RetryFactor, TransportStatus, TransportStatusMessage, TransportTime, ServiceName, ServerID, OutputData, \
    QueueName, UserName, JobID, JobType FROM ARCHIVE_DeliveryJob WHERE JobID = ?
deliver.job.select.any.bydocId = SELECT JobData, TimeCreated, TimeUpdated, DocID, JobStatus, TTW, Retries, \
    RetryLimit, RetryFactor, TransportStatus, TransportStatusMessage, TransportTime, ServiceName, ServerID, OutputData, \
    QueueName, UserName, JobID, JobType FROM DeliveryJob WHERE DocID = ? ORDER BY TimeCreated
deliver.job.archive.select.any.bydocId = SELECT JobData, TimeCreated, TimeUpdated, DocID, JobStatus, TTW, Retries, \
    RetryLimit, RetryFactor, TransportStatus, TransportStatusMessage, TransportTime, ServiceName, ServerID, OutputData, \
    QueueName, UserName, JobID, JobType FROM ARCHIVE_DeliveryJob WHERE DocID = ? ORDER BY TimeCreated
deliver.job.select.any.multiple = SELECT JobData, TimeCreated, TimeUpdated, DocID, JobStatus, TTW, Retries, \
    RetryLimit, RetryFactor, TransportStatus, TransportStatusMessage, TransportTime, ServiceName, ServerID, OutputData, \
    QueueName, UserName, JobID, JobType FROM DeliveryJob WHERE JobID IN (%s)
deliver.job.archive.select.any.multiple = SELECT JobData, TimeCreated, TimeUpdated, DocID, JobStatus, TTW, Retries, \
    RetryLimit, RetryFactor, TransportStatus, TransportStatusMessage, TransportTime, ServiceName, ServerID, OutputData, \
    QueueName, UserName, JobID, JobType FROM ARCHIVE_DeliveryJob WHERE JobID IN (%s)
deliver.job.select.other = SELECT JobData, JobID, TimeCreated, TimeUpdated, DocID, JobStatus, TTW, Retries, \
    RetryLimit, RetryFactor, TransportStatus, TransportStatusMessage, TransportTime, OutputData, ServiceName, ServerID, \
    QueueName, UserName FROM DeliveryJob WHERE ServerID = ? AND JobStatus NOT IN ('DONE', 'FAILED', 'STOPPED') \
    ORDER BY TimeCreated
deliver.job.select.active = SELECT JobData, JobID, TimeCreated, TimeUpdated, DocID, JobStatus, TTW, Retries, \
    RetryLimit, RetryFactor, TransportStatus, TransportStatusMessage, TransportTime, ServiceName, OutputData, \
    QueueName, UserName FROM DeliveryJob WHERE ServerID = ? AND JobStatus NOT IN ('DONE', 'FAILED', 'STOPPED') \
    ORDER BY TimeCreated
deliver.job.select.id = SELECT JobID FROM DeliveryJob WHERE ServerID = ?
deliver.job.select.servicename = SELECT ServiceName FROM DeliveryJob WHERE JobID = ?
delivery.jobid.select.docid = SELECT JobID FROM DeliveryJob WHERE DocID = ?
deliver.job.delete = DELETE FROM DeliveryJob WHERE JobID = ?
deliver.archivejob.delete = DELETE FROM ARCHIVE_DeliveryJob WHERE JobID = ?
deliver.job.insert = INSERT INTO DeliveryJob (JobID, ServerID, TimeCreated, TimeUpdated, DocID, JobStatus, TTW, \
    Retries, RetryLimit, RetryFactor, TransportStatus, TransportStatusMessage, TransportTime, OutputData, ServiceName, \
    JobData, JobType, QueueName, UserName) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
deliver.job.update = UPDATE DeliveryJob SET TimeUpdated = ?, JobStatus = ?, Retries = ?, TransportStatus = ?, \
    TransportStatusMessage = ?, TransportTime = ?, OutputData = ?, ServerID = ?, JobData = ?, QueueName = ?, \
    UserName = ? WHERE JobID = ?
deliver.job.archiveupdate = UPDATE ARCHIVE_DeliveryJob SET TimeUpdated = ?, JobStatus = ?, Retries = ?, \
    TransportStatus = ?, TransportStatusMessage = ?, TransportTime = ?, OutputData = ?, ServerID = ?, JobData = ?, \
    QueueName = ?, UserName = ? WHERE JobID = ?
deliver.job.reassign.queue = UPDATE DeliveryJob SET QueueName = ? WHERE QueueName = ?
deliver.job.reassign.server1 = UPDATE DeliveryJob SET ServerID = ? WHERE ServerID = ? AND JobStatus <> ?
deliver.job.reassign.server2 = UPDATE DeliveryJob SET ServerID = ? WHERE ServerID = ? AND JobStatus <> ? \
    AND JobStatus <> ?
deliver.queue.select.name = SELECT QueueName, QueueType, State, ServiceName, ScheduleData FROM DeliveryQueue \
    WHERE QueueName = ?
deliver.queue.select.partner = SELECT q.QueueName FROM Partner p JOIN DeliveryQueue q \
    ON q.QueueName = p.DeliveryQueue WHERE p.PartnerID = ?
deliver.queue.insert = INSERT INTO DeliveryQueue (QueueType, State, ServiceName, ScheduleData, QueueName) \
    VALUES (?, ?, ?, ?, ?)
deliver.queue.update = UPDATE DeliveryQueue SET QueueType = ?, State = ?, ServiceName = ?, ScheduleData = ? \
    WHERE QueueName = ?

# Partner profiles, lookup tables, extended fields, partner certificates, DLS rules and functional permissions
lookup.contacttype.select = SELECT TypeID, Description FROM ContactType
lookup.contacttype.insert = INSERT INTO ContactType (TypeID, Description) VALUES (?, ?)
lookup.contacttype.nextid = SELECT COALESCE(MAX(TypeID), 0) + 1 FROM ContactType
lookup.idtype.select = SELECT TypeID, Description FROM IDType
lookup.idtype.insert = INSERT INTO IDType (TypeID, Description) VALUES (?, ?)
lookup.idtype.nextid = SELECT COALESCE(MAX(TypeID), 0) + 1 FROM IDType
lookup.binarytype.select = SELECT TypeID, Description FROM BinaryType
lookup.binarytype.insert = INSERT INTO BinaryType (TypeID, Description) VALUES (?, ?)
lookup.binarytype.nextid = SELECT COALESCE(MAX(TypeID), 0) + 1 FROM BinaryType
lookup.fieldgroup.select = SELECT GroupID, GroupName FROM FieldGroup
lookup.fieldgroup.insert = INSERT INTO FieldGroup (GroupID, GroupName) VALUES (?, ?)
lookup.fieldgroup.nextid = SELECT COALESCE(MAX(GroupID), 0) + 1 FROM FieldGroup
lookup.profilegroup.select = SELECT GroupID, GroupName FROM ProfileGroup
lookup.profilegroup.insert = INSERT INTO ProfileGroup (GroupID, GroupName) VALUES (?, ?)
profile.select = SELECT PartnerID, CorporationName, OrgUnitName, Status, DeliveryQueue, IsSelf, RoutingOff \
    FROM Partner WHERE PartnerID = ?
profile.insert = INSERT INTO Partner (PartnerID, CorporationName, OrgUnitName, Status, DeliveryQueue, IsSelf, \
    RoutingOff, Deleted) VALUES (?, ?, ?, ?, ?, ?, ?, FALSE)
profile.update = UPDATE Partner SET CorporationName = ?, OrgUnitName = ?, Status = ?, DeliveryQueue = ?, \
    IsSelf = ?, RoutingOff = ?, Deleted = FALSE WHERE PartnerID = ?
profile.delete = UPDATE Partner SET Deleted = TRUE WHERE PartnerID = ?
profile.contact.select = SELECT c.ContactType, t.Description, c.Email FROM PartnerContact c \
    LEFT JOIN ContactType t ON t.TypeID = c.ContactType WHERE c.PartnerID = ? ORDER BY c.Seq
profile.contact.insert = INSERT INTO PartnerContact (PartnerID, Seq, ContactType, Email) VALUES (?, ?, ?, ?)
profile.contact.delete = DELETE FROM PartnerContact WHERE PartnerID = ?
profile.extid.select = SELECT e.IDType, t.Description, e.ExternalID FROM PartnerExternalID e \
    LEFT JOIN IDType t ON t.TypeID = e.IDType WHERE e.PartnerID = ? ORDER BY e.Seq
profile.extid.select.bytype = SELECT t.Description, e.ExternalID FROM PartnerExternalID e \
    LEFT JOIN IDType t ON t.TypeID = e.IDType WHERE e.PartnerID = ? AND e.IDType = ? ORDER BY e.Seq
profile.extid.select.all = SELECT e.IDType, e.ExternalID, e.PartnerID FROM PartnerExternalID e \
    JOIN Partner p ON p.PartnerID = e.PartnerID WHERE NOT p.Deleted
profile.extid.insert = INSERT INTO PartnerExternalID (PartnerID, Seq, IDType, ExternalID) VALUES (?, ?, ?, ?)
profile.extid.delete = DELETE FROM PartnerExternalID WHERE PartnerID = ?
profile.destination.select = SELECT DestinationID, Protocol, Host, Port, UserName, Password, IsPrimary \
    FROM PartnerDestination WHERE PartnerID = ? ORDER BY Seq
profile.destination.insert = INSERT INTO PartnerDestination (DestinationID, PartnerID, Seq, Protocol, Host, Port, \
    UserName, Password, IsPrimary) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
profile.destination.delete = DELETE FROM PartnerDestination WHERE PartnerID = ?
profile.user.select = SELECT UserName FROM PartnerUser WHERE PartnerID = ? ORDER BY UserName
profile.user.insert = INSERT INTO PartnerUser (PartnerID, UserName, Active) VALUES (?, ?, ?)
profile.user.orphans = SELECT u.UserName FROM PartnerUser u WHERE u.PartnerID = ? AND NOT EXISTS \
    (SELECT 1 FROM PartnerUser o WHERE o.UserName = u.UserName AND o.PartnerID <> u.PartnerID) ORDER BY u.UserName
profile.user.delete = DELETE FROM PartnerUser WHERE PartnerID = ?
profile.group.select = SELECT pg.GroupID, g.GroupName FROM PartnerProfileGroup pg \
    LEFT JOIN ProfileGroup g ON g.GroupID = pg.GroupID WHERE pg.PartnerID = ? ORDER BY pg.GroupID
profile.group.insert = INSERT INTO PartnerProfileGroup (PartnerID, GroupID) VALUES (?, ?)
profile.group.delete = DELETE FROM PartnerProfileGroup WHERE PartnerID = ?
profile.binary.insert = INSERT INTO PartnerBinary (PartnerID, BinaryType, BinaryData) VALUES (?, ?, ?)
profile.binary.delete = DELETE FROM PartnerBinary WHERE PartnerID = ? AND BinaryType = ?
profile.binary.deleteall = DELETE FROM PartnerBinary WHERE PartnerID = ?
profile.summary.select.all = SELECT p.PartnerID, p.CorporationName, p.OrgUnitName, p.Deleted, \
    (SELECT d.Protocol FROM PartnerDestination d WHERE d.PartnerID = p.PartnerID AND d.IsPrimary \
    ORDER BY d.Seq LIMIT 1) FROM Partner p
profile.summary.select = SELECT p.PartnerID, p.CorporationName, p.OrgUnitName, p.Deleted, \
    (SELECT d.Protocol FROM PartnerDestination d WHERE d.PartnerID = p.PartnerID AND d.IsPrimary \
    ORDER BY d.Seq LIMIT 1) FROM Partner p WHERE p.PartnerID = ?
profile.summary.select.byname = SELECT p.PartnerID, p.CorporationName, p.OrgUnitName, p.Deleted, \
    (SELECT d.Protocol FROM PartnerDestination d WHERE d.PartnerID = p.PartnerID AND d.IsPrimary \
    ORDER BY d.Seq LIMIT 1) FROM Partner p WHERE (CASE WHEN p.OrgUnitName IS NULL OR TRIM(p.OrgUnitName) = '' \
    THEN p.CorporationName ELSE p.CorporationName || ' - ' || p.OrgUnitName END) = ? ORDER BY p.Deleted
profile.summary.select.bynames = SELECT Deleted FROM Partner WHERE CorporationName = ? \
    AND COALESCE(TRIM(OrgUnitName), '') = COALESCE(TRIM(CAST(? AS VARCHAR)), '') ORDER BY Deleted
profile.summary.myid = SELECT PartnerID FROM Partner WHERE IsSelf AND NOT Deleted
profile.flddef.select.all = SELECT f.FieldID, f.FieldName, f.TableName, f.ColumnName, f.GroupID, g.GroupName \
    FROM ProfileField f LEFT JOIN FieldGroup g ON g.GroupID = f.GroupID
profile.flddef.insert = INSERT INTO ProfileField (FieldID, FieldName, TableName, ColumnName, GroupID) \
    VALUES (?, ?, ?, ?, ?)
profile.flddef.update = UPDATE ProfileField SET FieldName = ?, TableName = ?, ColumnName = ?, GroupID = ? \
    WHERE FieldID = ?
profile.extfld.select = SELECT f.FieldID, f.FieldName, f.TableName, f.ColumnName, f.GroupID, g.GroupName, \
    v.FieldValue, v.PartnerID, p.CorporationName, p.OrgUnitName FROM PartnerExtendedField v \
    JOIN ProfileField f ON f.FieldID = v.FieldID JOIN Partner p ON p.PartnerID = v.PartnerID \
    LEFT JOIN FieldGroup g ON g.GroupID = f.GroupID WHERE v.PartnerID = ? ORDER BY f.FieldName
profile.extfld.select.byname = SELECT f.FieldID, f.FieldName, f.TableName, f.ColumnName, f.GroupID, g.GroupName, \
    v.FieldValue, v.PartnerID, p.CorporationName, p.OrgUnitName FROM PartnerExtendedField v \
    JOIN ProfileField f ON f.FieldID = v.FieldID JOIN Partner p ON p.PartnerID = v.PartnerID \
    LEFT JOIN FieldGroup g ON g.GroupID = f.GroupID WHERE v.PartnerID = ? AND f.FieldName = ?
profile.extfld.insert = INSERT INTO PartnerExtendedField (PartnerID, FieldID, FieldValue) VALUES (?, ?, ?)
profile.extfld.update = UPDATE PartnerExtendedField SET FieldValue = ? WHERE PartnerID = ? AND FieldID = ?
profile.extfld.deleteall = DELETE FROM PartnerExtendedField WHERE PartnerID = ?
cert.delete.partner = DELETE FROM PartnerCertificate WHERE PartnerID = ?
cert.select.same = SELECT CertID FROM PartnerCertificate WHERE OwnerID = ? \
    AND PartnerID IS NOT DISTINCT FROM CAST(? AS VARCHAR) AND Usage = ?
cert.insert = INSERT INTO PartnerCertificate (CertID, OwnerID, PartnerID, Usage, Priority, CertData) \
    VALUES (?, ?, ?, ?, ?, ?)
cert.update = UPDATE PartnerCertificate SET Priority = ?, CertData = ? WHERE CertID = ?
dls.rule.select.byname = SELECT RuleID FROM DLSRule WHERE RuleName = ?
dls.rule.select.name = SELECT RuleName FROM DLSRule WHERE RuleID = ?
dls.rule.insert = INSERT INTO DLSRule (RuleID, RuleName, Description, AllowAny, AllowSelf, AllowAllTransactions, \
    AllowAllProcessingRules, ExcludePartners, ExcludeDocTypes, ExcludeProcessingRules, LastChangeUser) \
    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
dls.rule.delete = DELETE FROM DLSRule WHERE RuleID = ?
dls.rulerole.select = SELECT RuleRoleID FROM DLSRuleRole WHERE RoleName = ? AND RuleID = ?
dls.rulerole.insert = INSERT INTO DLSRuleRole (RuleRoleID, RuleID, RoleName, Permissions) VALUES (?, ?, ?, ?)
dls.partner.insert = INSERT INTO DLSRulePartner (RuleID, PartnerID) VALUES (?, ?)
dls.profilegroup.insert = INSERT INTO DLSRuleProfileGroup (RuleID, GroupID) VALUES (?, ?)
dls.doctype.insert = INSERT INTO DLSRuleDocType (RuleID, TypeID) VALUES (?, ?)
dls.processingrule.insert = INSERT INTO DLSRuleProcessingRule (RuleID, ProcessingRuleID) VALUES (?, ?)
dls.select.partnerID = SELECT PartnerID FROM Partner WHERE CorporationName = ? \
    AND COALESCE(TRIM(OrgUnitName), '') = COALESCE(TRIM(CAST(? AS VARCHAR)), '') AND NOT Deleted
dls.select.bizDocTypeDefID = SELECT TypeID FROM BizDocType WHERE TypeName = ? AND NOT Deleted
dls.select.processingRuleID = SELECT RuleID FROM ProcessingRule WHERE RuleName = ?
# the roles' processing rule lists; the caller appends the role names as ( ?, ... )
dls.select.procRules = SELECT pr.ProcessingRuleID FROM DLSRule r JOIN DLSRuleRole rr ON rr.RuleID = r.RuleID \
    LEFT JOIN DLSRuleProcessingRule pr ON pr.RuleID = r.RuleID \
    WHERE NOT r.AllowAllProcessingRules AND r.ExcludeProcessingRules = ? AND rr.RoleName IN
dls.select.allowAllProcRules = SELECT r.RuleID FROM DLSRule r JOIN DLSRuleRole rr ON rr.RuleID = r.RuleID \
    WHERE r.AllowAllProcessingRules AND rr.RoleName IN
fp.insert.checkPermRoleAssociation = SELECT FunctionalPrivilegeID FROM FunctionalPermission \
    WHERE Permission = ? AND RoleName = ?
fp.insert = INSERT INTO FunctionalPermission (FunctionalPrivilegeID, Permission, RoleName, LastChangeUser) \
    VALUES (?, ?, ?, ?)

# Scheduled archival services (ScheduledArchivalOperations); both writes bind data, state, name
archive.svc.select.name = SELECT ServiceData, State, ServiceName FROM ScheduledArchivalService WHERE ServiceName = ?
archive.svc.insert = INSERT INTO ScheduledArchivalService (ServiceData, State, ServiceName) VALUES (?, ?, ?)
archive.svc.update = UPDATE ScheduledArchivalService SET ServiceData = ?, State = ? WHERE ServiceName = ?

# The archive runs of the archive schedules (ArchiveOperations): the documents older than a time, limited to a
# document type, sender, receiver, routing and user status where one is bound (NULL matches any), live or
# archived; then, a document ID each, the copies into the ARCHIVE_ tables (attribute values single or list by
# their attribute's type) and the deletes.
archive.bd.select.old = SELECT DocID FROM BizDoc WHERE DocTimestamp < ? \
    AND DocTypeID IS NOT DISTINCT FROM COALESCE(?, DocTypeID) AND SenderID IS NOT DISTINCT FROM COALESCE(?, SenderID) \
    AND ReceiverID IS NOT DISTINCT FROM COALESCE(?, ReceiverID) \
    AND RoutingStatus IS NOT DISTINCT FROM COALESCE(?, RoutingStatus) \
    AND UserStatus IS NOT DISTINCT FROM COALESCE(?, UserStatus) ORDER BY DocTimestamp
archive.bd.select.old.archived = SELECT DocID FROM ARCHIVE_BizDoc WHERE DocTimestamp < ? \
    AND DocTypeID IS NOT DISTINCT FROM COALESCE(?, DocTypeID) AND SenderID IS NOT DISTINCT FROM COALESCE(?, SenderID) \
    AND ReceiverID IS NOT DISTINCT FROM COALESCE(?, ReceiverID) \
    AND RoutingStatus IS NOT DISTINCT FROM COALESCE(?, RoutingStatus) \
    AND UserStatus IS NOT DISTINCT FROM COALESCE(?, UserStatus) ORDER BY DocTimestamp
archive.bd.copy = INSERT INTO ARCHIVE_BizDoc SELECT * FROM BizDoc WHERE DocID = ?
archive.bd.copy.error = INSERT INTO ARCHIVE_BizDocError SELECT * FROM BizDocError WHERE DocID = ?
archive.bd.copy.content = INSERT INTO ARCHIVE_BizDocContent SELECT * FROM BizDocContent WHERE DocID = ?
archive.bd.copy.attrib = INSERT INTO ARCHIVE_BizDocAttributeValue SELECT v.* FROM BizDocAttributeValue v \
    JOIN BizDocAttribute a ON a.AttributeID = v.AttributeID WHERE v.DocID = ? AND a.AttributeType NOT LIKE '%LIST'
archive.bd.copy.attriblist = INSERT INTO ARCHIVE_BizDocAttributeValue SELECT v.* FROM BizDocAttributeValue v \
    JOIN BizDocAttribute a ON a.AttributeID = v.AttributeID WHERE v.DocID = ? AND a.AttributeType LIKE '%LIST'
archive.bd.copy.activity = INSERT INTO ARCHIVE_ActivityLog SELECT * FROM ActivityLog WHERE RelatedDocID = ?
archive.bd.delete.activity = DELETE FROM ActivityLog WHERE RelatedDocID = ?
archive.bd.delete = DELETE FROM BizDoc WHERE DocID = ?
archive.bd.delete.archived.content = DELETE FROM ARCHIVE_BizDocContent WHERE DocID = ?
archive.bd.delete.archived.attrib = DELETE FROM ARCHIVE_BizDocAttributeValue WHERE DocID = ?
archive.bd.delete.archived.error = DELETE FROM ARCHIVE_BizDocError WHERE DocID = ?
archive.bd.delete.archived.activity = DELETE FROM ARCHIVE_ActivityLog WHERE RelatedDocID = ?
archive.bd.delete.archived = DELETE FROM ARCHIVE_BizDoc WHERE DocID = ?

# Import. The stored queries of a partner (Lookup.getStoredQueries) and the delivery suspend schedules
lookup.storedqueries.select = SELECT BinaryData FROM PartnerBinary WHERE PartnerID = ? AND BinaryType = ?
deliverysuspend.select = SELECT ScheduleData FROM DeliverySuspendSchedule WHERE ScheduleID = ?
deliverysuspend.insert = INSERT INTO DeliverySuspendSchedule (ScheduleID, ScheduleData) VALUES (?, ?)
