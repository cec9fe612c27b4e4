/*
 * Exposes user endpoints for each HTTP method as stubs that do no storage. Each returns fixed or
 * echoed data, or nothing.
 */
package com.jaltatro.example;

import io.swagger.annotations.ApiOperation;

import java.util.Collections;
import java.util.List;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.*;

@RestController
public class UserController {

    @ApiOperation(value = "find users", notes = "Users whose name and age match.")
    @GetMapping("/users")
    public List<UserDto> findUsers(String name, Integer age) {
        // Always an empty list; name and age are bound but unused.
        return Collections.emptyList();
    }

    @GetMapping("/users/{id}")
    public String getUserName(@PathVariable Long id) {
        // For example, id 7 yields "user7".
        return "user" + id;
    }

    @PostMapping("/users/form")
    public UserDto createUserForm(String name) {
        UserDto user = new UserDto();
        user.setName(name);
        return user;
    }

    @PostMapping("/users")
    public UserDto createUser(@Validated @RequestBody UserDto user) {
        return user;
    }

    @PutMapping("/users/{id}")
    public UserDto updateUser(@PathVariable Long id, String name) {
        // Delegates to the form handler, so the path id is ignored and the reply carries only the
        // name, with id left null.
        return createUserForm(name);
    }

    @DeleteMapping("/users")
    public void deleteUser(Long id) {
    }

    @PatchMapping("/users/{id}")
    public void patchUser(@PathVariable Long id, String name) {
    }
}
