-- Seed rows: the root organisation and the super user admin / admin (Password = StringTools.encoder('admin','admin')).
INSERT INTO Organization (OrganizeId,ParentId,Name,Hierarchy,Type) VALUES (1,0,'总部','001',0);
INSERT INTO SystemUser (UserId,LoginId,Password,Name,OrganizeId,UserType,State,AdminRightBit,AdminRange)
  VALUES (1,'admin','f6fdffe48c908deb0f4c3bd36c032e72','系统管理员',1,-1,1,16777215,'');
INSERT INTO RoleClassDefine (Id,ParentId,Name,Hierarchy,ResId) VALUES (1,0,'系统角色分类','001','');
INSERT INTO HtmlUnitClassDefine_sys (Id,ParentId,Type,Name,Hierarchy) VALUES
  (1,0,1,'数据列表单元','001'),(2,0,2,'分页样式','002'),(3,0,3,'不定长数据编辑','003'),
  (4,0,4,'栏目列表单元','004'),(5,0,5,'工作流操作样式','005');
INSERT INTO AssisInputRegister_sys (Alias,CnTableName,TableName,ItemTableName,IsDeptRelative) VALUES
  ('code','通用代码','CommonCodeDefine_sys','CommonCodeItem_sys',0),
  ('ncode','单位代码','NativeCodeDefine_sys','NativeCodeItem_sys',1);
