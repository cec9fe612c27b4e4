/*
 * For each documented operation, builds Go text from ApiToGoTestService: a test function for the
 * operation and struct definitions for any @RequestBody parameter. It appends them to the
 * operation's notes, adding a link to /go/download whenever struct text exists. The GoProperties
 * enable flag switches the plugin on or off for every documentation type alike.
 */
package com.jaltatro.go.plugin;

import com.jaltatro.go.properties.GoProperties;
import com.jaltatro.go.service.ApiToGoTestService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.springframework.util.StringUtils;

import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.service.OperationBuilderPlugin;
import springfox.documentation.spi.service.contexts.OperationContext;

public class SwaggerToGoTestPlugin implements  OperationBuilderPlugin {

    private GoProperties goProperties;
    private ApiToGoTestService apiToGoTestService;

    public SwaggerToGoTestPlugin(GoProperties goProperties,ApiToGoTestService apiToGoTestService) {
        this.goProperties = goProperties;
        this.apiToGoTestService=apiToGoTestService;
    }

    @Override
    public void apply(OperationContext context) {

        // Struct text for the request-body parameters; it stays empty when the operation has no
        // @RequestBody parameter or every conversion failed.
        String info = apiToGoTestService.apiToStr(context).toString();
        String name = context.getName();

        String testFunc = apiToGoTestService.generatorTestFunc(context);

        // If encoding fails, the link carries an empty downloaStr.
        String encode = "";
        try {
            encode = URLEncoder.encode(info,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Building the operation is the only way shown to read the notes set so far. The builder
        // keeps its state and is edited further below.
        String notes = context.operationBuilder().build().getNotes();

        // Four cases. With no existing notes, the test function is joined to the link with
        // "<br/>". With existing notes, the test function follows them after a newline. The
        // download link appears only when struct text exists.
        if(StringUtils.isEmpty(notes)){//无接口描述
            if(!StringUtils.isEmpty(info)) {
                // The href is relative, so it resolves against the documentation page's URL. The
                // operation name goes in unencoded and becomes the downloaded file's base name.
                context.operationBuilder().notes(testFunc+"<br/>" +
                        "<a href='go/download?downloaStr="+encode+"&fileName="+name+"'>下载Go测试代码样例</a>");
            }else{
                context.operationBuilder().notes(testFunc);
            }

        }else {//存在接口描述
            if(!StringUtils.isEmpty(info)) {
                context.operationBuilder().notes(notes+"\n"+testFunc + "\n<a href='go/download?downloaStr="+encode+"&fileName="+name+"'>下载Go测试代码样例</a>");
            }else{
                context.operationBuilder().notes(notes+"\n"+testFunc);
            }
        }
    }

    @Override
    public boolean supports(DocumentationType delimiter) {
        // The documentation type is ignored; only the enable flag decides.
        return goProperties.isEnable();
    }
}
