/*
 * Binds properties under the swagger.go prefix into one boolean, which stays false when the
 * property is absent.
 */
package com.jaltatro.go.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * swagger.go.enable=true turns the Go test plugin on.
 */
@ConfigurationProperties(prefix = "swagger.go")
public class GoProperties {

    private boolean enable;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
