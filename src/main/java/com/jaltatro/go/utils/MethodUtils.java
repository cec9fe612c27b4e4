/*
 * Renders a Springfox operation as a one-line Go test call string, such as
 * GetA("/users","?id=&name=") or PostC("/users",User{...}). getMethodApi picks a handler by HTTP
 * method. GET and DELETE work from the resolved method parameters, while POST and PUT also read
 * the built operation's parameters. A braced path gives a B call with its placeholders uppercased,
 * a query gives an A call, and a request body gives a C call. The C call's braces hold Go-like
 * field lines, built by walking the body class's declared fields with reflection and the
 * Java-to-Go type helpers.
 */
package com.jaltatro.go.utils;

import com.google.common.base.Optional;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.stream.Collectors;

import org.springframework.core.ResolvableType;
import org.springframework.http.HttpMethod;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

import springfox.documentation.service.Parameter;
import springfox.documentation.service.ResolvedMethodParameter;
import springfox.documentation.spi.service.contexts.OperationContext;

/**
 * GET+拼接URL参数
 * POST【C】 ：JSON格式请求参数，主要是响应一个对象
 * POST 直接PO对象
 * GET+/{xx}/{aa}/dd/{ddd} 类似这种形式 B
 * DELETE+拼接URL参数 数至少1个或0
 **/
public class MethodUtils {
    /**
     *
     * @param context 接口相关上下文信息
     * @return 转换后的Go接口指定格式
     */
    public static String getMethodApi(OperationContext context) {
        // The enum name, such as "GET", is the text HttpMethod.matches compares against.
        String methodType = context.httpMethod().name();
        String requestMappingPattern = context.requestMappingPattern();

        List<ResolvedMethodParameter> parameters = context.getParameters();

        // The HTTP method picks the handler and sets the prefix of the call name, for example Get,
        // Delete, Post or Put.
        if (HttpMethod.GET.matches(methodType)) {
            // GET 、DELETE接口
            return dealGetAndDeleteMethod(requestMappingPattern, parameters, "Get");
        } else if (HttpMethod.DELETE.matches(methodType)) {
            return dealGetAndDeleteMethod(requestMappingPattern, parameters, "Delete");
        } else if (HttpMethod.POST.matches(methodType)) {
            // POST 和 PUT
            return dealPostAndPutMethod(context, "Post");
        } else if (HttpMethod.PUT.matches(methodType)) {
            return dealPostAndPutMethod(context,"Put");
        }else {
            // Only GET, DELETE, POST and PUT produce a call; any other method yields this message
            // instead.
            return "该[" + methodType + "]请求方式暂未收录,请自行编写Go测试";
        }
    }

    /**
     * 处理URI中包含有 { } 的类型
     */
    private static String dealTypeBURI(String typeB) {
        // Rewrites each {name} placeholder as its uppercased name without braces, so
        // "/user/{id}/x" gives "/user/ID/x". Characters are pushed one by one, but '}' is never
        // pushed. On reaching '}', the stack is popped back to the matching '{', which is dropped,
        // and the reversed, uppercased name is pushed back one character at a time.
        Stack<String> firstStack = new Stack<>();
        StringBuffer result = new StringBuffer();
        // 遍历字符串 , 当碰到 } 后开始出栈直到出现 { 一个完整的
        for (int i = 0; i < typeB.length(); i++) {
            String singleStr = typeB.substring(i, i + 1);
            if (singleStr.equals("}")) {
                // 出栈拼接
                StringBuffer temp = new StringBuffer();
                boolean flag = true;
                while (flag) {
                    // A '}' with no earlier '{' pops an empty stack and throws
                    // EmptyStackException.
                    String pop = firstStack.pop();
                    if (!pop.equals("{")) {
                        temp.append(pop);
                    } else {
                        flag = false;
                    }
                }
                // 大写处理
                String upperCase = temp.reverse().toString().toUpperCase();
                for (int j = 0; j < upperCase.length(); j++) {
                    // 回到栈中，等待后续处理
                    firstStack.push(upperCase.substring(j, j + 1));
                }
            } else {
                firstStack.push(singleStr);
            }
        }
        // Popping yields the characters last-first, so the buffer is reversed before it is
        // returned; for "/a/{b}" the pops give "B/a/" and the reverse gives "/a/B".
        for (int i = firstStack.size(); i > 0; i--) {
            result.append(firstStack.pop());
        }
        return result.reverse().toString();
    }

    /**
     * The empty check comes before the brace check, so a templated path with no parameters still
     * yields an A call with its braces kept, such as GetA("/u/{id}",""). With parameters and no
     * braces, each non-header parameter becomes "name=" in a query string.
     */
    private static String dealGetAndDeleteMethod(String requestMappingPattern, List<ResolvedMethodParameter> parameters, String methodType) {
        int size = parameters.size();
        if (size == 0) {
            // 不需要拼接URL参数
            return methodType + "A(\"" + requestMappingPattern + "\",\"\")";
        }
        // 类型B的URI
        else if (requestMappingPattern.contains("{")) {
            // Only the path is rewritten; the query argument stays empty even though parameters
            // exist.
            return methodType + "B(\"" + dealTypeBURI(requestMappingPattern) + "\",\"\")";
        } else {
            // 需要拼接参数
            StringBuffer suffix = new StringBuffer();
            //?id=&name=
            parameters.forEach(p -> {
                // Each parameter must have a default name, since get() on an absent Guava Optional
                // throws. Header parameters are left out, as in the POST and PUT query.
                if (!p.hasParameterAnnotation(RequestHeader.class)) {
                    suffix.append("&" + p.defaultName().get() + "=");
                }
            });
            // Drops the leading '&'. When every parameter is a header the buffer is empty, nothing
            // is removed, and the query is just "?".
            suffix.delete(0, 1);
            return methodType + "A(\"" + requestMappingPattern + "\",\"?" + suffix.toString() + "\")";
        }
    }

    private static String dealPostAndPutMethod(OperationContext context,String methodType) {
        List<ResolvedMethodParameter> parameters = context.getParameters();
        String requestMappingPattern = context.requestMappingPattern();
        int size = parameters.size();
        if (size == 0) {
            // 不需要拼接 照正常的绑定就好
            return methodType+"A(\"" + requestMappingPattern + "\",\"\")";
        }
        // 类型B的URI
        else if (requestMappingPattern.contains("{")) {
            return methodType+"B(\"" + dealTypeBURI(requestMappingPattern) + "\",\"\")";
        } else {
            // 没有 @RequestBody 注解拼接URL参数
            boolean flag = false;
            // The loop does not stop at the first match; flag only records whether any parameter
            // has @RequestBody.
            for (int i = 0; i < parameters.size(); i++) {
                Optional<RequestBody> annotation = parameters.get(i).findAnnotation(RequestBody.class);
                if (annotation.isPresent()) {
                    flag = true;
                }
            }
            if (!flag) {
                StringBuffer pathParams = new StringBuffer();
                //?id=&name=
                context.operationBuilder().build().getParameters().forEach(p->{
                    if (!"header".equalsIgnoreCase(p.getParamType())) {
                        pathParams.append("&" + p.getName() + "=");
                    }
                });
                pathParams.delete(0, 1);
                return methodType+"A(\"" + requestMappingPattern + "\",\"?" + pathParams.toString() + "\")";
            }
            // 使用@RequestBody 转化为 Body 形式
            else {
                // Only parameters of type "body" are kept, and the get(0) below throws
                // IndexOutOfBoundsException when there is none.
                List<Parameter> params = context.operationBuilder().build().getParameters();
                // 只保留Body参数
                List<Parameter> paramList = params.stream().filter(p -> "body".equalsIgnoreCase(p.getParamType())).collect(Collectors.toList());

                // The body parameter is taken, wherever it is declared. It is rendered as its
                // capitalized name with its field list in braces, for example
                // "User{ \n\nId : int64,\nName : string}".
                Parameter param = paramList.get(0);
                StringBuffer result = new StringBuffer();
                result.append(toCamelName(param.getName()) + "{ \n");
                result.append(converterParamToBody(param));
                result.append("}");
                return methodType+"C(\"" + requestMappingPattern + "\"," + result.toString() + ")";
            }
        }
    }

    /**
     * Loads the body's class by its resolved type name and renders each declared field through
     * recursionParams. It passes the root class name so that fields of the root's own type stop
     * the recursion. If no class loads under that name, the exception is swallowed and the body
     * comes out empty.
     */
    private static StringBuffer converterParamToBody(Parameter parameter) {
        StringBuffer params = new StringBuffer();
        // get() on the Guava Optional throws when the parameter has no resolved type.
        String paramType = parameter.getType().get().getTypeName();
        try {
            Class<?> rootClass = Class.forName(paramType);
            Field[] declaredFields = rootClass.getDeclaredFields();
            Arrays.asList(declaredFields).forEach(field -> {
                recursionParams(field,params,paramType);
            });
        } catch (ClassNotFoundException e) {

        }
        // Removes the last comma in the buffer, which is the trailing one after the final field
        // entry.
        if (!StringUtils.isEmpty(params.toString())) {
            params.deleteCharAt(params.lastIndexOf(","));
        }
        return params;
    }


    /**
     *
     * @param field : 当前迭代的Field信息
     * @param params : 参数拼接到的容器
     * @param paramType ： 对象的Class路径，用以解决循环迭代问题
     */
    private static void recursionParams(Field field, StringBuffer params,String paramType) {
        // Appends one entry "\nName : goType," for the field, trying each case in turn: simple
        // type, array, List or Set, Map, then any other class. At the top level paramType is the
        // root class name. Nested calls instead pass the nested field's own type name, so in the
        // plain-object branch every nested object field matches it and is written as a reference
        // rather than expanded. A field that reaches the last branch with a class that cannot be
        // loaded appends nothing.
        Class<?> type = field.getType();

        String simpleName = type.getSimpleName();
        String typeName = type.getName();

        // 如果是简单类型 ： 基础类型及包装类
        if (isSimpleType(simpleName)) {
            // For example, a field "private long id" gives "\nId : int64,".
            params.append("\n" + toCamelName(field.getName()) + " : " + JavaTypeToGoType(simpleName) + ",");
            return;
        }

        // 判断是否是支持的Array类型
        if (isArrayType(typeName)) {
            //解决 []string 形式
            if (isSimpleArrayType(simpleName)) {
                // simpleName looks like "Long[]", and the part before the last '[' names the
                // element, so a Long[] field tags gives "\nTags : []int64{int64},".
                String goType = JavaTypeToGoType(simpleName.substring(0, simpleName.lastIndexOf("[")));
                params.append("\n" + toCamelName(field.getName()) + " : []" + goType + "{" + goType + "},");
                return;
            }
            try {
                // For an array field of the root class, paramType is the root class name, so this
                // test passes and the element class is expanded.
                if (!typeName.equalsIgnoreCase(paramType)) {
                    // The element class holds the fields; the array class itself has none.
                    Class<?> aClass = Class.forName(type.getComponentType().getName());
                    StringBuffer fieldParams = new StringBuffer();
                    Arrays.asList(aClass.getDeclaredFields()).forEach(f -> {
                        recursionParams(f,fieldParams,f.getType().getName());
                    });

                    // The entry looks like "\nItems : []Item{...}," with the element class's own
                    // field entries inside the braces.
                    params.append("\n" + toCamelName(field.getName()) + " : []" + simpleName.substring(0, simpleName.indexOf("[")) + "{" + fieldParams + "},");
                    return;
                }else {
                    // This branch is reached when the array's getName equals paramType, as it does
                    // for arrays inside nested classes, which pass their own type name; the
                    // element is named but not expanded.
                    params.append("\n" + toCamelName(field.getName()) + " : []" + simpleName.substring(0, simpleName.indexOf("[")) + "{" + simpleName.substring(0, simpleName.indexOf("[")) + "},");
                    return;
                }

            } catch (ClassNotFoundException e) {
                //如 TX[][]这种类型无法识别，继续按后续类型处理
                e.printStackTrace();
            }
        }

        // 如果是Set List
        if (isCollectionType(typeName)) {
            Type genericType = field.getGenericType();
            // A raw List or Set has no element type to read, so it becomes []interface{}.
            if (genericType == null || !(genericType instanceof ParameterizedType)) {
                params.append("\n" + toCamelName(field.getName()) + " : []interface{},");
                return;
            }
            //开始判断泛型type
            ParameterizedType pType = (ParameterizedType) genericType;
            //得到泛型里的class类型对象 Class<LiveTransaction>
            Type[] actualTypeArguments = pType.getActualTypeArguments();

            if (actualTypeArguments != null && actualTypeArguments.length > 0) {


                Type actualTypeArgument = actualTypeArguments[0];
                String argumentType = actualTypeArgument.getTypeName();
                // 嵌套的List
                if (argumentType.contains("java.util") && (argumentType.contains("List") || argumentType.contains("Set"))) {
                    // The element is read from the type name text between the first '<' and the
                    // first '>'. For example, List<List<Long>> yields "java.lang.Long" and the
                    // entry "\nIds : [][]int64{[int64]},".
                    String substring = argumentType.substring(argumentType.indexOf("<") + 1);
                    String truthStr = substring.substring(0, substring.indexOf(">"));
                    String truthSimpleName = truthStr.substring(truthStr.lastIndexOf(".") + 1);
                    if (isSimpleType(truthSimpleName)) {
                        String goType = JavaTypeToGoType(truthSimpleName);
                        params.append("\n" + toCamelName(field.getName()) + " : [][]" + goType + "{[" + goType + "]},");
                    } else {
                        try {
                            Class<?> aClass = Class.forName(truthStr);
                            if (truthStr.equalsIgnoreCase(paramType)) {
                                //解决自引用类型的无限递归
                                params.append("\n" + toCamelName(field.getName()) + " : [][]" + truthSimpleName + "{[" + truthSimpleName + "]},");
                            }else {
                                StringBuffer fieldParams = new StringBuffer();
                                Arrays.asList(aClass.getDeclaredFields()).forEach(f -> {
                                    recursionParams(f, fieldParams,f.getType().getName());
                                });
                                params.append("\n" + toCamelName(field.getName()) + " : [][]" + truthSimpleName + "{[" + truthSimpleName + "]},");
                            }
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                            // When no class loads under that name, the raw argument type name is
                            // written as the Go type.
                            params.append("\n" + toCamelName(field.getName()) + " : [][]" + argumentType + "{[" + argumentType + "]},");
                        }
                    }
                    return;
                }


                // A wildcard, type variable or generic element type is taken as the class it
                // resolves to.
                Class aClass = ResolvableType.forType(actualTypeArgument).resolve(Object.class);
                if (isSimpleType(aClass.getSimpleName())) {
                    String goType = JavaTypeToGoType(aClass.getSimpleName());
                    // For example, List<Integer> ids gives "\nIds : []int32{int32},".
                    params.append("\n" + toCamelName(field.getName()) + " : []" + goType + "{" + goType + "},");
                    return;
                }else if (aClass.getName().equalsIgnoreCase(paramType)) {
                    // 自引用类型 ,只生成一个类型引用的递归
                    params.append("\n" + toCamelName(field.getName()) + " : []" + aClass.getSimpleName() + "{["+aClass.getSimpleName()+"]},");
                    return;
                }else {
                    StringBuffer fieldParams = new StringBuffer();
                    Arrays.asList(aClass.getDeclaredFields()).forEach(classField -> {
                        recursionParams(classField, fieldParams,classField.getType().getName());
                    });
                    String simplePName = aClass.getSimpleName();
                    String goType = JavaTypeToGoType(simplePName);
                    // A BigDecimal element maps to string here even though isSimpleType rejects
                    // it; any other unmapped class keeps its simple name.
                    if ("unknown".equalsIgnoreCase(goType)) {
                        goType = simplePName;
                    }
                    params.append("\n" + toCamelName(field.getName()) + " : []" + goType + "{" + fieldParams + "},");
                    return;
                }

            }
        }

        // 判断是否是Map类型
        if (isMapCollection(typeName)) {
            Type genericType = field.getGenericType();

            // A raw Map skips this block and falls through to the plain-object branch.
            if (genericType != null && genericType instanceof ParameterizedType) {
                //如果是泛型参数的类型
                ParameterizedType pType = (ParameterizedType) genericType;
                //得到泛型里的class类型对象 Class<LiveTransaction>
                Type[] actualTypeArguments = pType.getActualTypeArguments();
                if (actualTypeArguments != null && actualTypeArguments.length > 0) {
                    // The key must be a concrete class; a generic value is taken as the class it
                    // resolves to. Map<String, Long> gives "map[string]int64{}".
                    Class aClass = (Class)actualTypeArguments[0];
                    String aName = JavaTypeToGoType(aClass.getSimpleName());
                    if ("unknown".equalsIgnoreCase(aName)) {
                        aName = aClass.getSimpleName();
                    }
                    // The value can be any type, and it is resolved with the same Object fallback
                    // as in the collection branch.
                    Class bClass = ResolvableType.forType(actualTypeArguments[1]).resolve(Object.class);
                    String bName = JavaTypeToGoType(bClass.getSimpleName());
                    if ("unknown".equalsIgnoreCase(bName)) {
                        bName = bClass.getSimpleName();
                    }
                    // Map<String, List<Long>> resolves the value to List, which is unmapped, so it
                    // is written by its simple name as "map[string]List{}".
                    params.append("\n" + toCamelName(field.getName()) + " : map["+aName+"]"+bName+"{},");
                    return;
                }
            }
        }

        // 如果都不是上述类型，则默认为对象类型
        try {
            Class<?> aClass = Class.forName(typeName);
            // An Object field has no fields worth walking, so it becomes interface{}.
            if (aClass.equals(Object.class)) {
                params.append("\n" + toCamelName(field.getName()) + " : interface{},");
                return;
            }
            // 解决自引用类型，不然会发生无限递归
            if (aClass.getName().equalsIgnoreCase(paramType)) {
                // The field is written as a slice of its own type, for example "\nParent :
                // []Node{Node},", instead of walking the same class again.
                params.append("\n" + toCamelName(field.getName()) + " : []" + aClass.getSimpleName() + "{"+aClass.getSimpleName()+"},");
                return;
            }else {
                StringBuffer fieldParams = new StringBuffer();
                Arrays.asList(aClass.getDeclaredFields()).forEach(f -> {
                    recursionParams(f, fieldParams,f.getType().getName());
                });

                // A nested object's entry holds only its field entries and no type name, for
                // example "\nAddr : {\nCity : string,},".
                params.append("\n" + toCamelName(field.getName()) + " : {" + fieldParams + "},");
                return;
            }
        } catch (ClassNotFoundException e) {
            // The stack trace is printed and the field is left out of the output.
            e.printStackTrace();
        }
    }

    /**
     * Capitalizes only the first character, so "userName" becomes "UserName"; null or empty input
     * comes back unchanged.
     */
    private static String toCamelName(String originName) {
        if (!StringUtils.isEmpty(originName)) {
            String upperCase = originName.substring(0, 1).toUpperCase();
            originName = upperCase + originName.substring(1);
        }
        return originName;
    }

    /**
     * Case is ignored, so a primitive name and its boxed name both match. String and Date are the
     * only other names accepted, and BigDecimal is not among them.
     */
    public static boolean isSimpleType(String typeName) {
        boolean flag = false;
        if (typeName.equalsIgnoreCase("int") ||
                typeName.equalsIgnoreCase("Integer") ||
                typeName.equalsIgnoreCase("byte") ||
                typeName.equalsIgnoreCase("Byte") ||
                typeName.equalsIgnoreCase("long") ||
                typeName.equalsIgnoreCase("Long") ||
                typeName.equalsIgnoreCase("double") ||
                typeName.equalsIgnoreCase("Double") ||
                typeName.equalsIgnoreCase("float") ||
                typeName.equalsIgnoreCase("Float") ||
                typeName.equalsIgnoreCase("char") ||
                typeName.equalsIgnoreCase("Character") ||
                typeName.equalsIgnoreCase("short") ||
                typeName.equalsIgnoreCase("Short") ||
                typeName.equalsIgnoreCase("boolean") ||
                typeName.equalsIgnoreCase("Boolean") ||
                typeName.equalsIgnoreCase("String") ||
                typeName.equalsIgnoreCase("Date")) {
            flag = true;
        }
        return flag;
    }


    /**
     * True for any name containing '['. The Class.getName() of an array class always starts with
     * '[', as in "[I" or "[Ljava.lang.String;".
     */
    public static boolean isArrayType(String typeName) {
        boolean flag = false;
        if (typeName.contains("[")) {
            flag = true;
        }
        return flag;
    }

    /**
     * Matches Class.getSimpleName() forms such as "int[]" with one dimension only, so "int[][]"
     * goes to the element-class path instead.
     */
    public static boolean isSimpleArrayType(String typeName) {
        boolean flag = false;
        if (typeName.equalsIgnoreCase("int[]") ||
                typeName.equalsIgnoreCase("Integer[]") ||
                typeName.equalsIgnoreCase("byte[]") ||
                typeName.equalsIgnoreCase("Byte[]") ||
                typeName.equalsIgnoreCase("long[]") ||
                typeName.equalsIgnoreCase("Long[]") ||
                typeName.equalsIgnoreCase("double[]") ||
                typeName.equalsIgnoreCase("Double[]") ||
                typeName.equalsIgnoreCase("float[]") ||
                typeName.equalsIgnoreCase("Float[]") ||
                typeName.equalsIgnoreCase("char[]") ||
                typeName.equalsIgnoreCase("Character[]") ||
                typeName.equalsIgnoreCase("short[]") ||
                typeName.equalsIgnoreCase("Short[]") ||
                typeName.equalsIgnoreCase("boolean[]") ||
                typeName.equalsIgnoreCase("Boolean[]") ||
                typeName.equalsIgnoreCase("String[]")) {
            flag = true;
        }
        return flag;
    }

    /**
     * A substring test on the class name, so java.util.ArrayList, LinkedList and HashSet all
     * qualify, as does any java.util name that merely contains List or Set.
     */
    public static boolean isCollectionType(String typeName) {
        boolean flag = false;
        if (typeName.contains("java.util") && (typeName.contains("Set") || typeName.contains("List"))) {
            flag = true;
        }
        return flag;
    }

    /**
     * The same substring test with "Map", which java.util.HashMap or TreeMap pass; recursionParams
     * checks for collections before maps.
     */
    public static boolean isMapCollection(String typeName) {
        boolean flag = false;
        if (typeName.contains("java.util") && typeName.contains("Map")) {
            flag = true;
        }
        return flag;
    }


    /**
     * Java 类型转Go类型
     */
    public static String JavaTypeToGoType(String javaType) {
        // Sizes follow Java's fixed widths: int is 32 bits, byte 8, short 16 and long 64, and char
        // is an unsigned 16-bit value, hence uint16.
        if ("int".equalsIgnoreCase(javaType) || "Integer".equalsIgnoreCase(javaType)) {
            return "int32";
        }

        if ("byte".equalsIgnoreCase(javaType) || "Byte".equalsIgnoreCase(javaType)) {
            return "int8";
        }

        if ("short".equalsIgnoreCase(javaType) || "Short".equalsIgnoreCase(javaType)) {
            return "int16";
        }

        if ("long".equalsIgnoreCase(javaType) || "Long".equalsIgnoreCase(javaType)) {
            return "int64";
        }

        if ("char".equalsIgnoreCase(javaType) || "Character".equalsIgnoreCase(javaType)) {
            return "uint16";
        }

        if ("float".equalsIgnoreCase(javaType) || "Float".equalsIgnoreCase(javaType)) {
            return "float32";
        }

        if ("double".equalsIgnoreCase(javaType) || "Double".equalsIgnoreCase(javaType)) {
            return "float64";
        }

        if ("boolean".equalsIgnoreCase(javaType) || "Boolean".equalsIgnoreCase(javaType)) {
            return "bool";
        }

        if ("String".equalsIgnoreCase(javaType)) {
            return "string";
        }

        if ("Date".equals(javaType)) {
            return "time.Time";
        }

        if ("BigDecimal".equalsIgnoreCase(javaType)) {
            return "string";
        }

        return "unknown";
    }

}
