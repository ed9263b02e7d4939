/*
 * Evaluates the target child, then each argument child once. It invokes the first public method of
 * the target's class whose name and parameter count match and whose parameter types the arguments
 * convert to. convert adapts script values such as numbers, text and booleans to each parameter
 * type, or rejects the candidate. publicMethod replaces a method declared in a non-public class
 * with a public declaration. A null target yields null, and when no method fits, an exception
 * names the class, the method and the argument count.
 */
package net.gartania.engine.node.el;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;

import net.gartania.engine.node.context.QueryListContext;

/**
 * 方法调用节点：第一个子节点是调用对象的变量，其余为参数；按名称和参数个数反射调用其公共方法
 */
public class ASTMethod extends SimpleNode {

    private String methodName = null;

    public ASTMethod(int id) {
        super(id);
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Object value(QueryListContext context) throws Exception {
        Object target = childValue(context, 0);
        // The argument children are not evaluated when the target is null.
        if (target == null) {
            return null;
        }
        Object[] args = new Object[jjtGetNumChildren() - 1];
        for (int i = 0; i < args.length; i++) {
            args[i] = childValue(context, i + 1);
        }
        // getMethods lists public methods, inherited ones included, in no fixed order. When
        // several overloads accept the arguments, which one runs is therefore not fixed.
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (!m.getName().equals(methodName) || m.getParameterTypes().length != args.length) {
                continue;
            }
            Object[] values = convert(m.getParameterTypes(), args);
            // Arguments that cannot be converted move on to the next candidate, as does a null
            // from publicMethod below.
            if (values == null) {
                continue;
            }
            Method pm = publicMethod(target.getClass(), m);
            if (pm != null) {
                return pm.invoke(target, values);
            }
        }
        throw new Exception("对象[" + target.getClass().getName() + "]没有可调用的方法" + methodName + "(" + args.length + "个参数)");
    }

    /**
     * 按参数类型转换实参，不能转换时返回null
     */
    private Object[] convert(Class<?>[] types, Object[] args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> t = types[i];
            Object a = args[i];
            BigDecimal d = toNumber(a);
            // Passes the value through unchanged only for reference types; a Long argument for a
            // long parameter goes through the numeric branches instead.
            if (a != null && !t.isPrimitive() && t.isInstance(a)) {
                values[i] = a;
            } else if (t == String.class || t == CharSequence.class) {
                values[i] = toText(a);
            } else if ((t == int.class || t == Integer.class) && d != null) {
                values[i] = Integer.valueOf(d.intValue());
            } else if ((t == long.class || t == Long.class) && d != null) {
                values[i] = Long.valueOf(d.longValue());
            } else if ((t == double.class || t == Double.class) && d != null) {
                values[i] = Double.valueOf(d.doubleValue());
            } else if ((t == float.class || t == Float.class) && d != null) {
                values[i] = Float.valueOf(d.floatValue());
            } else if (t == BigDecimal.class && d != null) {
                values[i] = d;
            } else if (t == boolean.class || t == Boolean.class) {
                values[i] = Boolean.valueOf(isTrue(a));
            } else if ((t == char.class || t == Character.class) && toText(a).length() == 1) {
                values[i] = Character.valueOf(toText(a).charAt(0));
            } else if (t == Object.class) {
                values[i] = a;
            } else if (a == null && !t.isPrimitive()) {
                values[i] = null;
            } else {
                // Any other mismatch, including null for a primitive, rejects this method.
                return null;
            }
        }
        return values;
    }

    /**
     * 方法所在的类不是公共类时，改用公共父类或接口中的同一方法
     */
    private Method publicMethod(Class<?> c, Method m) {
        // Invoking through the declaration in a non-public class throws IllegalAccessException, so
        // a declaration in a public superclass or interface is searched for instead.
        if (Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
            return m;
        }
        // Walks up the superclasses, checking each class and the interfaces it declares directly.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            if (Modifier.isPublic(k.getModifiers())) {
                try {
                    return k.getMethod(m.getName(), m.getParameterTypes());
                } catch (NoSuchMethodException ex) {
                }
            }
            Class<?>[] is = k.getInterfaces();
            for (int i = 0; i < is.length; i++) {
                if (Modifier.isPublic(is[i].getModifiers())) {
                    try {
                        return is[i].getMethod(m.getName(), m.getParameterTypes());
                    } catch (NoSuchMethodException ex) {
                    }
                }
            }
        }
        // A null result lets value go on with the next candidate.
        return null;
    }
}
