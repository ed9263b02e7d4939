-- Schema of the admin console tables (organisation, users, roles, resources, templates, lists, codes).
--
-- Server settings this code needs:
--   lower_case_table_names=1   (the code spells one table several ways: SystemUser/systemuser,
--                               templateClassDefine_sys/TemplateClassDefine_sys, ...)
--   character set utf8mb4; keep Configuration SaveEncoding the same (UTF-8).
--
-- Id generation: no AUTO_INCREMENT anywhere. Every insert computes its own id, either
-- "IFNULL(max(Id),0)+1" inside "INSERT ... SELECT ... FROM <same table>", or a separate
-- "select max(..)+1" first, or a value from SequenceManager(name).getNextSequence()
-- (names: assis, list, lclass, hclass, tclass, template, htmlunit, table, field).
-- Child rows are numbered per parent (ListFieldId per List_Id, LinkId per List_Id+ListFieldId,
-- TemplateActionDefine_sys.Id per Temp_Id, ResRightTypeDefine.SequenceId per ResourceId).
-- Tree tables store "Hierarchy": 3 characters per level ("001", "001002", ...); moving a subtree
-- temporarily prefixes '$', so Hierarchy needs room for one extra character.
-- Non-key columns are NULL-able because many inserts leave columns out.

SET NAMES utf8mb4;

-- ---------------------------------------------------------------- organisation, users, roles

CREATE TABLE Organization (
  OrganizeId        INT          NOT NULL,            -- IFNULL(max(OrganizeId),0)+1; 0 = root (not stored, name from config RootOrganizeName)
  ParentId          INT          NOT NULL DEFAULT 0,
  Name              VARCHAR(200) NULL,
  Hierarchy         VARCHAR(200) NULL,
  Type              INT          NULL DEFAULT 0,
  Principal         VARCHAR(100) NULL,
  LinkMan           VARCHAR(100) NULL,
  Contact           VARCHAR(200) NULL,
  Address           VARCHAR(300) NULL,
  OrganLevel        VARCHAR(50)  NULL,
  Description       VARCHAR(1000) NULL,
  PRIMARY KEY (OrganizeId),
  KEY idx_org_hier (Hierarchy),
  KEY idx_org_parent (ParentId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SystemUser (
  UserId            INT          NOT NULL,            -- IFNULL(max(UserId),0)+1
  LoginId           VARCHAR(50)  NOT NULL,
  Password          VARCHAR(128) NULL,               -- StringTools.encoder(password, LoginId)
  Name              VARCHAR(100) NULL,
  Sex               INT          NULL DEFAULT 0,
  OrganizeId        INT          NULL DEFAULT 0,
  OrganizeFullName  VARCHAR(500) NULL,
  Contact           VARCHAR(200) NULL,
  UserType          INT          NULL DEFAULT 0,     -- -1 super admin; bit 1 admin; bit 2 inner user
  Email             VARCHAR(200) NULL,
  OfficePhone       VARCHAR(50)  NULL,
  Mobile            VARCHAR(50)  NULL,
  ExpireDate        DATE         NULL,               -- NULL = never expires
  Creator           VARCHAR(50)  NULL,
  CreateTime        DATETIME     NULL,
  LastLoginTime     DATETIME     NULL,
  State             INT          NOT NULL DEFAULT 1, -- 0 = disabled; addUser never sets it
  AdminRightBit     INT          NULL DEFAULT 0,
  AdminRange        VARCHAR(1000) NULL,              -- comma list of OrganizeId
  Description       VARCHAR(1000) NULL,
  DisplayOrder      INT          NULL DEFAULT 0,
  PRIMARY KEY (UserId),
  UNIQUE KEY uk_user_login (LoginId),
  KEY idx_user_org (OrganizeId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE RoleClassDefine (
  Id                INT          NOT NULL,            -- IFNULL(max(Id),0)+1
  ParentId          INT          NOT NULL DEFAULT 0,
  Name              VARCHAR(100) NULL,               -- one row named '系统角色分类' (isSystemRoleClass)
  Hierarchy         VARCHAR(200) NULL,
  ResId             VARCHAR(50)  NULL,
  PRIMARY KEY (Id),
  KEY idx_rc_hier (Hierarchy)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE RoleDefine (
  RoleId            INT          NOT NULL,            -- IFNULL(max(RoleId),0)+1
  RoleName          VARCHAR(100) NULL,
  SystemMark        VARCHAR(50)  NULL,
  Description       VARCHAR(500) NULL,
  PRIMARY KEY (RoleId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE Role_RoleClassDefine (
  ClassId           INT          NOT NULL,
  RoleId            INT          NOT NULL,
  PRIMARY KEY (ClassId, RoleId),
  KEY idx_rrc_role (RoleId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE UserRoleDefine (
  RoleId            INT          NOT NULL,
  LoginId           VARCHAR(50)  NOT NULL,
  SystemMark        VARCHAR(50)  NULL,               -- written as ''
  PRIMARY KEY (RoleId, LoginId),
  KEY idx_ur_login (LoginId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SysItemDefine (                          -- read only (UserManager.getSystemFunction)
  Name              VARCHAR(100) NULL,
  ResId             INT          NULL,
  BitValue          INT          NULL,
  Type              INT          NULL,
  Icon1             VARCHAR(200) NULL,
  Icon2             VARCHAR(200) NULL,
  Description       VARCHAR(500) NULL,
  DisplayOrder      INT          NULL DEFAULT 0,
  KEY idx_sysitem_order (DisplayOrder)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE UserMailParameter_user (                  -- only "delete ... where UserId in (login ids)" here; other columns belong to another module
  UserId            VARCHAR(50)  NOT NULL,
  KEY idx_ump_user (UserId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- resources and rights

CREATE TABLE ResourceDefine (
  Id                INT          NOT NULL,            -- IFNULL(max(Id),0)+1
  ParentId          INT          NOT NULL DEFAULT 0,
  Name              VARCHAR(200) NULL,
  Hierarchy         VARCHAR(200) NULL,
  Url               VARCHAR(500) NULL,
  ResourceIcon      VARCHAR(200) NULL,
  AccessMethod      VARCHAR(50)  NULL,
  Creator           VARCHAR(50)  NULL,
  CreateTime        DATETIME     NULL,
  SystemMark        VARCHAR(50)  NULL,
  IsApp             INT          NULL DEFAULT 0,
  Description       VARCHAR(1000) NULL,
  PRIMARY KEY (Id),
  KEY idx_res_hier (Hierarchy)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ResRightTypeDefine (
  ResourceId        INT          NOT NULL,
  SequenceId        INT          NOT NULL,            -- IFNULL(max(SequenceId),0)+1 per ResourceId
  RightBit          INT          NOT NULL,            -- next = IFNULL(max(RightBit),4)*2 per resource; 1,2,4 are built in
  RightName         VARCHAR(100) NULL,
  RightClass        INT          NULL DEFAULT 0,
  PRIMARY KEY (ResourceId, SequenceId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ResourceRightDefine (
  ResourceId        INT          NOT NULL,
  SystemMark        VARCHAR(50)  NOT NULL,           -- always 'smartcms' (A_DbManager.SYSTEMMARK)
  EntityIdentifier  VARCHAR(50)  NOT NULL,           -- LoginId (type 1), RoleId (type 2), OrganizeId as text (type 3)
  EntityType        INT          NOT NULL,
  RightBit          INT          NOT NULL DEFAULT 0,
  InheritRightBit   INT          NOT NULL DEFAULT 0,
  PRIMARY KEY (ResourceId, EntityIdentifier, EntityType, SystemMark),
  KEY idx_rrd_entity (EntityIdentifier, EntityType)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE RoleMaintRightDefine (
  RoleId            INT          NOT NULL,
  SystemMark        VARCHAR(50)  NOT NULL,
  EntityIdentifier  VARCHAR(50)  NOT NULL,
  EntityType        INT          NOT NULL,
  RightBit          INT          NOT NULL DEFAULT 0,  -- 1,2,4 = role maintenance bits
  InheritRightBit   INT          NOT NULL DEFAULT 0,
  PRIMARY KEY (RoleId, EntityIdentifier, EntityType, SystemMark),
  KEY idx_rmr_entity (EntityIdentifier, EntityType)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE RightMappingDefine_sys (                  -- only deletes here; written by PermissionWriterManager
  Guid              VARCHAR(50)  NOT NULL,
  ItemId            VARCHAR(100) NULL,
  RightBit          INT          NULL,
  MappingType       INT          NULL,                -- RightMappingBean.MAPPINGTYPE_*
  MappingKey        VARCHAR(50)  NULL,                -- list id / template id
  MappingKey1       VARCHAR(200) NULL,                -- list field id
  PRIMARY KEY (Guid),
  KEY idx_rm_key (MappingKey, MappingType)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- templates and HTML units

CREATE TABLE TemplateClassDefine_sys (
  Id                INT          NOT NULL,            -- seq "tclass" or IFNULL(max(Id),0)+1
  ParentId          INT          NOT NULL DEFAULT 0,
  Name              VARCHAR(200) NULL,
  Hierarchy         VARCHAR(200) NULL,
  AppId             VARCHAR(50)  NULL,               -- session attribute "appId"
  PRIMARY KEY (Id),
  KEY idx_tc_hier (Hierarchy)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE TemplateDefine_sys (
  Temp_Id           INT          NOT NULL,            -- seq "template" or IFNULL(max(Temp_Id),0)+1
  Class_Id          INT          NULL,
  TemplateName      VARCHAR(200) NULL,
  AccessMethod      VARCHAR(20)  NULL,               -- one-letter type code (read with charAt(0))
  HtmlContent       LONGBLOB     NULL,               -- getBlob / setBytes
  DataRetrRule      LONGBLOB     NULL,               -- getBlob in base, setString in mysql
  ComponentDefine   LONGTEXT     NULL,
  VariableDefine    TEXT         NULL,
  InputParameter    TEXT         NULL,
  CacheTime         INT          NULL DEFAULT 0,
  AccessCondition   TEXT         NULL,
  Status            INT          NULL DEFAULT 0,     -- 1 = compiled
  AddDataRetrRule   LONGTEXT     NULL,
  IsEntrance        INT          NULL DEFAULT 0,     -- "mobile template" flag
  SubmitTarget      VARCHAR(200) NULL,
  Formular          TEXT         NULL,
  ItemTypePosition  INT          NULL DEFAULT 0,
  CompileContent    LONGBLOB     NULL,
  RoleId            VARCHAR(1000) NULL,
  RowRight          TEXT         NULL,
  AppName           VARCHAR(100) NULL,
  IsNeedLogin       INT          NULL DEFAULT 0,
  BindingMode       INT          NULL DEFAULT 0,
  ImportSource      VARCHAR(100) NULL,               -- md5(url+user)+"_"+oldId
  PRIMARY KEY (Temp_Id),
  KEY idx_td_class (Class_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE TemplateFieldDefine_sys (
  Temp_Id           INT          NOT NULL,
  Id                INT          NOT NULL,            -- per template
  Field_Id          INT          NULL DEFAULT 0,     -- UserTableField_sys.Id
  Add_Field_Id      INT          NULL DEFAULT 0,
  DisChinaName      VARCHAR(200) NULL,
  FormCtrlType      VARCHAR(50)  NULL,
  FormCtrlName      VARCHAR(100) NULL,
  FieldAlias        VARCHAR(200) NULL,               -- "<tableAlias>.<fieldName>"
  Add_FieldAlias    VARCHAR(200) NULL,
  UseMethod         VARCHAR(2)   NULL,               -- one char, must not be empty (charAt(0))
  Operator          VARCHAR(50)  NULL,
  IsMustInput       INT          NULL DEFAULT 0,
  IsParameter       INT          NULL DEFAULT 0,
  IsCodeItem        INT          NULL DEFAULT 0,
  AssisAlias        VARCHAR(100) NULL,
  DisplayStyle      VARCHAR(1000) NULL,
  Example           VARCHAR(500) NULL,
  RoleId            VARCHAR(1000) NULL,
  PrintCell         VARCHAR(200) NULL,               -- field-verify rule id(s)
  DisplayOrder      INT          NULL DEFAULT 0,
  PRIMARY KEY (Temp_Id, Id),
  KEY idx_tfd_field (Field_Id),
  KEY idx_tfd_addfield (Add_Field_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE TemplateActionDefine_sys (
  Temp_Id           INT          NOT NULL,
  Id                INT          NOT NULL,            -- IFNULL(max(Id),0)+1 per Temp_Id
  Action_Type       INT          NULL,
  Class             VARCHAR(500) NULL,
  PRIMARY KEY (Temp_Id, Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ListTemplate_sys (
  ListId            INT          NOT NULL,
  Temp_Id           INT          NOT NULL,
  PRIMARY KEY (ListId, Temp_Id),
  KEY idx_lt_temp (Temp_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE HtmlUnitClassDefine_sys (
  Id                INT          NOT NULL,            -- seq "hclass" or IFNULL(max(Id),0)+1; 1..5 are the type roots
  ParentId          INT          NOT NULL DEFAULT 0,
  Type              INT          NULL,                -- 1..5, see HtmlUnit.getHtmlUnitTypeName
  Name              VARCHAR(200) NULL,
  Hierarchy         VARCHAR(200) NULL,
  PRIMARY KEY (Id),
  KEY idx_huc_hier (Hierarchy)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE HtmlUnit_sys (
  Id                INT          NOT NULL,            -- seq "htmlunit" or IFNULL(max(Id),0)+1
  Class_Id          INT          NULL,
  UnitName          VARCHAR(200) NULL,
  Type              INT          NULL,
  Content           LONGTEXT     NULL,
  IndexArea         LONGTEXT     NULL,
  TokenNumber       INT          NULL DEFAULT 0,
  Description       VARCHAR(1000) NULL,
  State             INT          NULL DEFAULT 0,
  ImportSource      VARCHAR(100) NULL,
  PRIMARY KEY (Id),
  KEY idx_hu_class (Class_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- query lists

CREATE TABLE QueryListClassDefine_sys (
  Id                INT          NOT NULL,            -- seq "lclass" or IFNULL(max(Id),0)+1
  ParentId          INT          NOT NULL DEFAULT 0,
  Name              VARCHAR(200) NULL,
  Hierarchy         VARCHAR(200) NULL,
  PRIMARY KEY (Id),
  KEY idx_qlc_hier (Hierarchy)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE QueryListDefine_sys (
  Id                INT          NOT NULL,            -- seq "list" or IFNULL(max(Id),0)+1
  Class_Id          INT          NULL,
  ListName          VARCHAR(200) NULL,
  PageSize          INT          NULL,
  IsShowTitleName   INT          NULL DEFAULT 0,
  IsShowSequence    INT          NULL DEFAULT 0,
  SortFields        VARCHAR(1000) NULL,
  Style             INT          NULL DEFAULT 0,
  AttachHtml        LONGTEXT     NULL,
  StyleSheet        LONGTEXT     NULL,
  Memo              VARCHAR(1000) NULL,
  PaginationId      INT          NULL DEFAULT 0,     -- HtmlUnit_sys.Id of a paging style
  ImportSource      VARCHAR(100) NULL,
  PRIMARY KEY (Id),
  KEY idx_ql_class (Class_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ListItemDefine_sys (
  List_Id           INT          NOT NULL,
  ListFieldId       INT          NOT NULL,            -- IFNULL(max(ListFieldId),0)+1 per List_Id
  Field_Id          INT          NULL DEFAULT 0,
  FieldAlias        VARCHAR(200) NULL,
  ColumnWidth       VARCHAR(20)  NULL,
  ListItemName      VARCHAR(200) NULL,
  FormControl       INT          NULL DEFAULT 0,
  NoWrap            INT          NULL DEFAULT 0,
  ShowZeroValue     INT          NULL DEFAULT 0,
  Url               VARCHAR(1000) NULL,
  LinkTarget        VARCHAR(50)  NULL,
  RoleId            VARCHAR(1000) NULL,
  LinkRoleId        VARCHAR(1000) NULL,
  StatMethod        INT          NULL DEFAULT 0,
  DisplayOrder      INT          NULL DEFAULT 0,
  PRIMARY KEY (List_Id, ListFieldId),
  KEY idx_lid_field (Field_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ListLinkItem_sys (
  List_Id           INT          NOT NULL,
  ListFieldId       INT          NOT NULL,
  LinkId            INT          NOT NULL,            -- IFNULL(max(LinkId),0)+1 per List_Id+ListFieldId
  Field_Id          INT          NULL DEFAULT 0,
  FieldAlias        VARCHAR(200) NULL,
  ListParamName     VARCHAR(100) NULL,
  ParaType          INT          NULL DEFAULT 0,
  PRIMARY KEY (List_Id, ListFieldId, LinkId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ListItemExpression_sys (
  List_Id           INT          NOT NULL,
  ListFieldId       INT          NOT NULL,
  Expression        LONGTEXT     NULL,
  CompileExpression LONGTEXT     NULL,
  PRIMARY KEY (List_Id, ListFieldId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- query assistants, field verify rules

CREATE TABLE QueryAssisDefine_sys (
  Id                INT          NOT NULL,            -- seq "assis" or IFNULL(max(Id),0)+1
  AssisName         VARCHAR(200) NULL,
  Temp_Id           INT          NULL,
  Description       VARCHAR(1000) NULL,
  PRIMARY KEY (Id),
  KEY idx_qad_temp (Temp_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE QueryAssisInput_sys (
  Id                INT          NOT NULL,            -- QueryAssisDefine_sys.Id
  SeqId             INT          NOT NULL,            -- IFNULL(max(SeqId),0)+1 over the whole table
  Temp_Id           INT          NULL,
  TemplateField_Id  INT          NULL,
  List_Id           INT          NULL,
  ListField_Id      INT          NULL,
  PRIMARY KEY (Id, SeqId),
  KEY idx_qai_temp (Temp_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE FieldVerifyDefine_sys (
  Id                INT          NOT NULL,            -- max(Id)+1, never below 30 (ids < 30 = system rules)
  RuleName          VARCHAR(200) NULL,
  RuleType          INT          NULL,
  IsSystemRule      INT          NOT NULL DEFAULT 0, -- inserts never set it
  ErrorAlertMsg     VARCHAR(500) NULL,
  ApplyFieldType    INT          NULL,                -- -1 = all field types
  Expression        LONGTEXT     NULL,
  ParameterList     VARCHAR(500) NULL,
  Grammar           VARCHAR(1000) NULL,
  ImportSource      VARCHAR(100) NULL,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- business table definitions

CREATE TABLE UserTableDefine_sys (
  Id                INT          NOT NULL,            -- seq "table" or IFNULL(max(Id),0)+1 (1 if max < 0); ids <= 0 = pseudo tables
  DbTableName       VARCHAR(64)  NULL,
  OldTableName      VARCHAR(64)  NULL,               -- name of the physical table last built
  BusinessName      VARCHAR(200) NULL,
  SqlStatement      TEXT         NULL,
  Memo              VARCHAR(1000) NULL,
  Alias             VARCHAR(50)  NULL,               -- 'form' and 'session' are special
  TabType           INT          NULL DEFAULT 0,     -- 0 normal, other = custom (state 99)
  AppId             VARCHAR(50)  NULL,
  PRIMARY KEY (Id),
  KEY idx_utd_name (DbTableName)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE UserTableField_sys (
  Id                INT          NOT NULL,            -- seq "field" or IFNULL(max(Id),0)+1 (1 if max < 0)
  FieldName         VARCHAR(64)  NULL,
  CnFieldName       VARCHAR(200) NULL,
  TableId           INT          NULL,
  FieldType         VARCHAR(50)  NULL,               -- e.g. VARCHAR(50), INT(10), FLOAT(10,2), NUMBER(10,2), DATE, LONGDATE, BLOB, CLOB
  CheckString       VARCHAR(500) NULL,
  IsSystemField     INT          NULL DEFAULT 0,     -- 1 = primary-key field
  AddRule           VARCHAR(500) NULL,
  FieldLength       INT          NULL DEFAULT 0,
  IsMayNull         INT          NULL DEFAULT 1,
  CodeItem          VARCHAR(100) NULL,
  DisplayOrder      INT          NULL DEFAULT 0,
  State             INT          NULL DEFAULT 0,     -- 1 = built into the physical table, 0 = pending
  PRIMARY KEY (Id),
  KEY idx_utf_table (TableId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- code dictionaries
-- AssisInputRegister_sys registers pairs (define table, item table). CommonCodeItem_sys and
-- NativeCodeDefine_sys are named in the code; CommonCodeDefine_sys and NativeCodeItem_sys are
-- inferred names (any pair works if registered).

CREATE TABLE AssisInputRegister_sys (
  Alias             VARCHAR(50)  NOT NULL,
  CnTableName       VARCHAR(100) NULL,
  TableName         VARCHAR(64)  NULL,               -- define table
  ItemTableName     VARCHAR(64)  NULL,               -- item table
  IsDeptRelative    INT          NULL DEFAULT 0,
  Url               VARCHAR(500) NULL,
  PRIMARY KEY (Alias)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE CodeClassDefine_sys (
  Guid              VARCHAR(50)  NOT NULL,
  Alias             VARCHAR(50)  NULL,
  ClassName         VARCHAR(200) NULL,
  DisplayOrder      INT          NULL DEFAULT 0,
  PRIMARY KEY (Guid),
  KEY idx_ccd_alias (Alias)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE CommonCodeDefine_sys (
  Id                INT          NOT NULL,            -- IFNULL(max(Id),0)+1
  CnName            VARCHAR(200) NULL,
  CodeType          INT          NULL,                -- > 10: digits after the first = level length
  Alias             VARCHAR(50)  NULL,
  MainAlias         VARCHAR(50)  NULL,               -- AssisInputRegister_sys.Alias
  XmlUrl            VARCHAR(500) NULL,
  ModiStatus        INT          NULL,
  ClassGuid         VARCHAR(50)  NULL,
  PRIMARY KEY (Id),
  KEY idx_ccd2_alias (MainAlias, Alias)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE CommonCodeItem_sys (
  Id                INT          NOT NULL,            -- CommonCodeDefine_sys.Id
  Code              VARCHAR(50)  NOT NULL,
  ItemName          VARCHAR(200) NULL,
  ItemType          INT          NULL,
  PyName            VARCHAR(100) NULL,
  PRIMARY KEY (Id, Code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE NativeCodeDefine_sys (
  Id                INT          NOT NULL,
  CnName            VARCHAR(200) NULL,
  CodeType          INT          NULL,
  Alias             VARCHAR(50)  NULL,
  MainAlias         VARCHAR(50)  NULL,
  XmlUrl            VARCHAR(500) NULL,
  ModiStatus        INT          NULL,
  ClassGuid         VARCHAR(50)  NULL,
  Type              INT          NULL DEFAULT 1,     -- getCertainDefine lists "where type = 1"
  PRIMARY KEY (Id),
  KEY idx_ncd_alias (MainAlias, Alias)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE NativeCodeItem_sys (
  Id                INT          NOT NULL,
  Code              VARCHAR(50)  NOT NULL,            -- IFNULL(max(code),0)+1 per Id+DeptCode
  ItemName          VARCHAR(200) NULL,
  ItemType          INT          NULL,
  PyName            VARCHAR(100) NULL,
  DeptCode          VARCHAR(50)  NOT NULL DEFAULT '',
  PRIMARY KEY (Id, DeptCode, Code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
