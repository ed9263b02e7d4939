package net.gartania.engine.node;

import java.io.FileReader;
import java.io.StringWriter;

import net.gartania.engine.ListObject;
import net.gartania.engine.node.context.QueryListContext;
import net.gartania.engine.node.el.ASTAddNode;
import net.gartania.engine.node.el.ASTAndNode;
import net.gartania.engine.node.el.ASTAssignment;
import net.gartania.engine.node.el.ASTBlock;
import net.gartania.engine.node.el.ASTConstant;
import net.gartania.engine.node.el.ASTContact;
import net.gartania.engine.node.el.ASTDivNode;
import net.gartania.engine.node.el.ASTEQNode;
import net.gartania.engine.node.el.ASTElseIfStatement;
import net.gartania.engine.node.el.ASTElseStatement;
import net.gartania.engine.node.el.ASTGENode;
import net.gartania.engine.node.el.ASTGTNode;
import net.gartania.engine.node.el.ASTIfStatement;
import net.gartania.engine.node.el.ASTLENode;
import net.gartania.engine.node.el.ASTLTNode;
import net.gartania.engine.node.el.ASTMethod;
import net.gartania.engine.node.el.ASTModNode;
import net.gartania.engine.node.el.ASTMulNode;
import net.gartania.engine.node.el.ASTNENode;
import net.gartania.engine.node.el.ASTNotNode;
import net.gartania.engine.node.el.ASTOrNode;
import net.gartania.engine.node.el.ASTOutPut;
import net.gartania.engine.node.el.ASTSubtractNode;
import net.gartania.engine.node.el.ASTVariable;
import net.gartania.engine.node.el.SimpleNode;

/**
 * 查询列表字段语法解析器
 */
public class ListFieldParser implements I_ParserConstant {

	/**
	 * The tree is created once per instance, so a second parse on the same parser appends its
	 * statements to the first tree.
	 */
	private SimpleNode node = new ASTBlock(null, 0);
	
	private Token currentToken = null;
	
	private ListObject list = null;
	
	private int listIndex = -1;
	
	private String fieldName = null;
	
	//词法单元管理器
    private ParserTokenManager ptm = null;

    public ListFieldParser() {

    }

    public SimpleNode parse(String content, ListObject list, String listFieldId) throws Exception {
        // list and listFieldId are dereferenced in findFieldIndex, so neither may be null.
        ptm = new ParserTokenManager(content.trim());
        this.list = list;
        // The result is -1 when no column has this ID, and then no reference can become "link:".
        // findFieldIndex also records fieldName, which the error messages in findListFieldIndex
        // use.
        this.listIndex = findFieldIndex(list, listFieldId);
        sequenceStatement(node);
        // 语句序列在多余的"}"处结束，其后不能再有内容
        if (getCurrentToken().kind > 0) {
        	throw new Exception("错误的语法 " + tokenImage[getCurrentToken().kind]);
        }
        return node;
    }
    
    /**
     * 根据字段ID获取查询里面字段的序号
     */
    private int findFieldIndex(ListObject list, String listFieldId) {
    	for (int i = 0; i < list.length(); i++) {
    		// Concatenating "" lets the ID be compared as text whatever its type.
    		if (listFieldId.equals(list.get(i).getListFieldId() + "")) {
    			this.fieldName = list.get(i).getListItemName();
    			return i;
    		}
    	}
    	return -1;
    }
    
    /**
     * 根据查询列表字段名称查找对应的字段序号
     * 名称或别名重复定义时不能引用
     */
    private int findFieldIndexByName(String name) throws Exception {
    	int found = -1;
    	for (int i = 0; i < this.list.length(); i++) {
    		if (name.equals(this.list.get(i).getListItemName())) {
    			// A second match throws instead of picking one, so a name shared by two columns
    			// can never be referenced.
    			if (found != -1) {
    				throw new Exception("查询列表[ID:" + this.list.getId() + "]列名[" + this.list.get(i).getListItemName() + "]存在重复的标题名称，不能引用");
    			}
    			found = i;
    		}
    	}
    	// Aliases are consulted only when no list item name matched, and only on rows whose
    	// getField_Id() is 0. A name match therefore always takes precedence over an alias match.
    	if (found == -1) {
    		for (int i = 0; i < this.list.length(); i++) {
    			if (list.get(i).getField_Id() == 0 && this.list.get(i).getFieldAlias().equals(name)) {
    				if (found != -1) {
    					throw new Exception("查询列表[ID:" + this.list.getId() + "]列名[" + this.list.get(i).getListItemName() + "]存在重复的字段别名，不能引用");
    				}
    				found = i;	
    			}
    		}
    	}
    	if (found == -1) {
    		throw new Exception("查询列表[ID:" + this.list.getId() + "]" + (this.listIndex == -1 ? "" : "列名[" + this.list.get(this.listIndex).getListItemName() + "]") + "引用的名称[" + name + "]不存在");
    	}
    	return found;
    }

    public Token getToken(int index) {
        return null;
    }

    //表达式
    private SimpleNode expression() throws Exception {
        SimpleNode n = logicOrExpression();
        return n;
    }

    /**
     * 逻辑或
     */
    private SimpleNode logicOrExpression() throws Exception {
        SimpleNode n = logicAndExpression();
        Token t = null;
        if (n != null && (t = getCurrentToken()).kind == 19) {
            SimpleNode l = new ASTOrNode(19);
            l.jjtAddChild(n);
            n = l;
            // Or-operands are collected into a single node, so a||b||c gives one ASTOrNode with
            // three children rather than nested nodes.
            while ((t = getCurrentToken()).kind == 19) {
                consumeToken(19);
                n.jjtAddChild(logicAndExpression());
            }
            return n;
        } else {
            return n;
        }
    }

    /**
     * 逻辑与
     */
    private SimpleNode logicAndExpression() throws Exception {
        SimpleNode n = simpleExpression();
        Token t = null;
        if (n != null && (t = getCurrentToken()).kind == 18) {
            SimpleNode l = new ASTAndNode(18);
            l.jjtAddChild(n);
            n = l;
            // Like logicOrExpression, a chain of and-operands becomes one node with all operands
            // as children.
            while ((t = getCurrentToken()).kind == 18) {
                consumeToken(18);
                n.jjtAddChild(simpleExpression());
            }
            return n;
        } else {
            return n;
        }
    }
    
    /**
     * 逻辑运算
     */
    private SimpleNode simpleExpression() throws Exception {
        SimpleNode n = plus();
        Token t = null;
        boolean isEnd = false;
        if (n != null) {
        	//逻辑运算符判断
        	while (!isEnd) {
        		t = getCurrentToken();
        		// Comparisons chain to the left: a<b<c is built as LT(LT(a,b),c), and each
        		// comparison binds looser than + and -.
        		switch (t.kind) {
        			case 20 : {
        				SimpleNode lt = new ASTLTNode(20);
        				consumeToken(20);
        				lt.jjtAddChild(n);
        				n = lt;
        				SimpleNode right = plus();
        				if (right == null) {
        					throw new Exception("逻辑<运算符缺少右侧的表达式");
        				} else {
        					n.jjtAddChild(right);
        				}
        				break;
        			}
        			case 21 : {
        				SimpleNode le= new ASTLENode(21);
        				consumeToken(21);
        				le.jjtAddChild(n);
        				n = le;
        				SimpleNode right = plus();
        				if (right == null) {
        					throw new Exception("逻辑<=运算符缺少右侧的表达式");
        				} else {
        					n.jjtAddChild(right);
        				}
        				break;
        			}
        			case 22 : {
        				SimpleNode gt = new ASTGTNode(22);
        				consumeToken(22);
        				gt.jjtAddChild(n);
        				n = gt;
        				SimpleNode right = plus();
        				if (right == null) {
        					throw new Exception("逻辑>运算符缺少右侧的表达式");
        				} else {
        					n.jjtAddChild(right);
        				}
        				break;
        			}
        			case 23 : {
        				SimpleNode ge = new ASTGENode(23);
        				consumeToken(23);
        				ge.jjtAddChild(n);
        				n = ge;
        				SimpleNode right = plus();
        				if (right == null) {
        					throw new Exception("逻辑>=运算符缺少右侧的表达式");
        				} else {
        					n.jjtAddChild(right);
        				}
        				break;
        			}
        			case 24 : {
        				SimpleNode eq = new ASTEQNode(24);
        				consumeToken(24);
        				eq.jjtAddChild(n);
        				n = eq;
        				SimpleNode right = plus();
        				if (right == null) {
        					throw new Exception("逻辑==运算符缺少右侧的表达式");
        				} else {
        					n.jjtAddChild(right);
        				}
        				break;
        			}
        			case 25 : {
        				SimpleNode ne = new ASTNENode(25);
        				consumeToken(25);
        				ne.jjtAddChild(n);
        				n = ne;
        				SimpleNode right = plus();
        				if (right == null) {
        					throw new Exception("逻辑==运算符缺少右侧的表达式");
        				} else {
        					n.jjtAddChild(right);
        				}
        				break;
        			}
        			default :
        				isEnd = true;
        		}
        	}
            return  n;
        } else {
           return n;
        }
    }

    /**
     * 加减运算
     */
    private SimpleNode plus() throws Exception {
    	SimpleNode n = term();
        Token t = null;
        boolean isEnd = false;
        if (n != null) {
        	//加减运算符判断
        	while (!isEnd) {
        		t = getCurrentToken();
        		// Left-associative: a-b-c becomes Subtract(Subtract(a,b),c).
        		switch (t.kind) {
        			case 13 : {
        				SimpleNode m = new ASTAddNode(13);
        				consumeToken(13);
        				m.jjtAddChild(n);
        				n = m;
        				SimpleNode right = term();
        				if (right == null) {
        					throw new Exception("加法运算缺少右侧的表达式");
        				} else {
        					n.jjtAddChild(right);
        				}
        				break;
        			}
        			case 14 : {
        				SimpleNode d = new ASTSubtractNode(14);
        				consumeToken(14);
        				d.jjtAddChild(n);
        				n = d;
        				SimpleNode right = term();
        				if (right == null) {
        					throw new Exception("减法运算缺少右侧的表达式");
        				} else {
        					n.jjtAddChild(right);
        				}
        				break;
        			}
        			default :
        				isEnd = true;
        		}
        	}
            return  n;
        } else {
           return n;
        }
    }
    
    /**
     * 乘法、除法或模除
     */
    private SimpleNode term() throws Exception {
    	SimpleNode n = factor();
        Token t = null;
        boolean isEnd = false;
        if (n != null) {
        	//乘除运算符判断
        	while (!isEnd) {
        		t = getCurrentToken();
        		// Multiplication, division and modulo bind tighter than + and -, because plus()
        		// calls term() for each operand.
        		switch (t.kind) {
        			case 15 : {
        				SimpleNode m = new ASTMulNode(15);
        				consumeToken(15);
        				m.jjtAddChild(n);
        				n = m;
        				SimpleNode right = factor();
        				if (right == null) {
        					throw new Exception("乘法运算缺少右侧的表达式");
        				} else {
        					n.jjtAddChild(right);
        				}
        				break;
        			}
        			case 16 : {
        				SimpleNode d = new ASTDivNode(16);
        				consumeToken(16);
        				d.jjtAddChild(n);
        				n = d;
        				SimpleNode right = factor();
        				if (right == null) {
        					throw new Exception("除法运算缺少右侧的表达式");
        				} else {
        					n.jjtAddChild(right);
        				}
        				break;
        			}
        			case 17 : {
        				SimpleNode mod = new ASTModNode(16);
        				consumeToken(17);
        				mod.jjtAddChild(n);
        				n = mod;
        				SimpleNode right = factor();
        				if (right == null) {
        					throw new Exception("模除运算缺少右侧的表达式");
        				} else {
        					n.jjtAddChild(right);
        				}
        				break;
        			}
        			default :
        				isEnd = true;
        		}
        	}
            return  n;
        } else {
           return n;
        }
    }

    /**
     * 根据字段别名或名称获取查询列表字段序号
     */
    private int findListFieldIndex(String fieldAlias) throws Exception {
    	if (fieldAlias.indexOf("_") == -1) {	
    		//使用名称引用方式
    		return findFieldIndexByName(fieldAlias);
    	} else {
    		int index = -1;
    		// Only the first underscore becomes a dot, so "t1_col_x" is looked up as alias
    		// "t1.col_x". The first matching row wins, and unlike the name path, duplicate aliases
    		// are not rejected here.
    		String _fieldAlias = fieldAlias.replaceFirst("_", ".");
    		for (int i = 0; i < this.list.length(); i++) {
       		 if (this.list.get(i).getFieldAlias().equals(_fieldAlias)) {
       			 index = i;
       			 break;
       		 }
    		}
    		if (index == -1) {
    			throw new Exception("查询列表[ID号：" + list.getId() + "]"
    					+ (this.fieldName != null?"，[" + this.fieldName + "]列的":"") + fieldAlias + 
    					"对应的查询列表字段不存在，如果是删除定义请检查是否定义了链接参数");
    		}
    		return index;
    	}
    }
    
    private void consumeValueToken(int type) throws Exception {
    	// The argument may be either a kind 34 token or a kind 9 token. Anything else fails with a
    	// missing-kind-9 message.
    	if (type == 34) {
    		consumeToken(34);
    	} else {
    		consumeToken(9);
    	}
    }
    
    /**
     * 基本因子（最低级的表达式）
     */
    private SimpleNode factor() throws Exception {
    	
    	Token t = getCurrentToken();
        SimpleNode n = null;
        switch (t.kind) {
            case 4 : {
            	consumeToken(4);
            	n = expression();
                consumeToken(5);
                break;
            }
            case 26 : {
            	// The operand is a whole expression(), not a single factor, so the negation covers
            	// every operator that follows it up to the closing token.
            	consumeToken(26);
            	n = new ASTNotNode(26);
                n.jjtAddChild(expression());
                break;
            }
            case 9 : {
            	n = new ASTConstant(9);
            	//常量类型默认为2，标识为常量类型
            	((ASTConstant)n).setContent(t.image, 2);
                consumeToken(9);
                break;
            }
            case 39 : {

                n = new ASTConstant(39);
            	//常量类型默认为1，标识数字类型
            	((ASTConstant)n).setContent(t.image, 1);
                consumeToken(39);
                
                break;
            }
            case 40 : {
            	n = new ASTConstant(40);
            	((ASTConstant)n).setContent(t.image, 3);
            	consumeToken(40);
            	
            	break;
            }
            case 34 : {
            	n = new ASTVariable(34);
            	if (t.image.equals("value")) {
            		/*
            		 * value表示字段的展示值
            		 */
            		consumeToken(34);
            		consumeToken(1);
                    t = getCurrentToken();
                    // The column is resolved before the argument token is consumed, so an unknown
                    // name throws before its kind is checked.
                    int index = findListFieldIndex(t.image);
                    ((ASTVariable)n).setVariableName("value:" + index);
                    consumeValueToken(t.kind);
                    consumeToken(2);
            	} else if (t.image.equals("tvalue")) {
            		consumeToken(34);
            		consumeToken(1);
                    t = getCurrentToken();
                    int index = findListFieldIndex(t.image);
                    ((ASTVariable)n).setVariableName("tvalue:" + index);
                    consumeValueToken(t.kind);
                    consumeToken(2);
            	} else if (t.image.equals("field")) {
            		 /*
                     * 处理字段取值
                     */
            		consumeToken(34);
                    consumeToken(1);
                    
                    t = getCurrentToken();
                    
                    int index = findListFieldIndex(t.image);
                    
                    // When the referenced column is the column being parsed (listIndex), the name
                    // gets the prefix "link:" instead of "field:". With listIndex 2 and field(x)
                    // resolving to 2, the name is "link:2"; resolving to 5, it is "field:5".
                    if (index == this.listIndex) {
                    	((ASTVariable)n).setVariableName("link:" + index);
                    } else {
                    	((ASTVariable)n).setVariableName("field:" + index);
                    }
                    consumeValueToken(t.kind);
                    consumeToken(2);
            	} else if (t.image.equals("code")) {
                     /*
                      * 处理字段取值
                      */
            		 consumeToken(34);
                     consumeToken(1);
                     t = getCurrentToken();
                    
                     int index = findListFieldIndex(t.image);
                    
                     ((ASTVariable)n).setVariableName("code:" + index);
                     consumeValueToken(t.kind);
                     consumeToken(2);
            	} else if (t.image.equals("url")) {
                    /*
                     * 处理字段取值
                     */
           		 consumeToken(34);
                    consumeToken(1);
                    t = getCurrentToken();
                   
                    int index = findListFieldIndex(t.image);
                   
                    ((ASTVariable)n).setVariableName("url:" + index);
                    consumeValueToken(t.kind);
                    consumeToken(2);
                    
                } else if (t.image.equals("cname")) {
                	/*
                	 * cname表示数据字典表t1.t2的值的名称，格式：cname(a.ddd/xxx_yyy)
                	 */
           		 	consumeToken(34);
                    consumeToken(1);
                    t = getCurrentToken();
                    consumeValueToken(t.kind);
                    consumeToken(35);
                    Token t0 = getCurrentToken();
                    consumeValueToken(t0.kind);
                    consumeToken(16);
                    Token t1 = getCurrentToken();
                    consumeValueToken(t1.kind);
                    int index = -1;
                    // Only the part after "/" is resolved to a column index. The two parts before
                    // it stay as text. For cname(a.ddd/xxx_yyy) with alias "xxx.yyy" at index 4,
                    // the variable name becomes "cname:a.ddd/4".
                    String exp = t.image + "." + t0.image + "/" + t1.image;
                    //查找/所在的位置
                    int pos1 = exp.indexOf("/");
                    if (pos1 == -1) {
                    	throw new Exception("数据字典表达式格式错误：" + exp + "，正确格式：a.ddd/xxx_yyy");
                    }
                    index = findListFieldIndex(exp.substring(pos1 + 1));
                    //数据字典对象格式
                    ((ASTVariable)n).setVariableName("cname:" + t.image + "." + t0.image + "/" + index);
                    consumeToken(2);
                    
                } else if (t.image.equals("opsn") || t.image.equals("opsc")) {
                	/*
                	 * opsn、opsc的格式与cname相同，变量名以符号名称作前缀
                	 */
           		 	String c = t.image;
           		 	consumeToken(34);
                    consumeToken(1);
                    t = getCurrentToken();
                    consumeValueToken(t.kind);
                    consumeToken(35);
                    Token t0 = getCurrentToken();
                    consumeValueToken(t0.kind);
                    consumeToken(16);
                    Token t1 = getCurrentToken();
                    consumeValueToken(t1.kind);
                    int index = -1;
                    String exp = t.image + "." + t0.image + "/" + t1.image;
                    //查找/所在的位置
                    int pos1 = exp.indexOf("/");
                    if (pos1 == -1) {
                    	throw new Exception("数据字典表达式格式错误：" + exp + "，正确格式：a.ddd/xxx_yyy");
                    }
                    index = findListFieldIndex(exp.substring(pos1 + 1));
                    //数据字典对象格式
                    ((ASTVariable)n).setVariableName(c + ":" + t.image + "." + t0.image + "/" + index);
                    consumeToken(2);
                    
                } else if (t.image.equals("user")) {
                	/*
                	 * 获取当前登录用户相关信息，参数为属性名
                	 */
                	consumeToken(34);
                	consumeToken(1);
                	// The attribute must itself be a kind 34 token. Its text is taken before it is
                	// consumed.
                	t = getCurrentToken();
                	((ASTVariable)n).setVariableName("user:" + t.image);
                	consumeToken(34);
                	consumeToken(2);
                } else {
                	((ASTVariable)n).setVariableName(t.image);
                	consumeToken(34);

                	Token t1 = getCurrentToken();

                	// A kind 35 token directly after a plain variable turns it into a method call
                	// on that variable, which becomes the call's first child.
                	if (t1.kind == 35) {
                		n = method(n);
                	}
                }
                break;
            }
            default : {
            	// An unexpected token reports its image. A non-positive kind is treated as end of
            	// input.
            	if (t.kind > 0) {
            		throw new Exception("错误的元素 " + tokenImage[t.kind]);
            	}
            	if (t.kind <= 0) {
            		throw new Exception("已经到文件尾且缺少匹配的内容");
            	}
            }

        }
        return n;
    }

    /**
     * 处理点方法
     */
    private SimpleNode method(SimpleNode n) throws Exception {
        ASTMethod method = new ASTMethod(0);
        method.jjtAddChild(n);
        consumeToken(35);
        Token t0 = getCurrentToken();
        if (t0.kind == 34) {
        	method.setMethodName(t0.image);
        }
        consumeToken(34);
        consumeToken(4);
        Token t = null;
        // Each argument is parsed by factor(), not expression(), so an argument with operators
        // must be wrapped in kind 4 … kind 5. A kind 3 separator between arguments is optional.
        while ((t = getCurrentToken()) != null && t.kind != 5) {
            SimpleNode n1 = factor();
            method.jjtAddChild(n1);
            Token t1 = getCurrentToken();
            if (t1.kind == 3) {
                consumeToken(3);
            }
        }
        consumeToken(5);
        return method;
    }

    //if else 语句
    private SimpleNode ifStatement() throws Exception {
        Token t = null;
        SimpleNode n = new ASTIfStatement(28);
        consumeToken(28);
        consumeToken(4);
        n.jjtAddChild(expression());
        consumeToken(5);
        consumeToken(36);
        SimpleNode block = new ASTBlock(null, 0);
        n.jjtAddChild(block);
        sequenceStatement(block);
        consumeToken(37);
        t = getCurrentToken();
        // Any number of kind 29 branches may follow. A kind 30 branch ends the chain, so at most
        // one appears, and it must come last.
        while (t.kind == 30 || t.kind == 29) {
            if (t.kind == 30) {
                n.jjtAddChild(elseStatement());
                break;
            }
            if (t.kind == 29) {
                n.jjtAddChild(elseIfStatement());
            }
            t = getCurrentToken();
        }
        return n;
    }

    private SimpleNode elseIfStatement() throws Exception {
        SimpleNode n = new ASTElseIfStatement(29);
        consumeToken(29);
        consumeToken(4);
        n.jjtAddChild(expression());
        consumeToken(5);
        consumeToken(36);
        SimpleNode block = new ASTBlock(null, 0);
        n.jjtAddChild(block);
        sequenceStatement(block);
        consumeToken(37);
        return n;
    }
    
    private SimpleNode elseStatement() throws Exception {
        SimpleNode n = new ASTElseStatement(30);
        consumeToken(30);
        consumeToken(36);
        SimpleNode block = new ASTBlock(null, 0);
        n.jjtAddChild(block);
        sequenceStatement(block);
        consumeToken(37);
        return n;
    }

    //赋值语句
    private SimpleNode assignStatement() throws Exception {
        ASTAssignment n = new ASTAssignment(27);
        // Here currentToken already holds the kind 34 token loaded by statement(). The text after
        // "L_" is resolved only by column name or alias, never through the underscore path, so
        // "L_Total" at column 3 is stored as "L_3".
        if (currentToken.image.startsWith("L_")) {
        	int x = findFieldIndexByName(currentToken.image.substring(2));
        	n.setVariableName("L_" + x);
        } else {
        	n.setVariableName(currentToken.image);
        }
        consumeToken(34);
        consumeToken(27);
        n.jjtAddChild(expression());
        return n;
    }
    
    //打印拼接字符串
    private SimpleNode printStatement() throws Exception {
    	Token t = null;
    	ASTOutPut out = new ASTOutPut(33);
        ASTContact s = new ASTContact(33);
        boolean isEnd = false;
    	out.jjtAddChild(s);
         
         consumeToken(33);
         consumeToken(4);
         //处理+号
         while (!isEnd) {
        	 SimpleNode n = null;
        	 t = getCurrentToken();
        	 switch (t.kind) {
 	                case 9 : {
 	               		 n = new ASTConstant(9);
 	                	 //常量类型默认为2，标识为常量类型
 	                	 ((ASTConstant)n).setContent(t.image, 2);
 	                     consumeToken(9);
 	                     s.jjtAddChild(n);
 	                     break;
 	                 }
 	                 case 39 : {

 	                     n = new ASTConstant(39);
 	                	 //常量类型默认为1，标识数字类型
 	                	 ((ASTConstant)n).setContent(t.image, 1);
 	                	 consumeToken(39);
 	                	 s.jjtAddChild(n);
 	                     break;
 	                 }
 	                 case 40 : {
 	                	 n = new ASTConstant(40);
 	                	 ((ASTConstant)n).setContent(t.image, 3);
 	                	 consumeToken(40);
 	                	 s.jjtAddChild(n);
 	                	 break;
 	                 }
 	                 case 34 : {
 	                	 // Kind 34 items go through factor(), so value(...), field(...) and method
 	                	 // calls can be printed. A parenthesised expression cannot start an item.
 	                	 n = factor();
 	                	 s.jjtAddChild(n);
 	                	 break;
 	                 }
                 default : {
                	 if (t.kind > 0) {
                		 // An empty print() gets its own message instead of the generic one.
                		 if (t.kind == 5) {
                			 throw new Exception("print括弧内打印内容不能为空");
                		 } else {
                			 throw new Exception("错误的打印元素 " + tokenImage[t.kind]);
                		 }
                	 }
                	 if (t.kind <= 0) {
                		 throw new Exception("已经到文件尾且缺少匹配的内容");
                	 }
                 }

             }
        	 t = getCurrentToken();
        	 // Items are joined only by kind 13. Any other token ends the list, and the kind 5
        	 // closing token is then required.
        	 if (t.kind != 13) {
        		 isEnd = true;
        	 } else {
        		consumeToken(13); 
        	 }
        	 // Each item becomes a child of s, and it is also appended directly to out.
        	 if (n != null) {
        		 out.jjtAddChild(n);
        	 }
         }
         consumeToken(5);
         return out; 
    }
    
    /**
     * 超前看一个语法单元的内容
     */
    private Token getCurrentToken() throws Exception {
        // This is one-token lookahead. The token stays cached until consumeToken() clears it, so
        // repeated calls return the same token.
        if (currentToken == null) {
            currentToken = ptm.getNextToken();
        }
        return currentToken;
    }

    public SimpleNode statement() throws Exception {
        Token t = getCurrentToken();
        SimpleNode n = null;
        switch (t.kind) {
            case 34 : {
                n = assignStatement();
                break;
            }
            case 28 : {
                n = ifStatement();
                break;
            }
            case 33 : {
                n = printStatement();
                break;
            }
            // Kind 37 returns null without consuming the token, so it ends the enclosing sequence.
            // End of input also returns null.
            case 37 : {
            	break;
            }
            default : {
            	if (t.kind > 0) {
            		throw new Exception("错误的语法 " + tokenImage[t.kind]);
            	}
            }
        }
        return n;
    }

    private void sequenceStatement(SimpleNode currentNode) throws Exception {
        SimpleNode node = statement();
        SimpleNode tempNode;
        boolean isEnd = false;
        if (currentNode != null) {
            // The first statement result is added even when it is null, which happens when the
            // block or input starts with kind 37 or ends immediately.
            currentNode.jjtAddChild(node);
        }
        // Parsing stops at the first null from statement(). Kind 37 is not consumed there, so the
        // caller's consumeToken(37) closes the block.
        while (!isEnd) {
            tempNode = statement();
            if (tempNode != null) {
                currentNode.jjtAddChild(tempNode);
            } else {
                isEnd = true;
            }
        }
    }
    
    private void consumeToken(int tokenType) throws Exception {

        Token t = getCurrentToken();
        // The parser advances only when the token matches. On a mismatch it throws, and the
        // message names the expected token, not the one found.
        if (t.kind == tokenType) {
            currentToken = null;
        } else {
        	throw new Exception("缺少标记符 " + tokenImage[tokenType] + " ");
        }
    }
    
    private static void test() throws Exception {
    	FileReader reader = new FileReader("d:\\test.txt");
    	char[] buf = new char[300];
    	int len = -1;
    	StringBuffer temp = new StringBuffer();
    	try {
    		while ((len = reader.read(buf)) != -1) {
    			temp.append(buf, 0 , len);
    		}
    	} finally {
    		reader.close();
    	}
    	StringWriter r = new StringWriter();
    	QueryListContext q = new QueryListContext(null,null, null);
    	SimpleNode n = new ListFieldParser().parse(temp.toString(), null, "");
    	n.render(q ,r, "GBK");
    	System.out.println(r.toString());
    }
    
    public static void main(String[] args) throws Exception {
    	test();
    }

}
