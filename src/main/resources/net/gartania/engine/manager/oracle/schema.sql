-- Tables of the form engine (Oracle).
create table TemplateDefine_sys (
  Temp_Id number(10) not null primary key,
  TemplateName varchar2(100),
  AccessMethod varchar2(1),
  CompileContent blob,
  DataRetrRule blob,
  ComponentDefine blob,
  VariableDefine varchar2(4000),
  CacheTime number(10),
  InputParameter varchar2(4000),
  AccessCondition varchar2(4000),
  AddDataRetrRule blob,
  isEntrance number(10),
  SubmitTarget varchar2(100),
  Formular varchar2(4000),
  RoleId varchar2(100),
  appName varchar2(100),
  isNeedLogin number(10),
  ItemTypePosition number(10),
  status number(10)
);
create table TemplateCompile_sys (
  Temp_Id number(10) not null primary key,
  Permission clob
);
create table QueryListDefine_sys (
  Id number(10) not null primary key,
  ListName varchar2(100),
  Style number(10),
  PaginationId number(10),
  AttachHtml blob,
  StyleSheet blob,
  SortFields varchar2(255),
  Memo varchar2(255),
  PageSize number(10),
  IsShowTitleName number(10),
  IsShowSequence number(10)
);
create table ListTemplate_sys (
  ListID number(10) not null,
  Temp_Id number(10) not null
);
create table ListItemDefine_sys (
  ListFieldId number(10) not null primary key,
  List_Id number(10) not null,
  Field_Id number(10),
  DisplayOrder number(10),
  FieldAlias varchar2(100),
  StatMethod number(10),
  LinkUrl clob
);
create table ListLinkItem_sys (
  List_Id number(10) not null,
  ListFieldId number(10) not null,
  Field_Id number(10),
  FieldAlias varchar2(100)
);
create table UsertableDefine_sys (
  Id number(10) not null primary key,
  Alias varchar2(50),
  TableName varchar2(100)
);
create table UsertableField_sys (
  Id number(10) not null primary key,
  TableId number(10) not null,
  FieldName varchar2(100),
  FieldType varchar2(50),
  CodeItem varchar2(100),
  IsSystemField number(10)
);
create table HtmlUnit_sys (
  Id number(10) not null primary key,
  Type number(10),
  UnitName varchar2(100),
  Content blob,
  IndexArea blob,
  State number(10)
);
create table AssisInputRegister_sys (
  TableName varchar2(100),
  ItemTableName varchar2(100),
  Alias varchar2(50),
  IsDeptRelative number(10)
);
create table Attachment_sys (
  Id number(10) not null,
  TableId number(10) not null,
  SeqId number(10) not null,
  FileName varchar2(255),
  Url varchar2(255),
  ContentType varchar2(100),
  FSize number(10),
  Redact number(10),
  SubmitTime date,
  Content blob
);
create table ElecStampData_sys (
  Guid varchar2(32) not null primary key,
  FileContent blob,
  Memo varchar2(1000)
);
