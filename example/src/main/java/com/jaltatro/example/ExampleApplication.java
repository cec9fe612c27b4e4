/*
 * Starts a Spring Boot web app with Swagger 2 documentation on; its one Docket has no API or path
 * selectors set, so springfox's defaults decide which handlers get documented.
 */
package com.jaltatro.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

@SpringBootApplication
@EnableSwagger2
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public Docket docket() {
        // Swagger 2 is the only setting given, so every other Docket option keeps its default.
        return new Docket(DocumentationType.SWAGGER_2);
    }
}
