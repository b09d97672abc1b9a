/*
 * Tests automatic assignment of data sources to request fields over a recorded two-page test case,
 * and the parser registry built from a parser rule. transaction() builds a request/response pair
 * from literal lines with a fixed Host header and a text/html response. queryField() walks a
 * transaction's request field tree down to a named query parameter. The first test runs the
 * default detectors and then replays the second request with a new cookie value, to show the
 * assignment taking effect.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.CookieValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.fields.ComponentFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistryConfiguration;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

class FieldAssignmentDetectorTest
{
    /**
     * A null set_cookie leaves out the Set-Cookie header; the request body is always empty.
     */
    private static HttpTransaction transaction(String request_line, String set_cookie, String body) throws Exception
    {
        HeaderSet request_headers = new HeaderSet();
        request_headers.addHeader("Host", "127.0.0.1");
        HttpTransaction txn = new HttpTransaction();
        txn.setRequest(new HttpRequest(RequestLine.parse(request_line), request_headers, new MessageBody(new byte[0])));
        HeaderSet response_headers = new HeaderSet();
        response_headers.addHeader("Content-Type", "text/html");
        if (set_cookie != null)
            response_headers.addHeader("Set-Cookie", set_cookie);
        txn.setResponse(new HttpResponse(StatusLine.parse("HTTP/1.1 200 OK"), response_headers, new MessageBody(body.getBytes(StandardCharsets.UTF_8))));
        return txn;
    }

    private static NameValueFieldFacade queryField(HttpTransaction txn, String name)
    {
        // Goes from the URL through the "PATHQUERY" component to the "QUERY" children and returns
        // the first field whose display name matches; the casts fail if the tree has another
        // shape.
        ComponentFieldFacade pathquery = (ComponentFieldFacade)new HttpRequestFieldFacade(txn).getUrl().getComponents().get("PATHQUERY");
        for (FieldFacade field : pathquery.getComponents().get("QUERY").getChildren())
            if (field.getDisplayName().equals(name))
                return (NameValueFieldFacade)field;
        throw new AssertionError("no query field " + name);
    }

    @Test
    void sessionIdFromACookieIsAssignedAndIgnoredFieldsAreLeftAlone() throws Exception
    {
        // The login response sets a JSESSIONID cookie and carries a hidden token field, and the
        // second request repeats both values in its query.
        HttpTransaction login = transaction("GET /login HTTP/1.1", "JSESSIONID=a1b2c3d4e5; Path=/",
            "<form><input type=\"hidden\" name=\"token\" value=\"tok12345\"></form>");
        HttpTransaction app = transaction("GET /app?jsessionid=a1b2c3d4e5&token=tok12345 HTTP/1.1", null, "");
        HTTPTestCase testcase = new HTTPTestCase("tc");
        testcase.add(new WebPage(login));
        testcase.add(new WebPage(app));

        // The set holding "token" is the argument the test relies on to keep that field
        // unassigned.
        List<FieldFacade> assigned = FieldAssignmentDetector.assignDataSources(testcase, FieldAssignmentDetector.createDefaultDetectors(),
            Collections.singleton("token"), Collections.<String>emptySet(), new FieldNameEquivalencyContext(), null,
            new ParserRegistryConfiguration().getParserRegistry());

        // Only one field gets a source: jsessionid is tied to the cookie, while token keeps its
        // recorded author.
        assertEquals(1, assigned.size());
        Object session = queryField(app, "jsessionid").getNaturalValue().getCurrentSource(true);
        assertTrue(session instanceof CookieValueSource);
        assertEquals("JSESSIONID", ((CookieValueSource)session).getCookieName());
        assertEquals(AutomatedDataSourceAuthor.Recorded,
            DataSourceAnalyzer.getInitialAuthor(queryField(app, "token").getNaturalValue().getCurrentSource(true)));

        // On replay with another cookie value, the space in "new session" is form-encoded as "+"
        // in the query, and token keeps its recorded value.
        UserState state = new UserState();
        state.setCookieValue("JSESSIONID", "new session");
        // ISO-8859-1 maps each byte to one char, so the raw request bytes decode without error.
        String replayed = StandardCharsets.ISO_8859_1.decode(app.getRequestDataSource().getValue(state)).toString();
        assertTrue(replayed.startsWith("GET /app?jsessionid=new+session&token=tok12345 HTTP/1.1\r\n"), replayed);
    }

    @Test
    void aRuleForEveryContentTypeLeavesFormPostsToTheFormParser()
    {
        // The rule names the "nvp" parser with ";" as its field delimiter and gives no content
        // type, so it applies to every type.
        Properties rule = new Properties();
        rule.setProperty("parser", "nvp");
        rule.setProperty("parser.field_delimiters", ";");
        ParserRegistry registry = new ParserRegistryConfiguration(rule).getParserRegistry();

        // Form posts still get FORM_FIELDS, while text/plain gets the rule's parser; the
        // comparison relies on equals between two separately loaded parsers.
        assertEquals(ParserRegistry.FORM_FIELDS, registry.getParser("application/x-www-form-urlencoded"));
        assertEquals(ParserRegistryConfiguration.loadParser(rule), registry.getParser("text/plain"));
    }
}
