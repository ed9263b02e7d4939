/*
 * Parses the expression script attached to one query-list column into a SimpleNode tree by
 * recursive descent over tokens from ParserTokenManager. parse() sets the shared state (token
 * manager, list, the column's own index) and drives sequenceStatement, which calls statement()
 * repeatedly to build assignments, if/elseif/else chains and print calls into the root ASTBlock.
 * Expressions descend through OR, AND, comparison, additive, multiplicative and factor levels. At
 * the factor level, references such as value[...], field[...] or cname[...] are resolved against
 * the list's columns into indexed variable names. All methods share one lookahead token:
 * getCurrentToken fetches it lazily, and consumeToken checks its kind and clears it.
 */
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
	 * Root block that every top-level statement is added to; it is created with the parser, so
	 * each parse call on the same instance adds to this same block.
	 */
	private SimpleNode node = new ASTBlock(null, 0);
	
	/**
	 * Single-token lookahead shared by every parsing method; null means the next token has not
	 * been read yet, and consumeToken sets it back to null after a match.
	 */
	private Token currentToken = null;
	
	/**
	 * Query list whose column names, aliases and field references are resolved against; set by
	 * parse before any statement is read.
	 */
	private ListObject list = null;
	
	/**
	 * Index of the column whose script is being parsed, or -1 when no column carries the given id;
	 * a field[...] reference to this same column becomes link: instead of field:.
	 */
	private int listIndex = -1;
	
	/**
	 * Display name of that column, used only to enrich error messages; stays null when
	 * findFieldIndex finds no match.
	 */
	private String fieldName = null;
	
	//词法单元管理器
    private ParserTokenManager ptm = null;

    public ListFieldParser() {

    }

    /**
     * Order matters: the token manager and list must be set before sequenceStatement, because
     * factor resolves column references while it reads them. The content is trimmed before
     * tokenising, and the root block is returned with all statements as its children.
     */
    public SimpleNode parse(String content, ListObject list, String listFieldId) throws Exception {
        ptm = new ParserTokenManager(content.trim());
        this.list = list;
        this.listIndex = findFieldIndex(list, listFieldId);
        sequenceStatement(node);
        // 语句序列在多余的"}"处结束，其后不能再有内容
        if (getCurrentToken().kind > EOF) {
        	// For example "a = 1 }" parses the assignment, stops at the RBRACE and fails here; end
        	// of input passes because its kind is not above EOF.
        	throw new Exception("错误的语法 " + tokenImage[getCurrentToken().kind]);
        }
        return node;
    }
    
    /**
     * 根据字段ID获取查询里面字段的序号
     */
    private int findFieldIndex(ListObject list, String listFieldId) {
    	// Compares the id with each column's getListFieldId converted to a string, so a numeric id
    	// 12 matches the argument "12"; the first match wins and also records that column's name
    	// in fieldName.
    	for (int i = 0; i < list.length(); i++) {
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
    	// Two passes: exact list item names first, and only if none matches, the aliases of
    	// columns whose getField_Id is 0. Within a pass a second match throws instead of picking
    	// one, so a name shared by two columns can never be referenced.
    	int found = -1;
    	for (int i = 0; i < this.list.length(); i++) {
    		if (name.equals(this.list.get(i).getListItemName())) {
    			if (found != -1) {
    				throw new Exception("查询列表[ID:" + this.list.getId() + "]列名[" + this.list.get(i).getListItemName() + "]存在重复的标题名称，不能引用");
    			}
    			found = i;
    		}
    	}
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
    		// Neither pass found the name; the message names the current column only when
    		// listIndex is known.
    		throw new Exception("查询列表[ID:" + this.list.getId() + "]" + (this.listIndex == -1 ? "" : "列名[" + this.list.get(this.listIndex).getListItemName() + "]") + "引用的名称[" + name + "]不存在");
    	}
    	return found;
    }

    public Token getToken(int index) {
        return null;
    }

    //表达式
    private SimpleNode expression() throws Exception {
        // Entry to the precedence chain: OR binds loosest, then AND, comparisons, PLUS/MINUS,
        // MUL/DIV/MOD, and factor binds tightest.
        return logicOrExpression();
    }

    /**
     * 逻辑或
     */
    private SimpleNode logicOrExpression() throws Exception {
        // OR is n-ary: a OR b OR c yields one ASTOrNode with children a, b and c rather than
        // nested pairs. A single operand with no OR after it is returned unwrapped.
        SimpleNode n = logicAndExpression();
        Token t = null;
        if (n != null && (t = getCurrentToken()).kind == OR) {
            SimpleNode l = new ASTOrNode(OR);
            l.jjtAddChild(n);
            n = l;
            while ((t = getCurrentToken()).kind == OR) {
                consumeToken(OR);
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
        // Same n-ary shape as OR one level down: three operands joined by AND become one
        // ASTAndNode with three children, which is why AND binds tighter than OR.
        SimpleNode n = simpleExpression();
        Token t = null;
        if (n != null && (t = getCurrentToken()).kind == AND) {
            SimpleNode l = new ASTAndNode(AND);
            l.jjtAddChild(n);
            n = l;
            while ((t = getCurrentToken()).kind == AND) {
                consumeToken(AND);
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
        // Comparisons chain to the left: with tokens a LT b LT c the loop first builds LT(a, b),
        // then wraps it as the left child of a second LT with c. Each operand comes from plus(),
        // so arithmetic binds tighter than any comparison.
        SimpleNode n = plus();
        Token t = null;
        boolean isEnd = false;
        if (n != null) {
        	//逻辑运算符判断
        	while (!isEnd) {
        		t = getCurrentToken();
        		// Every operator case keeps the same order: create the node, consume the operator,
        		// attach the tree built so far as the left child, then parse and attach the right
        		// operand.
        		switch (t.kind) {
        			case LT : {
        				SimpleNode lt = new ASTLTNode(LT);
        				consumeToken(LT);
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
        			case LE : {
        				SimpleNode le= new ASTLENode(LE);
        				consumeToken(LE);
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
        			case GT : {
        				SimpleNode gt = new ASTGTNode(GT);
        				consumeToken(GT);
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
        			case GE : {
        				SimpleNode ge = new ASTGENode(GE);
        				consumeToken(GE);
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
        			case EQ : {
        				SimpleNode eq = new ASTEQNode(EQ);
        				consumeToken(EQ);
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
        			case NE : {
        				SimpleNode ne = new ASTNENode(NE);
        				consumeToken(NE);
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
    	// Additive level, left-associative: a MINUS b PLUS c becomes Add(Subtract(a, b), c), so
    	// the earlier operator is applied first. Operands come from term(), so MUL, DIV and MOD
    	// bind tighter.
    	SimpleNode n = term();
        Token t = null;
        boolean isEnd = false;
        if (n != null) {
        	//加减运算符判断
        	while (!isEnd) {
        		t = getCurrentToken();
        		switch (t.kind) {
        			case PLUS : {
        				SimpleNode m = new ASTAddNode(PLUS);
        				consumeToken(PLUS);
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
        			case MINUS : {
        				SimpleNode d = new ASTSubtractNode(MINUS);
        				consumeToken(MINUS);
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
    	// Multiplicative level, built the same way as plus(): a DIV b MUL c gives Mul(Div(a, b),
    	// c). Each operand is a single factor.
    	SimpleNode n = factor();
        Token t = null;
        boolean isEnd = false;
        if (n != null) {
        	//乘除运算符判断
        	while (!isEnd) {
        		t = getCurrentToken();
        		switch (t.kind) {
        			case MUL : {
        				SimpleNode m = new ASTMulNode(MUL);
        				consumeToken(MUL);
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
        			case DIV : {
        				SimpleNode d = new ASTDivNode(DIV);
        				consumeToken(DIV);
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
        			case MOD : {
        				SimpleNode mod = new ASTModNode(DIV);
        				consumeToken(MOD);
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
    	// A name without an underscore is looked up by column name and then by alias through
    	// findFieldIndexByName, which rejects duplicates. With an underscore, only the first one
    	// is turned into a dot and compared with the aliases of all columns: "t1_name" looks for
    	// alias "t1.name", and "a_b_c" looks for "a.b_c". On this path the first matching column
    	// wins, with no duplicate check.
    	if (fieldAlias.indexOf("_") == -1) {	
    		//使用名称引用方式
    		return findFieldIndexByName(fieldAlias);
    	} else {
    		int index = -1;
    		String dottedAlias = fieldAlias.replaceFirst("_", ".");
    		for (int i = 0; i < this.list.length(); i++) {
       		 if (this.list.get(i).getFieldAlias().equals(dottedAlias)) {
       			 index = i;
       			 break;
       		 }
    		}
    		if (index == -1) {
    			// The message adds the current column's name when findFieldIndex has recorded one.
    			throw new Exception("查询列表[ID号：" + list.getId() + "]"
    					+ (this.fieldName != null?"，[" + this.fieldName + "]列的":"") + fieldAlias + 
    					"对应的查询列表字段不存在，如果是删除定义请检查是否定义了链接参数");
    		}
    		return index;
    	}
    }
    
    /**
     * Callers read and resolve the argument's text first, so this only checks the token kind and
     * advances past it.
     */
    private void consumeValueToken(int type) throws Exception {
    	// The argument may be either an IDENTIFIER token or a STRING_LITERAL token. Anything else fails with a
    	// missing-STRING_LITERAL message.
    	if (type == IDENTIFIER) {
    		consumeToken(IDENTIFIER);
    	} else {
    		consumeToken(STRING_LITERAL);
    	}
    }
    
    /**
     * 基本因子（最低级的表达式）
     */
    private SimpleNode factor() throws Exception {
    	
    	// Parses the tightest-binding unit; every branch either builds a node or throws, and the
    	// token after the unit is left as the lookahead.
    	Token t = getCurrentToken();
        SimpleNode n = null;
        switch (t.kind) {
            // A parenthesised group restarts at expression(), so any operator is allowed inside.
            case LPAREN : {
            	consumeToken(LPAREN);
            	n = expression();
                consumeToken(RPAREN);
                break;
            }
            // NOT takes a whole expression, not a single factor: for NOT a AND b the operand is
            // the AND of a and b, so negating only a needs parentheses.
            case NOT : {
            	consumeToken(NOT);
            	n = new ASTNotNode(NOT);
                n.jjtAddChild(expression());
                break;
            }
            case STRING_LITERAL : {
            	n = new ASTConstant(STRING_LITERAL);
            	//常量类型默认为2，标识为常量类型
            	((ASTConstant)n).setContent(t.image, 2);
                consumeToken(STRING_LITERAL);
                break;
            }
            case NUMBER_LITERAL : {

                n = new ASTConstant(NUMBER_LITERAL);
            	//常量类型默认为1，标识数字类型
            	((ASTConstant)n).setContent(t.image, 1);
                consumeToken(NUMBER_LITERAL);
                
                break;
            }
            case BOOLEAN_LITERAL : {
            	// Boolean constants are tagged with type 3, alongside 1 for numbers and 2 for
            	// strings.
            	n = new ASTConstant(BOOLEAN_LITERAL);
            	((ASTConstant)n).setContent(t.image, 3);
            	consumeToken(BOOLEAN_LITERAL);
            	
            	break;
            }
            case IDENTIFIER : {
            	n = new ASTVariable(IDENTIFIER);
            	// The keywords below are recognised only by the exact text of an IDENTIFIER; each
            	// one must be followed by LBRACKET, and any other identifier is a plain variable
            	// name.
            	if (t.image.equals("value")) {
            		/*
            		 * value表示字段的展示值
            		 */
            		consumeToken(IDENTIFIER);
            		consumeToken(LBRACKET);
                    t = getCurrentToken();
                    // The argument text is resolved before its token is consumed, so a bad column
                    // reference fails with a lookup error even when the token kind is also wrong.
                    // For value[Total] with Total at column 3, the variable name becomes
                    // "value:3".
                    int index = findListFieldIndex(t.image);
                    ((ASTVariable)n).setVariableName("value:" + index);
                    consumeValueToken(t.kind);
                    consumeToken(RBRACKET);
            	} else if (t.image.equals("tvalue")) {
            		consumeToken(IDENTIFIER);
            		consumeToken(LBRACKET);
                    t = getCurrentToken();
                    // Same form as value, producing names such as "tvalue:3".
                    int index = findListFieldIndex(t.image);
                    ((ASTVariable)n).setVariableName("tvalue:" + index);
                    consumeValueToken(t.kind);
                    consumeToken(RBRACKET);
            	} else if (t.image.equals("field")) {
            		 /*
                     * 处理字段取值
                     */
            		consumeToken(IDENTIFIER);
                    consumeToken(LBRACKET);
                    
                    t = getCurrentToken();
                    
                    int index = findListFieldIndex(t.image);
                    
                    // A reference back to the column being parsed is marked link: instead of
                    // field:. Because findListFieldIndex throws rather than returning -1, a
                    // listIndex of -1 never matches.
                    if (index == this.listIndex) {
                    	((ASTVariable)n).setVariableName("link:" + index);
                    } else {
                    	((ASTVariable)n).setVariableName("field:" + index);
                    }
                    consumeValueToken(t.kind);
                    consumeToken(RBRACKET);
            	} else if (t.image.equals("code")) {
                     /*
                      * 处理字段取值
                      */
            		 consumeToken(IDENTIFIER);
                     consumeToken(LBRACKET);
                     t = getCurrentToken();
                    
                     // Same lookup as value, producing names such as "code:3".
                     int index = findListFieldIndex(t.image);
                    
                     ((ASTVariable)n).setVariableName("code:" + index);
                     consumeValueToken(t.kind);
                     consumeToken(RBRACKET);
            	} else if (t.image.equals("url")) {
                    /*
                     * 处理字段取值
                     */
           		 consumeToken(IDENTIFIER);
                    consumeToken(LBRACKET);
                    t = getCurrentToken();
                   
                    // Same lookup as value, producing names such as "url:3".
                    int index = findListFieldIndex(t.image);
                   
                    ((ASTVariable)n).setVariableName("url:" + index);
                    consumeValueToken(t.kind);
                    consumeToken(RBRACKET);
                    
                } else if (t.image.equals("cname")) {
                	/*
                	 * cname表示数据字典表t1.t2的值的名称，格式：cname(a.ddd/xxx_yyy)
                	 */
           		 	consumeToken(IDENTIFIER);
                    consumeToken(LBRACKET);
                    t = getCurrentToken();
                    // Reads three parts, t DOT t0 DIV t1; only the last part is resolved to a
                    // column, while t and t0 are kept as text.
                    consumeValueToken(t.kind);
                    consumeToken(DOT);
                    Token t0 = getCurrentToken();
                    consumeValueToken(t0.kind);
                    consumeToken(DIV);
                    Token t1 = getCurrentToken();
                    consumeValueToken(t1.kind);
                    int index = -1;
                    String exp = t.image + "." + t0.image + "/" + t1.image;
                    //查找/所在的位置
                    int pos1 = exp.indexOf("/");
                    if (pos1 == -1) {
                    	throw new Exception("数据字典表达式格式错误：" + exp + "，正确格式：a.ddd/xxx_yyy");
                    }
                    // Example: a DOT ddd DIV xxx_yyy gives exp "a.ddd/xxx_yyy". The text after the
                    // first "/" is "xxx_yyy", which is resolved as alias "xxx.yyy"; if that is
                    // column 4, the name becomes "cname:a.ddd/4".
                    index = findListFieldIndex(exp.substring(pos1 + 1));
                    //数据字典对象格式
                    ((ASTVariable)n).setVariableName("cname:" + t.image + "." + t0.image + "/" + index);
                    consumeToken(RBRACKET);
                    
                } else if (t.image.equals("opsn") || t.image.equals("opsc")) {
                	/*
                	 * opsn、opsc的格式与cname相同，变量名以符号名称作前缀
                	 */
           		 	String functionName = t.image;
           		 	// The keyword text is saved before its token is consumed, because t is then
           		 	// reused for the first argument; the result looks like "opsc:a.ddd/4".
           		 	consumeToken(IDENTIFIER);
                    consumeToken(LBRACKET);
                    t = getCurrentToken();
                    consumeValueToken(t.kind);
                    consumeToken(DOT);
                    Token t0 = getCurrentToken();
                    consumeValueToken(t0.kind);
                    consumeToken(DIV);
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
                    ((ASTVariable)n).setVariableName(functionName + ":" + t.image + "." + t0.image + "/" + index);
                    consumeToken(RBRACKET);
                    
                } else if (t.image.equals("user")) {
                	/*
                	 * 获取当前登录用户相关信息，参数为属性名
                	 */
                	consumeToken(IDENTIFIER);
                	// The attribute is kept as raw text, so user[name] becomes "user:name"; it is
                	// not checked against the list.
                	consumeToken(LBRACKET);
                	// The attribute must itself be an IDENTIFIER token. Its text is taken before it is
                	// consumed.
                	t = getCurrentToken();
                	((ASTVariable)n).setVariableName("user:" + t.image);
                	consumeToken(IDENTIFIER);
                	consumeToken(RBRACKET);
                } else {
                	((ASTVariable)n).setVariableName(t.image);
                	consumeToken(IDENTIFIER);

                	// Only one call is parsed here: a DOT after the call's closing RPAREN is not
                	// taken, so it ends the expression and is left for the caller.
                	Token t1 = getCurrentToken();

                	// A DOT token directly after a plain variable turns it into a method call
                	// on that variable, which becomes the call's first child.
                	if (t1.kind == DOT) {
                		n = method(n);
                	}
                }
                break;
            }
            default : {
            	// Reached for tokens that cannot start a unit; kinds above EOF are named in the
            	// message, and anything else means the input ran out.
            	if (t.kind > EOF) {
            		throw new Exception("错误的元素 " + tokenImage[t.kind]);
            	}
            	if (t.kind <= EOF) {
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
        // Builds an ASTMethod whose first child is the target and whose later children are the
        // arguments in order; x.f(1 2) and x.f(1, 2) give the same tree.
        ASTMethod method = new ASTMethod(0);
        method.jjtAddChild(n);
        consumeToken(DOT);
        Token t0 = getCurrentToken();
        // The name is taken only from an IDENTIFIER; any other token after DOT fails in
        // consumeToken just below.
        if (t0.kind == IDENTIFIER) {
        	method.setMethodName(t0.image);
        }
        consumeToken(IDENTIFIER);
        consumeToken(LPAREN);
        Token t = null;
        // Each argument is parsed by factor(), not expression(), so an argument with operators
        // must be wrapped in LPAREN … RPAREN. A COMMA separator between arguments is optional.
        while ((t = getCurrentToken()) != null && t.kind != RPAREN) {
            SimpleNode n1 = factor();
            method.jjtAddChild(n1);
            Token t1 = getCurrentToken();
            if (t1.kind == COMMA) {
                consumeToken(COMMA);
            }
        }
        consumeToken(RPAREN);
        return method;
    }

    //if else 语句
    private SimpleNode ifStatement() throws Exception {
        // Children of the result are the condition, then the body block, then each ElseIf node,
        // then an optional Else node last. The condition must be wrapped in LPAREN RPAREN and each
        // body in LBRACE RBRACE.
        Token t = null;
        SimpleNode n = new ASTIfStatement(IF);
        consumeToken(IF);
        consumeToken(LPAREN);
        n.jjtAddChild(expression());
        consumeToken(RPAREN);
        consumeToken(LBRACE);
        SimpleNode block = new ASTBlock(null, 0);
        n.jjtAddChild(block);
        sequenceStatement(block);
        consumeToken(RBRACE);
        t = getCurrentToken();
        // Any number of ELSEIF branches may follow. An ELSE branch ends the chain, so at most
        // one appears, and it must come last.
        while (t.kind == ELSE || t.kind == ELSEIF) {
            if (t.kind == ELSE) {
                n.jjtAddChild(elseStatement());
                break;
            }
            if (t.kind == ELSEIF) {
                n.jjtAddChild(elseIfStatement());
            }
            t = getCurrentToken();
        }
        return n;
    }

    private SimpleNode elseIfStatement() throws Exception {
        // Parsed like the head of an if: the condition and then the body block are its two
        // children.
        SimpleNode n = new ASTElseIfStatement(ELSEIF);
        consumeToken(ELSEIF);
        consumeToken(LPAREN);
        n.jjtAddChild(expression());
        consumeToken(RPAREN);
        consumeToken(LBRACE);
        SimpleNode block = new ASTBlock(null, 0);
        n.jjtAddChild(block);
        sequenceStatement(block);
        consumeToken(RBRACE);
        return n;
    }
    
    private SimpleNode elseStatement() throws Exception {
        // Its only child is the body block; an empty body still gets a null first child from
        // sequenceStatement.
        SimpleNode n = new ASTElseStatement(ELSE);
        consumeToken(ELSE);
        consumeToken(LBRACE);
        SimpleNode block = new ASTBlock(null, 0);
        n.jjtAddChild(block);
        sequenceStatement(block);
        consumeToken(RBRACE);
        return n;
    }

    //赋值语句
    private SimpleNode assignStatement() throws Exception {
        ASTAssignment n = new ASTAssignment(ASSIGN);
        // Here currentToken already holds the IDENTIFIER token loaded by statement(). The text after
        // "L_" is resolved only by column name or alias, never through the underscore path, so
        // "L_Total" at column 3 is stored as "L_3".
        if (currentToken.image.startsWith("L_")) {
        	int x = findFieldIndexByName(currentToken.image.substring(2));
        	n.setVariableName("L_" + x);
        } else {
        	n.setVariableName(currentToken.image);
        }
        // No terminator follows the expression: the next statement starts at whatever token ended
        // it, so "a = 1 b = 2" parses as two assignments.
        consumeToken(IDENTIFIER);
        consumeToken(ASSIGN);
        n.jjtAddChild(expression());
        return n;
    }
    
    //打印拼接字符串
    private SimpleNode printStatement() throws Exception {
    	Token t = null;
    	ASTOutPut out = new ASTOutPut(PRINT);
        ASTContact concat = new ASTContact(PRINT);
        boolean isEnd = false;
    	// For items "a" PLUS x, out ends with children concat, "a" and x, and concat holds "a" and
    	// x.
    	out.jjtAddChild(concat);
         
         consumeToken(PRINT);
         consumeToken(LPAREN);
         //处理+号
         while (!isEnd) {
        	 SimpleNode n = null;
        	 t = getCurrentToken();
        	 // An item may be a literal or a factor that starts with an IDENTIFIER; any other
        	 // token, including an RPAREN that leaves the list empty, throws.
        	 switch (t.kind) {
 	                case STRING_LITERAL : {
 	               		 n = new ASTConstant(STRING_LITERAL);
 	                	 //常量类型默认为2，标识为常量类型
 	                	 ((ASTConstant)n).setContent(t.image, 2);
 	                     consumeToken(STRING_LITERAL);
 	                     concat.jjtAddChild(n);
 	                     break;
 	                 }
 	                 case NUMBER_LITERAL : {

 	                     n = new ASTConstant(NUMBER_LITERAL);
 	                	 //常量类型默认为1，标识数字类型
 	                	 ((ASTConstant)n).setContent(t.image, 1);
 	                	 consumeToken(NUMBER_LITERAL);
 	                	 concat.jjtAddChild(n);
 	                     break;
 	                 }
 	                 case BOOLEAN_LITERAL : {
 	                	 n = new ASTConstant(BOOLEAN_LITERAL);
 	                	 ((ASTConstant)n).setContent(t.image, 3);
 	                	 consumeToken(BOOLEAN_LITERAL);
 	                	 concat.jjtAddChild(n);
 	                	 break;
 	                 }
 	                 case IDENTIFIER : {
 	                	 // IDENTIFIER items go through factor(), so value(...), field(...) and method
 	                	 // calls can be printed. A parenthesised expression cannot start an item.
 	                	 n = factor();
 	                	 concat.jjtAddChild(n);
 	                	 break;
 	                 }
                 default : {
                	 if (t.kind > EOF) {
                		 if (t.kind == RPAREN) {
                			 throw new Exception("print括弧内打印内容不能为空");
                		 } else {
                			 throw new Exception("错误的打印元素 " + tokenImage[t.kind]);
                		 }
                	 }
                	 if (t.kind <= EOF) {
                		 throw new Exception("已经到文件尾且缺少匹配的内容");
                	 }
                 }

             }
        	 t = getCurrentToken();
        	 // Items are joined only by PLUS. Any other token ends the list, and the RPAREN
        	 // closing token is then required.
        	 if (t.kind != PLUS) {
        		 isEnd = true;
        	 } else {
        		consumeToken(PLUS); 
        	 }
        	 // Each item becomes a child of concat, and it is also appended directly to out.
        	 if (n != null) {
        		 out.jjtAddChild(n);
        	 }
         }
         consumeToken(RPAREN);
         return out; 
    }
    
    /**
     * 超前看一个语法单元的内容
     */
    private Token getCurrentToken() throws Exception {
        // Fetches lazily, so repeated calls without consumeToken return the same token, and a new
        // token is read only when one is needed.
        if (currentToken == null) {
            currentToken = ptm.getNextToken();
        }
        return currentToken;
    }

    /**
     * Dispatches on the first token: IDENTIFIER starts an assignment, IF a conditional and PRINT
     * an output call; null marks the end of a statement sequence.
     */
    public SimpleNode statement() throws Exception {
        Token t = getCurrentToken();
        SimpleNode n = null;
        switch (t.kind) {
            case IDENTIFIER : {
                n = assignStatement();
                break;
            }
            case IF : {
                n = ifStatement();
                break;
            }
            case PRINT : {
                n = printStatement();
                break;
            }
            // RBRACE returns null without consuming the token, so it ends the enclosing sequence.
            // End of input also returns null.
            case RBRACE : {
            	break;
            }
            default : {
            	// Any other real token is a syntax error; EOF falls through and returns null.
            	if (t.kind > EOF) {
            		throw new Exception("错误的语法 " + tokenImage[t.kind]);
            	}
            }
        }
        return n;
    }

    private void sequenceStatement(SimpleNode currentNode) throws Exception {
        // The local node hides the root field; results go into currentNode, which is the root
        // block or a branch body.
        SimpleNode node = statement();
        SimpleNode tempNode;
        boolean isEnd = false;
        if (currentNode != null) {
            // The first statement result is added even when it is null, which happens when the
            // block or input starts with RBRACE or ends immediately.
            currentNode.jjtAddChild(node);
        }
        // Parsing stops at the first null from statement(). RBRACE is not consumed there, so the
        // caller's consumeToken(RBRACE) closes the block.
        while (!isEnd) {
            // After a null first result the loop still calls statement() once more, which returns
            // null again on the same unconsumed RBRACE or EOF.
            tempNode = statement();
            if (tempNode != null) {
                currentNode.jjtAddChild(tempNode);
            } else {
                isEnd = true;
            }
        }
    }
    
    /**
     * On a match, clearing the lookahead advances the parser; on a mismatch it throws with the
     * expected kind and leaves the token in place.
     */
    private void consumeToken(int tokenType) throws Exception {

        Token t = getCurrentToken();
        if (t.kind == tokenType) {
            currentToken = null;
        } else {
        	throw new Exception("缺少标记符 " + tokenImage[tokenType] + " ");
        }
    }
    
    /**
     * Reads a fixed local text file in 300-char chunks, parses it with no list and an empty column
     * id, renders the tree into a StringWriter using a QueryListContext built from nulls and GBK
     * encoding, and prints the output.
     */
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
