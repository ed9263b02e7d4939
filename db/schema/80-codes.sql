-- Code dictionaries, query assistants, verify rules, template classes and copies.
-- The code, assistant, verify and template-class tables are in 10-console.sql; this file adds
-- Sequence_sys and the seed rows these jobs rest on.

SET NAMES utf8mb4;

-- Serial numbers drawn by EngineTools.getIncreaseSerial / dateSerial / monthSerial / yearSerial.
-- A template names a row by its Id; a missing row gives a null serial. SerialNumber holds the last
-- value handed out (with its yyyyMMdd / yyyyMM / yyyy prefix for the date kinds); Description
-- collects the ids of the templates that drew from the row ("3,7,12").
CREATE TABLE Sequence_sys (
  Id                INT          NOT NULL,
  SerialNumber      VARCHAR(50)  NULL,
  Description       VARCHAR(1000) NULL,
  PRIMARY KEY (Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO Sequence_sys (Id,SerialNumber,Description) VALUES
  (1,NULL,''),(2,NULL,''),(3,NULL,''),(4,NULL,'');

-- System verify rules: ids below 30 (AssistantManager numbers user rules from 30 up), IsSystemRule=1
-- (the rule lists and imports leave them out). RuleType 1 = script function called as Grammar
-- (rule 2 is the function library sinc/verifyscript.js that DynamicHeader includes), RuleType 2 =
-- regular expression tested on the value. ApplyFieldType: -1 every type, 2 character, 4 number.
INSERT INTO FieldVerifyDefine_sys (Id,RuleName,RuleType,IsSystemRule,ErrorAlertMsg,ApplyFieldType,Expression,ParameterList,Grammar) VALUES
  (1,'整数',2,1,'必须是整数',-1,'^[-+]?\\d+$','',''),
  (2,'电子邮件',1,1,'不是有效的电子邮件地址',2,'','值','isEmail(v)'),
  (3,'数字',2,1,'必须是数字',-1,'^[-+]?\\d+(\\.\\d+)?$','',''),
  (4,'邮政编码',2,1,'必须是6位邮政编码',2,'^\\d{6}$','',''),
  (5,'电话号码',2,1,'不是有效的电话号码',2,'^[\\d\\-()+ ]{7,20}$','',''),
  (6,'身份证号',2,1,'不是有效的身份证号',2,'^(\\d{15}|\\d{17}[\\dXx])$','','');
