-- The WmTN schema for PostgreSQL: every table and column that the named statements and the inline SQL use.
-- Loaded by setup.sh; each statement can run twice.

-- Versions. TNModelVersion holds the model version (Datastore.setVersion); a row there means the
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

-- The caches filled at start (document types, attributes, processing rules) and the activity log.
-- BizDocType.TypeData and ProcessingRule.RuleData hold the IDataBinCoder form of {doctype: BizDocType} and
-- {rule: RoutingRule}; their columns override the blob's fields when read.
CREATE TABLE IF NOT EXISTS BizDocType (
    TypeID CHAR(24) PRIMARY KEY,
    TypeName VARCHAR(64) NOT NULL,
    Deleted BOOLEAN NOT NULL DEFAULT FALSE,
    TypeData BYTEA,
    LastModified TIMESTAMP
);
CREATE TABLE IF NOT EXISTS BizDocAttribute (
    AttributeID CHAR(24) PRIMARY KEY,
    AttributeName VARCHAR(64) NOT NULL,
    AttributeType VARCHAR(16) NOT NULL,
    IsSystem BOOLEAN NOT NULL DEFAULT FALSE,
    Deleted BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS ProcessingRule (
    RuleID CHAR(24) PRIMARY KEY,
    RuleIndex INT NOT NULL,
    RuleName VARCHAR(255),
    RuleDescription VARCHAR(1024),
    RuleData BYTEA,
    LastModified TIMESTAMP,
    Disabled BOOLEAN NOT NULL DEFAULT FALSE,
    LastChangeID CHAR(24),
    LastChangeUser VARCHAR(64),
    LastChangeSession VARCHAR(128)
);
CREATE TABLE IF NOT EXISTS ProcessingRuleModification (
    LastChangeID CHAR(24) NOT NULL,
    LastChangeUser VARCHAR(64),
    LastChangeSession VARCHAR(128)
);
CREATE TABLE IF NOT EXISTS ActivityLog (
    ActivityLogID CHAR(24) PRIMARY KEY,
    EntryTimestamp TIMESTAMP NOT NULL,
    EntryType INT NOT NULL,
    EntryClass VARCHAR(64),
    BriefMessage VARCHAR(255),
    FullMessage VARCHAR(1024),
    RelatedDocID CHAR(24),
    RelatedPartnerID CHAR(24),
    RelatedInstanceID VARCHAR(128),
    RelatedStepID VARCHAR(128),
    B2BUser VARCHAR(64),
    RelatedDocTypeID CHAR(24),
    RelatedRuleID CHAR(24)
);
CREATE INDEX IF NOT EXISTS ActivityLog_RelatedDocID ON ActivityLog (RelatedDocID);
CREATE TABLE IF NOT EXISTS ARCHIVE_ActivityLog (LIKE ActivityLog INCLUDING ALL);

-- Chart summary. SF_SUMMARY_DATA counts the documents of a sender, receiver, processing status,
-- UTC date and half-hour slot (0..47); SF_SUMMARY_DATA_MAP says in which row each document is counted
-- (SfChartBaseReceiver).
CREATE TABLE IF NOT EXISTS SF_SUMMARY_DATA (
    ROW_ID VARCHAR(64) PRIMARY KEY,
    SenderID VARCHAR(24),
    ReceiverID VARCHAR(24),
    HalfHour INT NOT NULL,
    TransactionDate DATE NOT NULL,
    ProcessingStatus INT NOT NULL,
    TotalCount INT NOT NULL
);
CREATE TABLE IF NOT EXISTS SF_SUMMARY_DATA_MAP (
    DocID VARCHAR(24) PRIMARY KEY,
    ROW_ID VARCHAR(64) NOT NULL
);
-- Onboarding templates installed from the seed data (TemplateUtils): the Template, binary coded.
CREATE TABLE IF NOT EXISTS OnboardingTemplate (
    TemplateID VARCHAR(64) PRIMARY KEY,
    TemplateData BYTEA NOT NULL
);

-- Trading partner agreements (TPAOps), their templates and template references (cloud mode, TPATemplateOps)
-- and the record locks of DBLock (a row is a held lock of one record and lock name, until ExpireTime).
CREATE TABLE IF NOT EXISTS TPA (
    TpaID VARCHAR(24) PRIMARY KEY,
    SenderID VARCHAR(24) NOT NULL,
    ReceiverID VARCHAR(24) NOT NULL,
    AgreementID VARCHAR(255) NOT NULL,
    TimeCreated TIMESTAMP NOT NULL,
    LastModified TIMESTAMP NOT NULL,
    ControlNumber INT,
    Status VARCHAR(32),
    ExportService VARCHAR(255),
    InitService VARCHAR(255),
    DataSchema VARCHAR(255),
    DataStatus VARCHAR(32),
    TpaData BYTEA,
    Version VARCHAR(32),
    Description VARCHAR(1024),
    ValidationSvc VARCHAR(255),
    UNIQUE (SenderID, ReceiverID, AgreementID)
);
CREATE TABLE IF NOT EXISTS TPATemplate (
    TemplateID VARCHAR(24) PRIMARY KEY,
    TemplateName VARCHAR(255) NOT NULL,
    Type VARCHAR(32) NOT NULL
);
CREATE TABLE IF NOT EXISTS TPATemplateReference (
    TpaID VARCHAR(24) PRIMARY KEY REFERENCES TPA (TpaID) ON DELETE CASCADE,
    TemplateID VARCHAR(24),
    Type VARCHAR(32) NOT NULL
);
CREATE TABLE IF NOT EXISTS RecordLock (
    LockID VARCHAR(255) NOT NULL,
    LockName VARCHAR(64) NOT NULL,
    Owner VARCHAR(24) NOT NULL,
    ExpireTime TIMESTAMP NOT NULL,
    PRIMARY KEY (LockID, LockName)
);

-- Business documents. BizDoc holds the header of a document, BizDocContent its parts (alias bdc in the
-- list reads), BizDocAttributeValue its attribute values (one row a value; ValueIndex counts the items of a list,
-- 0 for a single value), BizDocError the errors it was stored with, BizDocPoll the documents queued for polling
-- by their receiver. The routing and user statuses ever set are kept in BizDocRoutingStatus/BizDocUserStatus.
-- The ARCHIVE_ copies are the tables that the archive reads use.
CREATE TABLE IF NOT EXISTS BizDoc (
    DocID CHAR(24) PRIMARY KEY,
    DocTimestamp TIMESTAMP NOT NULL,
    DocTypeID CHAR(24) NOT NULL,
    SenderID CHAR(24),
    ReceiverID CHAR(24),
    NativeID VARCHAR(256),
    GroupID VARCHAR(256),
    ConversationID VARCHAR(256),
    RoutingStatus VARCHAR(64),
    UserStatus VARCHAR(64),
    LastModified TIMESTAMP,
    ReceiveSvc VARCHAR(256),
    OriginalSenderID CHAR(24),
    OriginalReceiverID CHAR(24),
    Comments VARCHAR(1024),
    RepeatNum INT NOT NULL DEFAULT 0,
    UTCDate INT,
    TimeID INT,
    OriginID VARCHAR(64)
);
CREATE INDEX IF NOT EXISTS BizDoc_NativeID ON BizDoc (NativeID);
CREATE TABLE IF NOT EXISTS BizDocContent (
    DocID CHAR(24) NOT NULL REFERENCES BizDoc (DocID) ON DELETE CASCADE,
    PartName VARCHAR(128) NOT NULL,
    MimeType VARCHAR(256),
    ContentLength INT,
    Content BYTEA,
    StorageType VARCHAR(32),
    StorageRef VARCHAR(256),
    PartIndex INT,
    PRIMARY KEY (DocID, PartName)
);
CREATE TABLE IF NOT EXISTS BizDocAttributeValue (
    DocID CHAR(24) NOT NULL REFERENCES BizDoc (DocID) ON DELETE CASCADE,
    AttributeID CHAR(24) NOT NULL,
    ValueIndex INT NOT NULL,
    StringValue VARCHAR(512),
    NumberValue DOUBLE PRECISION,
    DateValue TIMESTAMP,
    PRIMARY KEY (DocID, AttributeID, ValueIndex)
);
CREATE TABLE IF NOT EXISTS BizDocError (
    DocID CHAR(24) NOT NULL REFERENCES BizDoc (DocID) ON DELETE CASCADE,
    ErrorIndex INT NOT NULL,
    EntryTimestamp TIMESTAMP NOT NULL,
    EntryType INT NOT NULL,
    EntryClass VARCHAR(64),
    BriefMessage VARCHAR(255),
    FullMessage VARCHAR(1024),
    PRIMARY KEY (DocID, ErrorIndex)
);
CREATE TABLE IF NOT EXISTS BizDocPoll (
    DocID CHAR(24) PRIMARY KEY REFERENCES BizDoc (DocID) ON DELETE CASCADE,
    ReceiverID CHAR(24),
    PollStatus VARCHAR(16) NOT NULL
);
CREATE TABLE IF NOT EXISTS BizDocRoutingStatus (Status VARCHAR(64) PRIMARY KEY);
CREATE TABLE IF NOT EXISTS BizDocUserStatus (Status VARCHAR(64) PRIMARY KEY);
CREATE TABLE IF NOT EXISTS ARCHIVE_BizDoc (LIKE BizDoc INCLUDING ALL);
CREATE TABLE IF NOT EXISTS ARCHIVE_BizDocContent (LIKE BizDocContent INCLUDING ALL);
CREATE TABLE IF NOT EXISTS ARCHIVE_BizDocAttributeValue (LIKE BizDocAttributeValue INCLUDING ALL);
CREATE TABLE IF NOT EXISTS ARCHIVE_BizDocError (LIKE BizDocError INCLUDING ALL);

-- Partner profiles and their parts, the profile lookup tables (contact, external ID and binary
-- types, field groups, profile groups), extended profile fields, partner certificates, data level security
-- (DLS) rules and functional permissions. A deleted profile keeps its Partner row with Deleted set.
-- PartnerDestination.Password holds "HANDLE" when the password is in the outbound password store under
-- wm.tn.admin.deliverDestination.<DestinationID>. PartnerUser and PartnerProfileGroup have no foreign key to
-- Partner: the import writes them on connections of their own while the partner row may still be uncommitted.
CREATE TABLE IF NOT EXISTS Partner (
    PartnerID VARCHAR(24) PRIMARY KEY,
    CorporationName VARCHAR(255) NOT NULL,
    OrgUnitName VARCHAR(255),
    Status VARCHAR(16) NOT NULL,
    DeliveryQueue VARCHAR(255),
    IsSelf BOOLEAN NOT NULL DEFAULT FALSE,
    RoutingOff BOOLEAN NOT NULL DEFAULT FALSE,
    Deleted BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS ContactType (
    TypeID INT PRIMARY KEY,
    Description VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS IDType (
    TypeID INT PRIMARY KEY,
    Description VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS BinaryType (
    TypeID INT PRIMARY KEY,
    Description VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS FieldGroup (
    GroupID SMALLINT PRIMARY KEY,
    GroupName VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS ProfileGroup (
    GroupID VARCHAR(24) PRIMARY KEY,
    GroupName VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS PartnerContact (
    PartnerID VARCHAR(24) NOT NULL REFERENCES Partner (PartnerID) ON DELETE CASCADE,
    Seq INT NOT NULL,
    ContactType INT NOT NULL,
    Email VARCHAR(255),
    PRIMARY KEY (PartnerID, Seq)
);
CREATE TABLE IF NOT EXISTS PartnerExternalID (
    PartnerID VARCHAR(24) NOT NULL REFERENCES Partner (PartnerID) ON DELETE CASCADE,
    Seq INT NOT NULL,
    IDType INT NOT NULL,
    ExternalID VARCHAR(255) NOT NULL,
    PRIMARY KEY (PartnerID, Seq)
);
CREATE TABLE IF NOT EXISTS PartnerDestination (
    DestinationID VARCHAR(24) PRIMARY KEY,
    PartnerID VARCHAR(24) NOT NULL REFERENCES Partner (PartnerID) ON DELETE CASCADE,
    Seq INT NOT NULL,
    Protocol VARCHAR(64),
    Host VARCHAR(255),
    Port VARCHAR(16),
    UserName VARCHAR(255),
    Password VARCHAR(16),
    IsPrimary BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS PartnerUser (
    PartnerID VARCHAR(24) NOT NULL,
    UserName VARCHAR(255) NOT NULL,
    Active BOOLEAN NOT NULL DEFAULT TRUE,
    PRIMARY KEY (PartnerID, UserName)
);
CREATE TABLE IF NOT EXISTS PartnerProfileGroup (
    PartnerID VARCHAR(24) NOT NULL,
    GroupID VARCHAR(24) NOT NULL,
    PRIMARY KEY (PartnerID, GroupID)
);
CREATE TABLE IF NOT EXISTS PartnerBinary (
    PartnerID VARCHAR(24) NOT NULL REFERENCES Partner (PartnerID) ON DELETE CASCADE,
    BinaryType INT NOT NULL,
    BinaryData BYTEA,
    PRIMARY KEY (PartnerID, BinaryType)
);
CREATE TABLE IF NOT EXISTS ProfileField (
    FieldID VARCHAR(24) PRIMARY KEY,
    FieldName VARCHAR(255) NOT NULL,
    TableName VARCHAR(64),
    ColumnName VARCHAR(64),
    GroupID SMALLINT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS PartnerExtendedField (
    PartnerID VARCHAR(24) NOT NULL REFERENCES Partner (PartnerID) ON DELETE CASCADE,
    FieldID VARCHAR(24) NOT NULL,
    FieldValue BYTEA,
    PRIMARY KEY (PartnerID, FieldID)
);
CREATE TABLE IF NOT EXISTS PartnerCertificate (
    CertID VARCHAR(24) PRIMARY KEY,
    OwnerID VARCHAR(24) NOT NULL,
    PartnerID VARCHAR(24),
    Usage VARCHAR(16) NOT NULL,
    Priority INT NOT NULL DEFAULT 0,
    CertData BYTEA NOT NULL
);
CREATE TABLE IF NOT EXISTS DLSRule (
    RuleID VARCHAR(24) PRIMARY KEY,
    RuleName VARCHAR(255) NOT NULL UNIQUE,
    Description VARCHAR(1024),
    AllowAny BOOLEAN NOT NULL DEFAULT FALSE,
    AllowSelf BOOLEAN NOT NULL DEFAULT FALSE,
    AllowAllTransactions BOOLEAN NOT NULL DEFAULT FALSE,
    AllowAllProcessingRules BOOLEAN NOT NULL DEFAULT FALSE,
    ExcludePartners BOOLEAN NOT NULL DEFAULT FALSE,
    ExcludeDocTypes BOOLEAN NOT NULL DEFAULT FALSE,
    ExcludeProcessingRules BOOLEAN NOT NULL DEFAULT FALSE,
    LastChangeUser VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS DLSRuleRole (
    RuleRoleID VARCHAR(24) PRIMARY KEY,
    RuleID VARCHAR(24) NOT NULL REFERENCES DLSRule (RuleID) ON DELETE CASCADE,
    RoleName VARCHAR(255) NOT NULL,
    Permissions VARCHAR(1024),
    UNIQUE (RuleID, RoleName)
);
CREATE TABLE IF NOT EXISTS DLSRulePartner (
    RuleID VARCHAR(24) NOT NULL REFERENCES DLSRule (RuleID) ON DELETE CASCADE,
    PartnerID VARCHAR(24) NOT NULL,
    PRIMARY KEY (RuleID, PartnerID)
);
CREATE TABLE IF NOT EXISTS DLSRuleProfileGroup (
    RuleID VARCHAR(24) NOT NULL REFERENCES DLSRule (RuleID) ON DELETE CASCADE,
    GroupID VARCHAR(24) NOT NULL,
    PRIMARY KEY (RuleID, GroupID)
);
CREATE TABLE IF NOT EXISTS DLSRuleDocType (
    RuleID VARCHAR(24) NOT NULL REFERENCES DLSRule (RuleID) ON DELETE CASCADE,
    TypeID VARCHAR(24) NOT NULL,
    PRIMARY KEY (RuleID, TypeID)
);
CREATE TABLE IF NOT EXISTS DLSRuleProcessingRule (
    RuleID VARCHAR(24) NOT NULL REFERENCES DLSRule (RuleID) ON DELETE CASCADE,
    ProcessingRuleID VARCHAR(24) NOT NULL,
    PRIMARY KEY (RuleID, ProcessingRuleID)
);
CREATE TABLE IF NOT EXISTS FunctionalPermission (
    FunctionalPrivilegeID VARCHAR(24) PRIMARY KEY,
    Permission VARCHAR(255) NOT NULL,
    RoleName VARCHAR(255) NOT NULL,
    LastChangeUser VARCHAR(64),
    UNIQUE (Permission, RoleName)
);

-- Delivery. DeliveryJob holds the reliable jobs (tasks): JobData the IDataBinCoder form of the job's
-- GuaranteedJob.getDBIData (naming its class under "javaclass"), OutputData the service's output; the other
-- columns override the blob's fields when read. DeliveryService.RemotePassword holds "HANDLE" when the password
-- is in the outbound password store. Private queues are named after their partner.
CREATE TABLE IF NOT EXISTS DeliveryJob (
    JobID VARCHAR(24) PRIMARY KEY,
    ServerID VARCHAR(255) NOT NULL,
    TimeCreated TIMESTAMP NOT NULL,
    TimeUpdated TIMESTAMP NOT NULL,
    DocID VARCHAR(24),
    JobStatus VARCHAR(16) NOT NULL,
    TTW INT NOT NULL,
    Retries INT NOT NULL,
    RetryLimit INT NOT NULL,
    RetryFactor INT NOT NULL,
    TransportStatus VARCHAR(32),
    TransportStatusMessage VARCHAR(1024),
    TransportTime INT,
    OutputData BYTEA,
    ServiceName VARCHAR(255),
    JobData BYTEA,
    JobType VARCHAR(64),
    QueueName VARCHAR(255),
    UserName VARCHAR(64)
);
CREATE INDEX IF NOT EXISTS DeliveryJob_ServerID ON DeliveryJob (ServerID);
CREATE INDEX IF NOT EXISTS DeliveryJob_DocID ON DeliveryJob (DocID);
CREATE TABLE IF NOT EXISTS ARCHIVE_DeliveryJob (LIKE DeliveryJob INCLUDING ALL);
CREATE TABLE IF NOT EXISTS DeliveryService (
    ServiceName VARCHAR(255) PRIMARY KEY,
    B2BInterface VARCHAR(255),
    B2BService VARCHAR(255),
    ScheduledDelivery BOOLEAN NOT NULL DEFAULT FALSE,
    RemoteLocation VARCHAR(255),
    RemoteUser VARCHAR(64),
    RemotePassword VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS DeliveryQueue (
    QueueName VARCHAR(255) PRIMARY KEY,
    QueueType VARCHAR(16),
    State VARCHAR(16)
);

-- Scheduled archival services (ScheduledArchivalOperations). ServiceData holds the IDataBinCoder form of
-- ScheduledArchivalService.getIData (schedule and criteria); the columns win over the same fields of the blob.
CREATE TABLE IF NOT EXISTS ScheduledArchivalService (
    ServiceName VARCHAR(255) PRIMARY KEY,
    State VARCHAR(16),
    ServiceData BYTEA NOT NULL
);

-- Import. The delivery suspend schedules (DBDeliverySuspendPersistStore): ScheduleData holds the
-- IDataBinCoder form of DeliverySuspendData.getIData under the schedule's ID.
CREATE TABLE IF NOT EXISTS DeliverySuspendSchedule (
    ScheduleID VARCHAR(255) PRIMARY KEY,
    ScheduleData BYTEA NOT NULL
);

-- Queues. A delivery queue's documents are delivered by the registered delivery service ServiceName
-- when its schedule runs; ScheduleData holds the IDataBinCoder form of DeliverySchedule.getIData.
ALTER TABLE DeliveryQueue ADD COLUMN IF NOT EXISTS ServiceName VARCHAR(255);
ALTER TABLE DeliveryQueue ADD COLUMN IF NOT EXISTS ScheduleData BYTEA;
