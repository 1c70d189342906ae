/*
 * Checks the parser that splits an ObjectName string into a domain, an ordered property map and a
 * property-list-pattern flag, and rebuilds the same text from them. The first test covers accepted
 * forms, the second a list of strings that must each be rejected.
 */
package cern.accsoft.commons.util.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.MalformedObjectNameException;

import org.junit.jupiter.api.Test;

class NameParserTest {

    @Test
    void parsesDomainAndPropertiesInOrder() throws Exception {
        // The value of x is "a b\",c": an escaped quote and a comma inside quotes, kept with its
        // quotes and escapes.
        NameParser.Name name = NameParser.parseName("d:k=v,x=\"a b\\\",c\",empty=,*");

        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("k", "v");
        expected.put("x", "\"a b\\\",c\"");
        expected.put("empty", "");
        assertEquals("d", name.getDomainName());
        // Map equality ignores key order; order is checked by the toString round trip below.
        assertEquals(expected, name.getProperties());
        assertTrue(name.isPropertyListPattern());
        assertEquals("d:k=v,x=\"a b\\\",c\",empty=,*", name.toString());

        // Wildcards are accepted in the domain and in an unquoted value, and a repeated key keeps
        // its last value.
        NameParser.Name plain = NameParser.parseName("d*?:k=v?,k=w");
        assertEquals("d*?", plain.getDomainName());
        assertEquals(Map.of("k", "w"), plain.getProperties());
        assertFalse(plain.isPropertyListPattern());
        // An empty string parses to domain "*".
        assertEquals("*", NameParser.parseName("").getDomainName());
    }

    @Test
    void rejectsMalformedNames() {
        // Each entry breaks one rule, for example "d:*,*" repeats the wildcard, "d:k=\"\\x\"" has
        // an unknown escape inside quotes, and "d:k=a:b" has an unquoted colon.
        for (String malformed : new String[] { "k=v", "d:", "d", "d:*,*", "d:*x", "d:=v", "d:k", "d:k*=v",
                "d:k=\"v", "d:k=\"\\x\"", "d:k=\"v\"x", "d:k=v,", "d:k=a:b", "d:k=\"a\nb\"", "a\nb:k=v" }) {
            assertThrows(MalformedObjectNameException.class, () -> NameParser.parseName(malformed), malformed);
        }
        // Null fails with NullPointerException rather than MalformedObjectNameException.
        assertThrows(NullPointerException.class, () -> NameParser.parseName(null));
    }
}
