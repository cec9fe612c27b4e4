/*
 * Adds Go test samples to springfox API docs. It registers the operation plugin and a default
 * ApiToGoTestService, and serves the download that the plugin's links point to. The /go/download
 * handler takes the Go text passed in the downloaStr query parameter, URL-decodes it once more,
 * and returns its UTF-8 bytes as an attachment named after fileName with a ".go" suffix. The beans
 * share GoProperties, which is bound through @EnableConfigurationProperties.
 */
package com.jaltatro.go.config;

import com.jaltatro.go.plugin.SwaggerToGoTestPlugin;
import com.jaltatro.go.properties.GoProperties;
import com.jaltatro.go.service.ApiToGoTestService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Configuration
@EnableConfigurationProperties({GoProperties.class})
public class SwaggerSupportGoAutoConfiguration {

    // The order value ranks this plugin among other operation plugins. Because apply appends to
    // whatever notes already exist, its position decides which notes it sees.
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE+1020)
    public SwaggerToGoTestPlugin swaggerToGoTestPlugin(GoProperties goProperties,ApiToGoTestService apiToGoTestService){
        // The container hands in its ApiToGoTestService, whichever name the bean has, so an
        // application's own bean replaces the one below.
        return new SwaggerToGoTestPlugin(goProperties,apiToGoTestService);
    }

    // Created only when the context holds no other ApiToGoTestService bean, so an application's
    // own bean takes its place.
    @Bean
    @ConditionalOnMissingBean
    public ApiToGoTestService apiToGoTestService(){
        return new ApiToGoTestService();
    }

    /**
     * 下载go代码样例
     */
    @Controller
    class DownloadGoTest {

        @GetMapping("/go/download")
        public ResponseEntity<byte[]> downloadGoTest(String downloaStr , String fileName) throws IOException {

            // The parameter arrives already decoded once by Spring. URLDecoder then decodes it
            // again, and a '+' left in the text turns into a space at this step.
            downloaStr = URLDecoder.decode(downloaStr,"utf-8");
            //下载
            ByteArrayInputStream inputStream = new ByteArrayInputStream(downloaStr.getBytes(StandardCharsets.UTF_8));
            // For a ByteArrayInputStream, available() is the full remaining length, so this one
            // read copies every byte of the string into b.
            byte[] b = new byte[inputStream.available()];
            inputStream.read(b, 0, b.length);
            HttpHeaders headers = new HttpHeaders();
            // The octet-stream type and the attachment disposition make browsers save the body as
            // a file instead of showing it.
            headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            // A missing fileName is concatenated as "null", giving "null.go".
            headers.set(HttpHeaders.CONTENT_DISPOSITION, "attachment;filename=\"" + quoteFileName(fileName + ".go") + "\"");
            // The body is the raw UTF-8 text with no Go formatting or validation applied.
            return new ResponseEntity<>(b, headers, HttpStatus.OK);
        }

        /**
         * Removes control characters below 0x20 and DEL, then backslash-escapes double quotes and
         * backslashes, so the name cannot close the quoted filename early or break the header. For
         * example, a"b.go becomes a\"b.go.
         */
        private String quoteFileName(String name) {
            StringBuilder sb = new StringBuilder(name.length());
            for (char c : name.toCharArray()) {
                if (c < 0x20 || c == 0x7f) {
                    continue;
                }
                if (c == '"' || c == '\\') {
                    sb.append('\\');
                }
                sb.append(c);
            }
            return sb.toString();
        }
    }
}
