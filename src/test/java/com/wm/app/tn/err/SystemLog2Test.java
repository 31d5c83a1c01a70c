/*
 * Checks that SystemLog2 turns a facility and a message number into text, that logWarning writes
 * the formatted text to the server log, and that every text the main sources use exists. For the
 * source check, each file under src/main/java has its comments stripped (string literals are
 * kept). CALL then finds calls that pass a facility and a number, and args() splits their
 * arguments. count() resolves an array argument to its element count. The results gather in a map
 * from "facility/number" to the argument counts callers pass, which is finally compared with the
 * placeholder count MessageFormat reads from each text.
 */
package com.wm.app.tn.err;

import com.wm.app.b2b.server.Server;
import com.wm.app.tn.TestHome;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SystemLog2Test {

    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
    }

    @Test
    void formatsTextsOfTwoFacilitiesWithTheirArguments() {
        // clientFormat takes its arguments as a String array, while serverFormat and format take
        // them as trailing arguments.
        assertEquals("The TNS tables of the database have the wrong version: expected v1, found v2.",
                SystemLog2.clientFormat(0, 4011, new String[] {"TNS", "v1", "v2"}));
        assertEquals("Document d1 delivered. Delivery ID: j1", SystemLog2.serverFormat(5, 4049, "d1", "j1"));
        assertEquals("Either a or b must be supplied.  Please supply one of these values.",
                SystemLog2.format(2, 1043, "a", "b"));
        // '' in a bundle text is one quote once formatted
        assertEquals("Registered TN's XML content handler.", SystemLog2.format(2, 1045));
        // '{' and '}' in a bundle text are braces once formatted
        assertEquals("An error occurred while deleting the application {applicationID=a1} for the partner {partnerID=p1}"
                + " in the associated API Gateway instance.", SystemLog2.clientFormat(2, 26047, new String[] {"a1", "p1"}));
    }

    @Test
    void unknownNumberThrowsAndUnknownFacilityGivesNull() {
        assertThrows(MissingResourceException.class, () -> SystemLog2.clientFormat(2, 99999));
        assertThrows(MissingResourceException.class, () -> SystemLog2.serverFormat(5, 1, "x"));
        // An unknown facility yields null, while an unknown number in a known facility throws.
        assertNull(SystemLog2.serverFormat(9, 4011));
    }

    @Test
    void journalEntryCarriesTheFormattedText() throws Exception {
        String docId = "doc" + System.nanoTime();
        SystemLog2.logWarning(5, 4027, new String[] {docId, "svc:x", "boom"});
        // The line is found by its ending, which carries the facility and number tag, so the
        // timestamp and other prefixes do not matter.
        Path log = new File(Server.getHomeDir(), "logs/server.log").toPath();
        assertTrue(Files.readAllLines(log, StandardCharsets.UTF_8).stream().anyMatch(
                l -> l.endsWith("[TNS.0005.4027] (2) Service svc:x failed for document " + docId + ": boom")));
    }

    // Forms that pass a facility and a number: SystemLog2's, MimeDataUtil.throwException,
    // EXMLException.fromResource and Import.createImportMessage(.., int code, print) (facility 2).
    private static final Pattern CALL = Pattern.compile(
            "(?<![\\w.])(SystemLog2\\s*\\.\\s*(clientFormat|serverFormat|format|getMessage|log|logCritical|logError"
                    + "|logWarning|logInfo|logDebug)|MimeDataUtil\\s*\\.\\s*throwException|EXMLException\\s*\\.\\s*"
                    + "fromResource|createImportMessage)\\s*\\(");
    private static final Pattern COMMENT = Pattern.compile("(?s)\"[^\"\\\\]*(\\\\.[^\"\\\\]*)*\"|'[^'\\\\]*(\\\\.[^'\\\\]*)*'|/\\*.*?\\*/|//[^\n]*");
    /**
     * Accepts a number, a quoted number or the FAC_GENERAL constant, which key() maps to facility
     * 2.
     */
    private static final Pattern NUM = Pattern.compile("\"?(\\d+)\"?|SystemLog2\\.FAC_GENERAL");
    // First-commit GeneralMsgRes texts with fewer placeholders than their callers pass
    private static final Set<String> FEWER = Set.of("2/1170", "2/27200", "2/27206");

    @Test
    void everyUsedNumberHasItsTextWithThePlaceholdersCallersPass() throws Exception {
        Map<String, Set<Integer>> used = new TreeMap<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            // Casting the method reference to Iterable lets the stream be walked with a for-each
            // loop.
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                // Comments (matches starting with "/") are dropped and literals are put back
                // unchanged; quoteReplacement keeps a "$" or "\" inside a literal from being read
                // as a group reference.
                String src = COMMENT.matcher(Files.readString(p)).replaceAll(r -> r.group().startsWith("/") ? "" : Matcher.quoteReplacement(r.group()));
                Matcher m = CALL.matcher(src);
                while (m.find()) {
                    // m.end() is just past the "(", where args starts reading.
                    List<String> a = args(src, m.end());
                    // Forms without group 2 keep only the part after the last non-word character,
                    // e.g. "MimeDataUtil . throwException" becomes "throwException";
                    // "createImportMessage" has none and stays whole.
                    String kind = m.group(2) == null ? m.group(1).replaceAll(".*\\W", "") : m.group(2);
                    // For log, the facility and number sit one argument later than for the other
                    // forms.
                    int f = kind.equals("log") ? 1 : 0;
                    int n;
                    if (kind.equals("createImportMessage")) {
                        // Only the six-argument form with a literal number in the fifth position
                        // is counted, always as facility 2 with no arguments.
                        if (a.size() != 6 || !a.get(4).matches("\\d+")) {
                            continue;
                        }
                        used.computeIfAbsent("2/" + a.get(4), k -> new TreeSet<>()).add(0);
                        continue;
                    }
                    // Calls whose facility or number is not a literal or the constant cannot be
                    // resolved and are skipped.
                    if (a.size() < f + 2 || !NUM.matcher(a.get(f)).matches() || !NUM.matcher(a.get(f + 1)).matches()) {
                        continue;
                    }
                    List<String> rest = a.subList(f + 2, a.size());
                    // arr is the element count of the first remaining argument if it is an array,
                    // -1 if it is not, and 0 when nothing follows the number.
                    int arr = rest.isEmpty() ? 0 : count(src, m.start(), rest.get(0));
                    switch (kind) {
                        case "throwException": n = arr; break;
                        case "fromResource": n = count(src, m.start(), a.get(4)); break;
                        case "getMessage": n = 0; break;
                        case "log": n = arr >= 0 ? arr : 1; break;
                        // An array that is the only remaining argument, or any array passed to a
                        // non-format method, gives its element count; otherwise each remaining
                        // argument counts once. Examples: serverFormat(5, 4049, "d1", "j1") gives
                        // 2, and clientFormat(0, 4011, new String[] {"TNS", "v1", "v2"}) gives 3.
                        default: n = arr >= 0 && (rest.size() == 1 || !kind.contains("ormat")) ? arr : rest.size();
                    }
                    used.computeIfAbsent(key(a.get(f)) + "/" + key(a.get(f + 1)), k -> new TreeSet<>()).add(n);
                }
                // ScheduledArchivingUtils formats the field name numbered by dtmsg (facility 0, no arguments)
                Matcher d = Pattern.compile("dtmsg = \"(\\d+)\"").matcher(src);
                while (d.find()) {
                    used.computeIfAbsent("0/" + d.group(1), k -> new TreeSet<>()).add(0);
                }
            }
        }
        List<String> wrong = new ArrayList<>();
        used.forEach((k, counts) -> {
            String[] fn = k.split("/");
            try {
                String text = SystemLog2.getMessage(Integer.parseInt(fn[0]), Integer.parseInt(fn[1]));
                // getFormatsByArgumentIndex has one entry per index up to the highest used, so a
                // text with {0} and {2} counts 3.
                int placeholders = new MessageFormat(text).getFormatsByArgumentIndex().length;
                // The TreeSet yields the smallest count passed first; the FEWER keys may have
                // fewer placeholders than that, but never more.
                if (placeholders != counts.iterator().next() && !(FEWER.contains(k) && placeholders < counts.iterator().next())) {
                    wrong.add(k + " has " + placeholders + " placeholders, callers pass " + counts);
                }
            } catch (MissingResourceException e) {
                wrong.add(k + " has no text");
            }
        });
        // Guards against a scan that silently matches almost nothing, which would make the check
        // below pass vacuously.
        assertTrue(used.size() > 400, "the scan found only " + used.size());
        assertEquals(List.of(), wrong);
    }

    private static String key(String numberOrConstant) {
        // "\"5\"" becomes "5", and the FAC_GENERAL constant becomes "2".
        return numberOrConstant.startsWith("SystemLog2") ? "2" : numberOrConstant.replace("\"", "");
    }

    /** The elements of an array argument (literal, null or a local array), or -1 if it is no array. */
    private static int count(String src, int at, String arg) {
        // A leading (Object[]) or (String[]) cast is stripped first.
        String a = arg.replaceFirst("^\\((Object|String)\\[\\]\\)\\s*", "");
        if (a.equals("null")) {
            return 0;
        }
        if (a.matches("\\w+")) {
            // For a plain name, the last String[] or Object[] declaration of that name before the
            // call supplies the initializer; with no such declaration the name stays as it is, the
            // literal match fails, and -1 is returned.
            Matcher d = Pattern.compile("(String|Object)\\s*\\[\\]\\s*" + a + "\\s*=\\s*([^;]*);").matcher(src.substring(0, at));
            String init = null;
            while (d.find()) {
                init = d.group(2).trim();
            }
            a = init == null ? a : init;
        }
        Matcher lit = Pattern.compile("(?s)(new\\s+(String|Object)\\s*\\[\\s*\\]\\s*)?\\{(.*)\\}").matcher(a);
        if (!lit.matches()) {
            return -1;
        }
        // Appending ")" makes args stop at the end of the literal; e.g. "{a, f(b, c)}" yields the
        // arguments "a" and "f(b, c)", so 2.
        return lit.group(3).isBlank() ? 0 : args(lit.group(3) + ")", 0).size();
    }

    /** The top-level arguments of the call whose "(" ends just before from. */
    private static List<String> args(String src, int from) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (int i = from; i < src.length(); i++) {
            char c = src.charAt(i);
            // Quoted literals are copied whole, stepping over escaped characters, so commas and
            // parentheses inside them never split or nest.
            if (c == '"' || c == '\'') {
                int j = i + 1;
                while (src.charAt(j) != c) {
                    j += src.charAt(j) == '\\' ? 2 : 1;
                }
                cur.append(src, i, j + 1);
                i = j;
                continue;
            }
            if (depth == 0 && (c == ')' || c == ',')) {
                // An empty call "()" yields no arguments, while an empty piece after a comma is
                // still kept.
                if (c == ',' || cur.toString().trim().length() > 0 || !out.isEmpty()) {
                    out.add(cur.toString().trim());
                }
                if (c == ')') {
                    return out;
                }
                cur.setLength(0);
                continue;
            }
            // Only brackets outside quotes change the depth, so commas inside nested calls,
            // indexes or array literals stay within one argument.
            depth += c == '(' || c == '[' || c == '{' ? 1 : c == ')' || c == ']' || c == '}' ? -1 : 0;
            cur.append(c);
        }
        return out;
    }
}
