-- Tables of the form engine (MySQL). The server runs with lower_case_table_names=1.
create table TemplateDefine_sys (
  Temp_Id int not null primary key,
  TemplateName varchar(100),
  AccessMethod varchar(1),
  CompileContent longblob,
  DataRetrRule text,
  ComponentDefine text,
  VariableDefine text,
  CacheTime int,
  InputParameter text,
  AccessCondition text,
  AddDataRetrRule text,
  isEntrance int,
  SubmitTarget varchar(100),
  Formular text,
  RoleId varchar(100),
  appName varchar(100),
  isNeedLogin int,
  ItemTypePosition int,
  status int
);
create table TemplateCompile_sys (
  Temp_Id int not null primary key,
  Permission text
);
create table QueryListDefine_sys (
  Id int not null primary key,
  ListName varchar(100),
  Style int,
  PaginationId int,
  AttachHtml text,
  StyleSheet text,
  SortFields varchar(255),
  Memo varchar(255),
  PageSize int,
  IsShowTitleName int,
  IsShowSequence int
);
create table ListTemplate_sys (
  ListID int not null,
  Temp_Id int not null
);
create table ListItemDefine_sys (
  ListFieldId int not null primary key,
  List_Id int not null,
  Field_Id int,
  DisplayOrder int,
  FieldAlias varchar(100),
  StatMethod int,
  LinkUrl text
);
create table ListLinkItem_sys (
  List_Id int not null,
  ListFieldId int not null,
  Field_Id int,
  FieldAlias varchar(100)
);
create table UsertableDefine_sys (
  Id int not null primary key,
  Alias varchar(50),
  TableName varchar(100)
);
create table UsertableField_sys (
  Id int not null primary key,
  TableId int not null,
  FieldName varchar(100),
  FieldType varchar(50),
  CodeItem varchar(100),
  IsSystemField int
);
create table HtmlUnit_sys (
  Id int not null primary key,
  Type int,
  UnitName varchar(100),
  Content text,
  IndexArea text,
  State int
);
create table AssisInputRegister_sys (
  TableName varchar(100),
  ItemTableName varchar(100),
  Alias varchar(50),
  IsDeptRelative int
);
create table Attachment_sys (
  Id int not null,
  TableId int not null,
  SeqId int not null,
  FileName varchar(255),
  Url varchar(255),
  ContentType varchar(100),
  FSize int,
  Redact int,
  SubmitTime datetime,
  Content longblob
);
create table ElecStampData_sys (
  Guid varchar(32) not null primary key,
  FileContent longblob,
  Memo varchar(1000)
);
