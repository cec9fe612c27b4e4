/*
 * Turns a springfox OperationContext into Go source text. apiToStr gives struct definitions for
 * @RequestBody parameters: it fills a Podam-generated instance, serialises it with fastjson, and
 * hands the JSON and the simple class name to JavaInvokeJS. generatorTestFunc gives a Go test
 * function that calls the expression from MethodUtils.getMethodApi and ends in .ToJson() or
 * .ToString(), depending on the return type. A reflective walk, createStruct, maps Java fields to
 * Go field types, following nested types through shared visited and result sets. The class holds
 * no fields, so each call stands alone.
 */
package com.jaltatro.go.service;

import com.alibaba.fastjson.JSON;
import com.fasterxml.classmate.ResolvedType;
import com.google.common.base.Optional;
import com.jaltatro.go.utils.JavaInvokeJS;
import com.jaltatro.go.utils.MethodUtils;

import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.script.ScriptException;

import org.springframework.core.ResolvableType;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;

import springfox.documentation.service.ResolvedMethodParameter;
import springfox.documentation.spi.service.contexts.OperationContext;

import uk.co.jemos.podam.api.PodamFactory;
import uk.co.jemos.podam.api.PodamFactoryImpl;

public class ApiToGoTestService {

    /**
     * Returns a StringBuffer; the plugin calls toString on it.
     */
    public StringBuffer apiToStr(OperationContext context){
        StringBuffer result = new StringBuffer();
        result.append(generatorStructDomain(context));
        return result;
    }

    private String generatorStructDomain(OperationContext context){

        List<ResolvedMethodParameter> parameters = context.getParameters();

        StringBuffer result = new StringBuffer();
        for(int i=0; i<parameters.size(); i++){
            ResolvedMethodParameter parameter=parameters.get(i);
            List<Annotation> annotations = parameter.getAnnotations();
            // Parameters with no annotations at all are skipped before the @RequestBody lookup.
            if(annotations!=null && annotations.size() > 0) {
                // @RequestBody is found in any position, also behind another annotation.
                if(parameter.findAnnotation(RequestBody.class).isPresent()){
                    // Class.forName needs a loadable binary class name; a name it cannot load ends
                    // in the ClassNotFoundException branch.
                    String typeName = parameter.getParameterType().getTypeName();
                    PodamFactory factory = new PodamFactoryImpl();
                    Object o = null;
                    try {
                        // Podam fills the fields with generated values, so the JSON passed on
                        // carries sample data, not nulls.
                        o = factory.manufacturePojo(Class.forName(typeName));
                        // The simple name is the text after the last dot, so
                        // com.jaltatro.req.UserReq gives UserReq.
                        Object structs = JavaInvokeJS.invokeJs(JSON.toJSONString(o),typeName.substring(typeName.lastIndexOf(".")+1));
                        result.append(structs.toString());
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ScriptException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return  result.toString();
    }

    /**
     * Recursively emits a Go struct for typeName and for nested types whose names contain
     * "com.jaltatro". alreadyStruct holds visited names and structSet collects each finished
     * struct's text.
     */
    private StringBuffer createStruct(String typeName,
                                      Set<String> structSet,
                                      Set<String> alreadyStruct){

        StringBuffer result = new StringBuffer();

            // Marking the type before walking its fields stops endless recursion. For example, a
            // Node type with a Node field finds its own name already recorded.
            alreadyStruct.add(typeName);
            try {
                String simpleName = typeName.substring(typeName.lastIndexOf(".")+1);
                Class<?> aClass = Class.forName(typeName);

                // This header is appended only after Class.forName succeeds, so an unloadable name
                // leaves the buffer empty.
                result.append("\n type "+simpleName+" struct { \n" );
                Arrays.asList(aClass.getDeclaredFields()).forEach(field ->
                {
                    String fieldName= toCamelName(field.getName());
                    String fieldSimpleType=field.getType().getSimpleName();
                    String fieldType=field.getType().getName();

                    // The mapping reports "unknown" for types with no direct Go counterpart. Those
                    // fall through to the array, collection, map and custom-class branches.
                    String goType = MethodUtils.JavaTypeToGoType(fieldSimpleType);
                    if("unknown".equalsIgnoreCase(goType)){
                        if(MethodUtils.isArrayType(fieldSimpleType)){
                            if(MethodUtils.isSimpleArrayType(fieldSimpleType)){//基础类型数组

                                // The Java element name is everything before the first '['. For
                                // example, int[] gives int, which is mapped again and emitted as a
                                // Go slice.
                                String substring = fieldSimpleType.substring(0, fieldSimpleType.indexOf("["));
                                result.append("\n  "+fieldName+" []"+MethodUtils.JavaTypeToGoType(substring)+"  `json:\""+field.getName()+"\"`");

                            }else{
                                // Object arrays keep the Java simple name as the Go element type.
                                // Only element classes whose name contains com.jaltatro are walked
                                // for their own struct.
                                result.append("\n  "+fieldName+" []"+fieldSimpleType.substring(0, fieldSimpleType.indexOf("["))+"  `json:\""+field.getName()+"\"`");

                                String name = field.getType().getComponentType().getName();
                                if(name.contains("com.jaltatro") && !alreadyStruct.contains(name)){
                                    createStruct(name,structSet,alreadyStruct);
                                }

                            }
                        }else if(MethodUtils.isCollectionType(fieldType)){
                            // The element type comes from the generic signature; erasure leaves
                            // nothing usable in field.getType().
                            Type genericType = field.getGenericType();
                            if (null != genericType && genericType instanceof ParameterizedType) {
                                ParameterizedType pType = (ParameterizedType) genericType;
                                Type[] actualTypeArguments = pType.getActualTypeArguments();
                                if(actualTypeArguments!=null && actualTypeArguments.length > 0) {//是否存在泛型值
                                    Type actualTypeArgument = actualTypeArguments[0];
                                    String argumentType = actualTypeArgument.getTypeName();
                                    //是否为集合类型
                                    if(argumentType.contains("java.util") && (argumentType.contains("List") || argumentType.contains("Set"))){
                                        String substring = argumentType.substring(argumentType.indexOf("<")+1);
                                        String truthStr = substring.substring(0, substring.indexOf(">"));
                                        String truthSimpleName = truthStr.substring(truthStr.lastIndexOf(".")+1);
                                        if(isSimpleType(truthStr)){
                                            String go_Type = MethodUtils.JavaTypeToGoType(truthSimpleName);
                                            result.append("\n "+fieldName+" [][]"+go_Type+"  `json:\""+field.getName()+"\"`");
                                        }else {
                                            if(truthStr.contains("com.jaltatro")){

                                                try {
                                                    Class<?> a_Class = Class.forName(truthStr);
                                                    if(!alreadyStruct.contains(a_Class.getName())){
                                                        createStruct(a_Class.getName(),structSet,alreadyStruct);
                                                    }
                                                    result.append("\n "+fieldName+" [][]"+truthSimpleName+"  `json:\""+field.getName()+"\"`");

                                                } catch (ClassNotFoundException e) {
                                                    // When the element class cannot be loaded, the json
                                                    // tag falls back to the element's simple name, not
                                                    // the field name.
                                                    result.append("\n "+fieldName+" [][]"+truthSimpleName+"  `json:\""+truthSimpleName+"\"`");
                                                }

                                            }

                                        }
                                        //是否简单类型或自定义类
                                    }else if(isSimpleType(argumentType) || argumentType.contains("com.jaltatro")){
                                        // A wildcard or a further parameterised type is taken as the
                                        // class it resolves to.
                                        Class a_Class = ResolvableType.forType(actualTypeArgument).resolve(Object.class);
                                        // A simple element is mapped by its simple name. For
                                        // example, List<String> gives a slice whose element comes
                                        // from JavaTypeToGoType("String").
                                        if(isSimpleType(a_Class.getName())){
                                            String go_Type = MethodUtils.JavaTypeToGoType(a_Class.getSimpleName());
                                            result.append("\n  "+fieldName+" []"+go_Type+"  `json:\""+field.getName()+"\"`");
                                        }else{
                                            result.append("\n  "+fieldName+" []"+a_Class.getSimpleName()+"  `json:\""+field.getName()+"\"`");

                                            if(!alreadyStruct.contains(a_Class.getName())) {
                                                createStruct(a_Class.getName(),structSet,alreadyStruct);
                                            }
                                        }

                                    }

                                }

                            }else{//未声明泛型参数的集合
                                // A collection with no generic arguments is emitted as a slice of
                                // interface{}.
                                result.append("\n  "+fieldName+" []interface{}  `json:\""+field.getName()+"\"`");
                            }
                        }else if(MethodUtils.isMapCollection(fieldType)){
                            Type genericType = field.getGenericType();
                            if (null != genericType && genericType instanceof ParameterizedType) {
                                ParameterizedType pType = (ParameterizedType) genericType;

                                Type[] actualTypeArguments = pType.getActualTypeArguments();
                                if(actualTypeArguments!=null && actualTypeArguments.length > 0){
                                    // The key type is cast straight to Class and mapped by simple
                                    // name. When the mapping says "unknown", the Java simple name
                                    // is kept.
                                    Class a_Class = (Class) actualTypeArguments[0];
                                    String aName = MethodUtils.JavaTypeToGoType(a_Class.getSimpleName());
                                    if("unknown".equalsIgnoreCase(aName)){
                                        aName=a_Class.getSimpleName();
                                    }

                                    // Maps carry two type arguments, key at index 0 and value at
                                    // index 1. A generic value is taken as the class it resolves to.
                                    Class bClass = ResolvableType.forType(actualTypeArguments[1]).resolve(Object.class);
                                    String bName = MethodUtils.JavaTypeToGoType(bClass.getSimpleName());
                                    if("unknown".equalsIgnoreCase(bName)){
                                        bName=bClass.getSimpleName();
                                    }

                                    // Map fields never trigger a nested struct walk, and a map
                                    // without generic arguments emits no line.
                                    result.append("\n"+fieldName+"  map["+aName+"]"+bName+"  `json:\""+field.getName()+"\"`");

                                }


                            }

                        }else{//自定义类

                            // A custom class field takes the Java simple name as its Go type. A
                            // nested struct is generated only for com.jaltatro names not yet
                            // visited.
                            result.append("\n  "+fieldName+" "+fieldSimpleType+"  `json:\""+field.getName()+"\"`");

                            if(fieldType.contains("com.jaltatro") && !alreadyStruct.contains(fieldType)){
                                createStruct(fieldType,structSet,alreadyStruct);
                            }
                        }
                    }else{
                        result.append("\n  "+fieldName+" "+goType+"  `json:\""+field.getName()+"\"`");
                    }

                });

                // The closing brace is added after every field, so a struct's text is complete
                // only once all its fields have been walked.
                result.append("\n } \n");


            } catch (ClassNotFoundException e) {
            }



        // Nested types recurse during the field walk, so their text reaches structSet before the
        // enclosing struct's does. An unloadable type adds an empty string.
        structSet.add(result.toString());

        // The returned buffer holds only this type's struct; nested structs are reachable only
        // through structSet.
        return result;
    }

    /**
     * A case-insensitive match against primitives, their wrappers, String and their
     * one-dimensional arrays, all by fully qualified name. For example, java.lang.Long matches and
     * java.util.Date does not.
     */
    private boolean isSimpleType(String typeName){
        boolean flag=false;

        if(
             typeName.equalsIgnoreCase("int") ||
             typeName.equalsIgnoreCase("int[]") ||
             typeName.equalsIgnoreCase("java.lang.Integer") ||
             typeName.equalsIgnoreCase("java.lang.Integer[]") ||
             typeName.equalsIgnoreCase("byte") ||
             typeName.equalsIgnoreCase("java.lang.Byte") ||
             typeName.equalsIgnoreCase("byte[]") ||
             typeName.equalsIgnoreCase("java.lang.Byte[]") ||
             typeName.equalsIgnoreCase("long") ||
             typeName.equalsIgnoreCase("java.lang.Long") ||
                     typeName.equalsIgnoreCase("long[]") ||
                     typeName.equalsIgnoreCase("java.lang.Long[]") ||
             typeName.equalsIgnoreCase("double") ||
             typeName.equalsIgnoreCase("java.lang.Double") ||
                     typeName.equalsIgnoreCase("double[]") ||
                     typeName.equalsIgnoreCase("java.lang.Double[]") ||
             typeName.equalsIgnoreCase("float") ||
             typeName.equalsIgnoreCase("java.lang.Float") ||
                     typeName.equalsIgnoreCase("float[]") ||
                     typeName.equalsIgnoreCase("java.lang.Float[]") ||

             typeName.equalsIgnoreCase("char") ||
             typeName.equalsIgnoreCase("java.lang.Character") ||
                     typeName.equalsIgnoreCase("char[]") ||
                     typeName.equalsIgnoreCase("java.lang.Character[]") ||
             typeName.equalsIgnoreCase("short") ||
             typeName.equalsIgnoreCase("java.lang.Short") ||
                     typeName.equalsIgnoreCase("short[]") ||
                     typeName.equalsIgnoreCase("java.lang.Short[]") ||
             typeName.equalsIgnoreCase("boolean")||
             typeName.equalsIgnoreCase("java.lang.Boolean") ||
                     typeName.equalsIgnoreCase("boolean[]")||
                     typeName.equalsIgnoreCase("java.lang.Boolean[]")||
             typeName.equalsIgnoreCase("java.lang.String")||
                     typeName.equalsIgnoreCase("java.lang.String[]")


             ){
            flag=true;
        }
        return flag;
    }
    /**
     * Builds the Go package line and an import block for the helper package, log and testing.
     */
    private String generatorPackageAndImport(){
        String package_str="package test \n";
        String import_str = "import (\"github.com/yanyundata/woodpecker/apiUtils\" \n" +
                "\"log\" \n" +
                "\"testing\" \n" +
                ")";
        return package_str+import_str;
    }

    private String generatorTestInfo(OperationContext context){

        String header="//测试:";
        Optional<ApiOperation> annotation = context.findAnnotation(ApiOperation.class);
        if(annotation.isPresent()){
            String value = annotation.get().value();
            header=header+value;

        }

        String requestMappingPattern = context.requestMappingPattern();
        String methodType = context.httpMethod().name();

        String optionType="\n //访问方式:"+methodType;
        String optionPath="\n //访问路径: " + requestMappingPattern;

        return header+optionType+optionPath;
    }

    /**
     * The operation name gets its first letter upper-cased, so getUser yields func
     * TestApiGetUser(t *testing.T) followed by a single call line.
     */
    public String generatorTestFunc(OperationContext context){
        String fun_str="func TestApi";
        String name = context.getName();

        String camelName= toCamelName(name);

        fun_str=fun_str+camelName;
        fun_str=fun_str+"(t *testing.T) { \n" ;
        fun_str=fun_str + "resultdata := apiap."+generatorGoMethod(context);
        boolean flag=resultIsJSON(context);
        if(flag){
            fun_str=fun_str + ".ToJson()";
        }else{
            fun_str=fun_str + ".ToString()";
        }

        fun_str=fun_str + "\n }";

        return fun_str;
    }

    private String generatorGoMethod(OperationContext context){

        return MethodUtils.getMethodApi(context);
    }

    /**
     * Only the first character changes; null or empty input is returned as given, and the rest of
     * the name stays as it was.
     */
    private String toCamelName(String originName){

        if(!StringUtils.isEmpty(originName))
        {
            String upperCase = originName.substring(0, 1).toUpperCase();
            originName = upperCase + originName.substring(1);
        }

        return originName;
    }

    /**
     * Only primitives, their wrappers and String count as non-JSON; every other return type,
     * collections included, gets .ToJson().
     */
    private boolean resultIsJSON(OperationContext context){

        boolean flag=true;

        ResolvedType returnType = context.getReturnType();
        String typeName = returnType.getTypeName();

        if(
                typeName.equalsIgnoreCase("int") ||
                        typeName.equalsIgnoreCase("java.lang.Integer") ||
                        typeName.equalsIgnoreCase("byte") ||
                        typeName.equalsIgnoreCase("java.lang.Byte") ||
                        typeName.equalsIgnoreCase("long") ||
                        typeName.equalsIgnoreCase("java.lang.Long") ||
                        typeName.equalsIgnoreCase("double") ||
                        typeName.equalsIgnoreCase("java.lang.Double") ||
                        typeName.equalsIgnoreCase("float") ||
                        typeName.equalsIgnoreCase("java.lang.Float") ||


                        typeName.equalsIgnoreCase("char") ||
                        typeName.equalsIgnoreCase("java.lang.Character") ||
                        typeName.equalsIgnoreCase("short") ||
                        typeName.equalsIgnoreCase("java.lang.Short") ||
                        typeName.equalsIgnoreCase("boolean")||
                        typeName.equalsIgnoreCase("java.lang.Boolean") ||
                        typeName.equalsIgnoreCase("java.lang.String")

                ){
            flag=false;
        }
        return flag;
    }

}
