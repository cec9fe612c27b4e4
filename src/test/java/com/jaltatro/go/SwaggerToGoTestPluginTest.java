/*
 * Runs HostApplication with the plugin on and reads each operation's description from /v2/api-docs
 * with JsonPath, then checks the Go test call rendered for each call form. Body operations also
 * carry an HTML link whose query holds URL-encoded Go structs. The tests decode that text, then
 * follow the link to check that the download endpoint returns the same text as a .go attachment.
 */
package com.jaltatro.go;

import com.jaltatro.go.host.HostApplication;
import com.jayway.jsonpath.JsonPath;

import java.net.URI;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

@SpringBootTest(classes = HostApplication.class, properties = "swagger.go.enable=true")
@AutoConfigureMockMvc
class SwaggerToGoTestPluginTest {

    /**
     * Group 1 is the whole relative link, group 2 the encoded struct text up to the next &, group
     * 3 the file name up to the closing quote.
     */
    private static final Pattern LINK = Pattern.compile("href='(go/download\\?downloaStr=([^&]*)&fileName=([^']*))'");

    @Autowired
    private MockMvc mvc;

    private String description(String path, String method) throws Exception {
        // Fetches the docs afresh on each call and decodes them as UTF-8, since one description
        // holds non-ASCII text.
        String docs = mvc.perform(get("/v2/api-docs")).andReturn().getResponse().getContentAsString(UTF_8);
        // For example, this builds $.paths['/users/{id}'].get.description; bracket quoting keeps
        // the slashes and braces in the key from being parsed as JsonPath syntax.
        return JsonPath.read(docs, "$.paths['" + path + "']." + method + ".description");
    }

    private Matcher link(String path) throws Exception {
        Matcher link = LINK.matcher(description(path, "post"));
        // Asserting find first gives a named failure instead of an exception from group() when no
        // link is present.
        assertThat(link.find()).as("download link of " + path).isTrue();
        return link;
    }

    @Test
    void switchedOnEachOperationGetsTestFunction() throws Exception {
        assertThat(description("/users", "get")).startsWith("func TestApiFindUsers(t *testing.T) { \nresultdata := apiap.");
    }

    @Test
    void rendersEachFormOfCall() throws Exception {
        // Query parameters render with empty values, as ?name=&age=, and a path variable such as
        // {id} becomes ID.
        assertThat(description("/users", "get")).contains("apiap.GetA(\"/users\",\"?name=&age=\").ToJson()");
        assertThat(description("/users/{id}", "get")).contains("apiap.GetB(\"/users/ID\",\"\").ToString()");
        // The operation's own notes stay ahead of the generated function, separated by a newline.
        assertThat(description("/users/form", "post"))
                .startsWith("kept note\nfunc TestApiCreateUserForm")
                .contains("apiap.PostA(\"/users/form\",\"?name=\").ToJson()");
        // Nested Address renders inline as a struct literal and is repeated for the wildcard list
        // homes after []Address.
        String address = "{\nCity : string,\nZip : int32,}";
        assertThat(description("/users", "post")).contains("apiap.PostC(\"/users\",User{ \n\nId : int64,\nName : string,"
                + "\nTags : []string{string},\nAddress : " + address + ",\nHomes : []Address" + address + "}).ToJson()");
        // A body next to a query parameter still takes the body form PostC.
        assertThat(description("/users/tagged", "post")).contains("apiap.PostC(\"/users/tagged\",User{ \n\nId : int64,");
        assertThat(description("/users", "delete")).contains("apiap.DeleteA(\"/users\",\"?id=\").ToJson()");
        // PATCH gets a fixed message in place of a call, still followed by ToJson().
        assertThat(description("/users/{id}", "patch")).contains("apiap.该[PATCH]请求方式暂未收录,请自行编写Go测试.ToJson()");
    }

    @Test
    void requestBodyGetsStructsAndDownloadLink() throws Exception {
        Matcher link = link("/users");
        // Group 2 is URL-encoded, so it is decoded before checking struct names, Go types and json
        // tags.
        assertThat(URLDecoder.decode(link.group(2), UTF_8))
                .startsWith("type UserDto struct {")
                .contains("Address struct {", "Zip int `json:\"zip\"`", "Tags []string `json:\"tags\"`");
        assertThat(link.group(3)).isEqualTo("createUser");
        // The @Validated handler must get a link too.
        assertThat(URLDecoder.decode(link("/users/checked").group(2), UTF_8)).startsWith("type UserDto struct {");
    }

    @Test
    void downloadReturnsStructTextAsGoFile() throws Exception {
        Matcher link = link("/users");
        // URI.create passes the already-encoded query through so MockMvc does not encode it again.
        MockHttpServletResponse response = mvc.perform(get(URI.create("/" + link.group(1)))).andReturn().getResponse();
        assertThat(response.getHeader("Content-Disposition")).isEqualTo("attachment;filename=\"createUser.go\"");
        assertThat(response.getContentAsString(UTF_8)).isEqualTo(URLDecoder.decode(link.group(2), UTF_8));

        // A quote in fileName must come back escaped with a backslash inside the quoted filename.
        response = mvc.perform(get("/go/download").param("downloaStr", "x").param("fileName", "a\"b"))
                .andReturn().getResponse();
        assertThat(response.getHeader("Content-Disposition")).isEqualTo("attachment;filename=\"a\\\"b.go\"");
    }
}
