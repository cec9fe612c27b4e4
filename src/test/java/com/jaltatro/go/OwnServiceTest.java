/*
 * Checks that a host-defined ApiToGoTestService bean supplies the text in the generated API docs
 * in place of the default Go test function. The context joins HostApplication with a nested
 * configuration holding the override and switches the plugin on. It then reads /v2/api-docs
 * through MockMvc.
 */
package com.jaltatro.go;

import com.jaltatro.go.host.HostApplication;
import com.jaltatro.go.service.ApiToGoTestService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.web.servlet.MockMvc;

import springfox.documentation.spi.service.contexts.OperationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

@SpringBootTest(classes = {HostApplication.class, OwnServiceTest.OwnService.class}, properties = "swagger.go.enable=true")
@AutoConfigureMockMvc
class OwnServiceTest {

    @Configuration
    static class OwnService {
        @Bean
        public ApiToGoTestService ownGoTestService() {
            // Anonymous subclass that overrides only generatorTestFunc, so its output is the same
            // fixed string for any operation.
            return new ApiToGoTestService() {
                @Override
                public String generatorTestFunc(OperationContext context) {
                    return "own test func";
                }
            };
        }
    }

    @Autowired
    private MockMvc mvc;

    @Test
    void pluginUsesTheHostsOwnServiceBean() throws Exception {
        String docs = mvc.perform(get("/v2/api-docs")).andReturn().getResponse().getContentAsString();
        // The negative check fails if the default generator's text still appears next to the host
        // bean's text.
        assertThat(docs).contains("own test func").doesNotContain("func TestApi");
    }
}
