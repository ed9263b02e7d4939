-- Page components: the attachment table of AttachmentComponent / UpLoadResult /
-- AppDataManager. Any table named by a component's attachmentTable attribute has this layout.
-- SeqId is IFNULL(max(SeqId),0)+1 per (Id, TableId), drawn inside the INSERT ... SELECT of the
-- mysql AppDataManager; SubmitTime is SysDate(). Content holds the file when the component saves to
-- the database (saveMethod 1 or 2).
-- OfficeControl_sys (office documents) is in 75-office.sql; code dictionaries, query lists and
-- HTML units are in 10-console.sql.

SET NAMES utf8mb4;

CREATE TABLE Attachment_User (
  Id                INT          NOT NULL,           -- key of the owning record (relation attribute)
  TableId           INT          NOT NULL,           -- tableId attribute of the component
  SeqId             INT          NOT NULL,
  FileName          VARCHAR(255) NULL,               -- the uploader's local file name
  Url               VARCHAR(255) NULL,               -- <attachUrl>/<GUID>.<ext>
  ContentType       VARCHAR(100) NULL,
  FSize             INT          NULL,
  Redact            VARCHAR(50)  NULL,               -- uploader (user id or Anonymous)
  SubmitTime        DATETIME     NULL,
  Content           LONGBLOB     NULL,
  PRIMARY KEY (Id, TableId, SeqId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
