-- Template designer tables beside the ones in 10-console.sql (TemplateDefine_sys,
-- TemplateFieldDefine_sys, TemplateClassDefine_sys, TemplateActionDefine_sys, ListTemplate_sys).

-- Field permissions of a template: CRLF lines "<FormCtrlName> 1{[read]}2{[write]}" (SaveTemplateContent).
CREATE TABLE TemplateCompile_sys (
  Temp_Id           INT          NOT NULL,
  Permission        LONGTEXT     NULL,
  PRIMARY KEY (Temp_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Registry of included resources (scripts, style sheets) picked in the designer's resource pop-up.
CREATE TABLE IncludeUrlDefine_sys (
  Inc_Id            INT          NOT NULL,            -- ifNull(max(Inc_Id),0)+1
  UrlName           VARCHAR(200) NULL,
  ClassName         VARCHAR(200) NULL,
  Url               VARCHAR(500) NULL,
  PRIMARY KEY (Inc_Id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
