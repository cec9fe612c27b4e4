/*
 * Spring Boot app that the plugin tests start, with a plain Swagger 2 Docket and one controller
 * whose handlers exist only to be documented and return null or nothing. The handlers vary in HTTP
 * method, path variables, query parameters, notes and request bodies. The tests read back the text
 * generated for each from /v2/api-docs.
 */
package com.jaltatro.go.host;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.*;

import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * The host's part for the tests: a springfox app whose operations reach each form the plugin renders.
 */
@SpringBootApplication
@EnableSwagger2
public class HostApplication {

    @Bean
    public Docket docket() {
        return new Docket(DocumentationType.SWAGGER_2);
    }

    @RestController
    public static class UserController {

        @GetMapping("/users")
        public List<UserDto> findUsers(String name, Integer age) {
            return null;
        }

        @GetMapping("/users/{id}")
        public String getUser(@PathVariable Long id) {
            return null;
        }

        /**
         * The notes text is expected ahead of the generated function.
         */
        @ApiOperation(value = "form", notes = "kept note")
        @PostMapping("/users/form")
        public UserDto createUserForm(String name) {
            return null;
        }

        @PostMapping("/users")
        public UserDto createUser(@RequestBody UserDto user) {
            return null;
        }

        @PostMapping("/users/checked")
        public UserDto createCheckedUser(@Validated @RequestBody UserDto user) {
            return null;
        }

        /**
         * Mixes a query parameter with a body, so the tests can check which form is chosen.
         */
        @PostMapping("/users/tagged")
        public UserDto createTaggedUser(String tag, @RequestBody UserDto user) {
            return null;
        }

        @DeleteMapping("/users")
        public void deleteUser(Long id) {
        }

        /**
         * PATCH, which the tests expect to render as a fixed message in place of a call.
         */
        @PatchMapping("/users/{id}")
        public void patchUser(@PathVariable Long id) {
        }
    }
}
