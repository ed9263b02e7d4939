-- User administration, resource right types and grants.
-- The tables are in 10-console.sql; this file adds the seed rows these jobs rest on.

SET NAMES utf8mb4;

-- System functions: the admin right bits a user form offers (SystemData.getSystemFunction).
-- The console checks bit 1 (may set admin rights and ranges), bit 2 (user management) and
-- bit 0x40 (resource granting).
INSERT INTO SysItemDefine (Name,ResId,BitValue,Type,Icon1,Icon2,Description,DisplayOrder) VALUES
  ('管理员权限设置',0,1,0,'','','可设置其他管理员的管理权限和管理范围',1),
  ('用户管理',0,2,0,'','','管理范围内用户的增删改和密码重置',2),
  ('资源授权',0,64,0,'','','把资源的权限授予用户和组织',3);

-- A small resource tree for the right-type and grant pages.
INSERT INTO ResourceDefine (Id,ParentId,Name,Hierarchy,Url,ResourceIcon,AccessMethod,Creator,CreateTime,SystemMark,IsApp,Description) VALUES
  (1,0,'应用系统','001','','','','admin',NOW(),'smartcms',1,''),
  (2,1,'信息发布','001001','','','','admin',NOW(),'smartcms',0,''),
  (3,1,'表单管理','001002','','','','admin',NOW(),'smartcms',0,'');
