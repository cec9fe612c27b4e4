/*
 * Starts the same host with swagger.go.enable=false and checks that the docs still list /users but
 * hold no generated Go test function.
 */
package com.jaltatro.go;

import com.jaltatro.go.host.HostApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

@SpringBootTest(classes = HostApplication.class, properties = "swagger.go.enable=false")
@AutoConfigureMockMvc
class SwitchedOffTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void switchedOffNoOperationGetsTestFunction() throws Exception {
        String docs = mvc.perform(get("/v2/api-docs")).andReturn().getResponse().getContentAsString();
        // Matching /users first shows the docs were built, so the absent function text is not just
        // an empty response.
        assertThat(docs).contains("/users").doesNotContain("func TestApi");
    }
}
