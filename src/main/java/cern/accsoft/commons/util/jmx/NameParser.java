/*
 * Splits a JMX object name string into a domain, ordered key properties and a flag for a
 * property-list wildcard. It follows the syntax rules that ObjectName enforces. parseName scans
 * the characters once: first up to the first ':' for the domain, then over key=value pairs
 * separated by commas. Quoted values are stored with their quotes and escapes intact. The result
 * is a Name, whose toString rebuilds "domain:k=v,...[,*]" in insertion order; MBeanRegistry parses
 * names this way and rebuilds them with a new domain and properties.
 */
package cern.accsoft.commons.util.jmx;

import cern.accsoft.commons.util.Assert;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.MalformedObjectNameException;

/**
 * Parses a JMX object name string into its domain name and key properties.
 */
public class NameParser {

    public static Name parseName(String name) throws MalformedObjectNameException, NullPointerException {

        // The domain is overwritten when the ':' is found; a name without a colon throws before it
        // is used.
        Name data = new Name("", new LinkedHashMap<String, String>(), false);

        if (name == null) {
            throw new NullPointerException("name cannot be null");
        }

        int len;
        if (name.length() == 0) {
            // An empty string is treated as "*:*": domain "*", no properties, and the pattern flag
            // set.
            name = "*:*";
        }
        char[] name_chars = name.toCharArray();
        len = name_chars.length;

        int index;
        // The labeled block lets the ':' case leave both the switch and the loop, with index just
        // past the colon.
        searchDomain: {
            for (index = 0; index < len; index++) {
                char c;
                switch (c = name_chars[index]) {
                case ':':
                    data.domainName = name.substring(0, index);
                    index++;
                    break searchDomain;
                // An '=' before any colon only requires that a colon follows somewhere; scanning
                // then resumes, so for "a=b:c=d" the domain is "a=b".
                case '=':
                    int i = index + 1;
                    for (;; i++) {
                        if ((i == len) || (name_chars[i] == ':')) {
                            break;
                        }
                    }

                    if (i == len) {
                        throw new MalformedObjectNameException("Domain part must be specified");
                    }
                    continue;
                case ',':
                case '*':
                case '?':
                    continue;
                case '\n':
                    throw new MalformedObjectNameException("Invalid character '\\n' in domain name");
                }
            }
        }

        // Reached when there is no colon or the colon is the last character.
        if (index == len) {
            throw new MalformedObjectNameException("Key properties cannot be empty");
        }

        // Each pass consumes either a '*' wildcard or one key=value pair together with the
        // separator after it.
        wildcardSearch: while (index < len) {
            char c = name_chars[index];

            if (c == '*') {
                if (data.propertyListPattern) {
                    throw new MalformedObjectNameException("Cannot have several '*' characters in pattern property list");
                } else {
                    data.propertyListPattern = true;
                    index++;
                    // A '*' must end the name or be followed by a comma, so "d:*,a=1" is accepted.
                    if ((index < len) && (name_chars[index] != ',')) {
                        throw new MalformedObjectNameException("Invalid character found after '*': end of name or ',' expected");
                    }
                    if (index == len) {
                        break wildcardSearch;
                    } else {
                        index++;
                        continue wildcardSearch;
                    }
                }
            }

            int fromIndex = index;

            if (name_chars[index] == '=') {
                throw new MalformedObjectNameException("Invalid key (empty)");
            }
            findKeyValuePair: {
                // Stops just past the first '=' or at the end; structural characters inside a key
                // throw.
                for (;; index++) {
                    char c1;
                    if (index >= len) {
                        break findKeyValuePair;
                    }
                    if ((c1 = name_chars[index]) == '=') {
                        // step past the '=' so that index points at the value
                        index++;
                        break findKeyValuePair;
                    }
                    switch (c1) {
                    case '\n':
                    case '*':
                    case ',':
                    case ':':
                    case '?':
                        String ichar = (c1 == '\n') ? "\\n" : "" + c1;
                        throw new MalformedObjectNameException(new StringBuilder().append("Invalid character '").append(ichar)
                                .append("' in key part of property").toString());
                    }
                }
            }
            // If the scan ran off the end without an '=', the character before index is not '='.
            if (name_chars[index - 1] != '=') {
                throw new MalformedObjectNameException("Unterminated key property part");
            }
            // Excludes the '='. For "d:ab=1", fromIndex is 2 and index is 5 after the '=', giving
            // a key length of 2.
            int keyLength = index - fromIndex - 1;

            int keyIndex = fromIndex;
            fromIndex = index;

            boolean quoted_value;
            int valueLength;
            // A leading double quote selects the quoted-value rules, where commas and colons may
            // appear inside the value.
            if ((index < len) && (name_chars[index] == '"')) {
                quoted_value = true;

                index++;
                findClosingQuotes: {
                    for (;; index++) {
                        char c1;
                        if (index >= len) {
                            break findClosingQuotes;
                        }
                        if ((c1 = name_chars[index]) == '"') {
                            break findClosingQuotes;
                        }
                        // A backslash consumes the next character, which must be one of the listed
                        // escapes; the escape stays in the stored value.
                        if (c1 == '\\') {
                            index++;
                            if (index == len) {
                                throw new MalformedObjectNameException("Unterminated quoted value");
                            }
                            switch (c1 = name_chars[index]) {
                            case 'n':
                            case '\\':
                            case '"':
                            case '*':
                            case '?':
                                break;
                            default:
                                throw new MalformedObjectNameException(new StringBuilder().append("Invalid escape sequence '\\")
                                        .append(c1).append("' in quoted value").toString());
                            }
                        } else if (c1 == '\n') {
                            throw new MalformedObjectNameException("Newline in quoted value");
                        }
                    }
                }
                if (index == len) {
                    throw new MalformedObjectNameException("Unterminated quoted value");
                }

                // Steps over the closing quote, so the length counts both quotes: for "x" in
                // quotes it is 3.
                index++;
                valueLength = index - fromIndex;
            } else {
                quoted_value = false;

                findNonQuotedValueEnd: {
                    for (;; index++) {
                        char c1;
                        if (index >= len) {
                            break findNonQuotedValueEnd;
                        }
                        if ((c1 = name_chars[index]) == ',') {
                            break findNonQuotedValueEnd;
                        }
                        switch (c1) {
                        case '\n':
                        case '"':
                        case ':':
                        case '=':
                            throw new MalformedObjectNameException(new StringBuilder().append("Invalid character '").append(c1)
                                    .append("' in value part of property").toString());
                        // Wildcards are allowed in unquoted values, which makes them value
                        // patterns.
                        case '*':
                        case '?':
                            break;
                        }
                    }
                }

                valueLength = index - fromIndex;
            }

            // index is now at the separator or the end; exactly one character left means a
            // trailing comma, or a stray final character after a quoted value.
            if (index == len - 1) {
                if (quoted_value) {
                    throw new MalformedObjectNameException(new StringBuilder().append("Invalid ending character `")
                            .append(name_chars[index]).append('\'').toString());
                }
                throw new MalformedObjectNameException("Invalid ending comma");
            }

            // Steps over the separator; past the end, this makes the loop condition fail.
            index++;

            // The value starts just after the '=' and keeps quotes when it was quoted.
            String keyValue = name.substring(keyIndex + keyLength + 1, keyIndex + keyLength + 1 + valueLength);
            String keyName = name.substring(keyIndex, keyIndex + keyLength);

            // A repeated key overwrites the earlier value but keeps its first position in the
            // LinkedHashMap.
            data.properties.put(keyName, keyValue);
        }
        return data;
    }

    /**
     * Parsed or rebuilt parts of a name; MBeanRegistry creates new instances to change the domain
     * or properties.
     */
    public static class Name {
        private String domainName;
        private LinkedHashMap<String, String> properties;
        private boolean propertyListPattern = false;

        public Name(String domainName, Map<String, String> properties, boolean propertyListPattern) {
            Assert.argNotNull(domainName, "Domain name");
            Assert.argNotNull(properties, "Property map");
            this.domainName = domainName;
            // Copies the given map, so later changes to the caller's map do not reach this Name.
            this.properties = new LinkedHashMap<String, String>(properties);
            this.propertyListPattern = propertyListPattern;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(domainName).append(":");
            if (properties.size() > 0) {
                for (Map.Entry<String, String> keyValue : properties.entrySet()) {
                    builder.append(keyValue.getKey()).append("=").append(keyValue.getValue()).append(",");
                }
                // Drops the comma after the last pair.
                builder.setLength(builder.length() - 1);
            }
            // For example, domain "app" with {type=X} and the flag set gives "app:type=X,*"; with
            // no properties it gives "app:*".
            if (propertyListPattern) {
                if (properties.size() > 0) {
                    builder.append(",");
                }
                builder.append("*");
            }
            return builder.toString();
        }

        public String getDomainName() {
            return domainName;
        }

        /**
         * Returns the internal map itself, so a caller's changes alter this Name.
         */
        public Map<String, String> getProperties() {
            return properties;
        }

        public boolean isPropertyListPattern() {
            return propertyListPattern;
        }
    }

}
