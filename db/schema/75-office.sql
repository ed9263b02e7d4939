-- Office documents, electronic stamps and picture signatures (net.gartania.db.OfficeManager,
-- ElecStampManager, engine OfficeControl) and the publishing settings (net.bradevo.manager.PublishManager).
-- Guids come from net.sylaria.util.GUID; WebSiteDefine and PublishToolkitDefine ids are IFNULL(max(Id),0)+1
-- (mysql PublishManager); ResourceDefine_ext.ID is the ResourceDefine.Id of the column.

SET NAMES utf8mb4;

CREATE TABLE OfficeControl_sys (
  Guid              VARCHAR(50)  NOT NULL,
  PGuid             VARCHAR(50)  NULL,               -- the record's guid field (OfficeControl mguid)
  DocumentTitle     VARCHAR(255) NULL,
  DocumentType      VARCHAR(100) NULL,               -- Word.Document, Excel.Sheet or a MIME type
  DocumentFileName  VARCHAR(255) NULL,               -- under <office>/uploadOfficeFile/<UserId>/
  DocumentFileSize  INT          NULL,
  UserId            VARCHAR(50)  NULL,               -- the uploader's user name
  tagId             VARCHAR(255) NULL,               -- "guid,<instance field>,<table>"
  SubmitTime        DATETIME     NULL,
  FileStatus        CHAR(1)      NOT NULL DEFAULT '0', -- '1' archived: not deleted any more
  PRIMARY KEY (Guid),
  KEY idx_office_pguid (PGuid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ElectronicStamp_sys (
  Guid              VARCHAR(50)  NOT NULL,
  StampName         VARCHAR(100) NULL,
  Owner             VARCHAR(50)  NULL,               -- login id
  Creator           VARCHAR(50)  NULL,
  SubmitTime        DATETIME     NULL,
  Status            INT          NULL DEFAULT 1,
  FileContent       LONGBLOB     NULL,
  PRIMARY KEY (Guid),
  KEY idx_stamp_owner (Owner)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ElecStampData_sys (                   -- engine UserDataManager.saveElecStampData
  Guid              VARCHAR(50)  NOT NULL,
  FileContent       LONGBLOB     NULL,
  Memo              VARCHAR(1000) NULL,              -- stamp descriptions joined by ","
  PRIMARY KEY (Guid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE PictureSign_sys (
  Guid              VARCHAR(50)  NOT NULL,
  SignName          VARCHAR(100) NULL,
  Owner             VARCHAR(50)  NULL,               -- login id, one row per user is read
  Creator           VARCHAR(50)  NULL,
  SubmitTime        DATETIME     NULL,
  Status            INT          NULL DEFAULT 1,
  FileContent       LONGBLOB     NULL,
  PRIMARY KEY (Guid),
  KEY idx_sign_owner (Owner)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ResourceDefine_ext (
  ID                INT          NOT NULL,
  INFOVIEW_ID       INT          NULL,
  STYLEPATH         VARCHAR(255) NULL,
  ItemTemplateUrl   VARCHAR(255) NULL,
  FILENAME          VARCHAR(255) NULL,
  RECORDNUMBER      INT          NULL,
  PAGENUMBER        INT          NULL,
  TIMES             VARCHAR(50)  NULL,
  LastIssueTime     DATETIME     NULL,
  PRIMARY KEY (ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE WebSiteDefine (
  Id                INT          NOT NULL,
  FTPNAME           VARCHAR(100) NULL,
  FTPADDRESS        VARCHAR(255) NULL,
  FTPTYPE           VARCHAR(20)  NULL,
  FTPPATH           VARCHAR(255) NULL,
  FTPUSER           VARCHAR(50)  NULL,
  FTPPWD            VARCHAR(50)  NULL,
  TIMEISSUE         INT          NULL,
  AUTOISSUE         INT          NULL,
  HOUREGAP          INT          NULL,
  MINUTEGAP         INT          NULL,
  HomePageTemplate  VARCHAR(255) NULL,
  HomePageFileName  VARCHAR(255) NULL,
  HomePageImagePath VARCHAR(255) NULL,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE PublishToolkitDefine (
  Id                INT          NOT NULL,
  TOOLKITNAME       VARCHAR(100) NULL,
  SiteId            INT          NULL,
  QUERYURL          VARCHAR(500) NULL,
  `CONDITION`       VARCHAR(1000) NULL,
  PRIMARY KEY (Id),
  KEY idx_toolkit_site (SiteId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
