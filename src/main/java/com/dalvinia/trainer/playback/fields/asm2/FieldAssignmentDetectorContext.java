/*
 * Keeps the settings of automatic field detection as files in one folder and runs detection with
 * them. assignDataSources loads the ignored names and values, the dynamic names, the cached
 * equivalency rules and the detectors (built-in ones plus those of the enabled *.asm rule files).
 * It then passes all of them, with a parser registry configured from the same rule files, to
 * FieldAssignmentDetector. Text files hold one trimmed, non-blank UTF-8 item per line, and read
 * errors are logged rather than thrown.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistryConfiguration;
import com.webperfcenter.util.Debug;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.HTTPTestCase;

/**
 * The settings of automatic field detection, kept as preference files in the user's settings
 * folder: detection rules (*.asm property files), ignored field names and values, dynamically
 * named fields and field-name equivalency families; and running the detection with them.
 */
public class FieldAssignmentDetectorContext
{
    public FieldAssignmentDetectorContext()
    {
        // The default folder is the preferences file that SystemProperties gives for "asm".
        this(new File(SystemProperties.getPreferencesFile("asm")));
    }

    public FieldAssignmentDetectorContext(File directory)
    {
        _directory = directory;
    }

    public PreferenceFile getPreferenceFile(String name)
    {
        // Returns a new PreferenceFile for every call; the file does not need to exist yet.
        return new PreferenceFile(new File(_directory, name));
    }

    /** A new detection rule file named after the rule. */
    public PreferenceFile createPreferenceFile(String rule_name)
    {
        // Characters other than letters, digits, '_', '.' and '-' become '_', so "My rule/1"
        // becomes "My_rule_1.asm".
        return getPreferenceFile(rule_name.replaceAll("[^\\w.-]", "_") + RULE_SUFFIX);
    }

    /** Adds the lines of the file (one item a line) to the set. */
    public void loadIgnoreSet(PreferenceFile file, Set<String> set)
    {
        // Lines are added to the set as they are, so entries already in it stay and duplicates
        // merge.
        set.addAll(readLines(file));
    }

    public void saveIgnoreSet(PreferenceFile file, Collection<String> items) throws IOException
    {
        writeLines(file, items);
    }

    public FieldNameEquivalencyContext getEquivalencyContext()
    {
        // The file is read only on the first call; after that, the cached context is returned and
        // edited in place, and saveEquivalencyContext writes it back.
        if (_equivalency == null)
        {
            _equivalency = new FieldNameEquivalencyContext();
            for (String line : readLines(getPreferenceFile(EQUIVALENCY_FILE)))
            {
                String[] parts = line.split("\t");
                // Lines that do not split into exactly four tab-separated parts are dropped; any
                // flag other than "true" (ignoring case) counts as false.
                if (parts.length == 4)
                    _equivalency.addRule(parts[0], parts[1], parts[2], Boolean.parseBoolean(parts[3]));
            }
        }
        return _equivalency;
    }

    public void saveEquivalencyContext()
    {
        List<String> lines = new ArrayList<String>();
        for (String family : getEquivalencyContext().getFamilies())
            for (FieldNameEquivalencyContext.EquivalencyRule rule : getEquivalencyContext().getFamily(family))
                lines.add(family + "\t" + rule.getSourceValue() + "\t" + rule.getDestinationValue() + "\t" + rule.isRegex());
        try
        {
            writeLines(getPreferenceFile(EQUIVALENCY_FILE), lines);
        }
        catch (IOException e)
        {
            // A failed save is only logged, and the in-memory rules stay as they are.
            Debug.log.out("FieldAssignmentDetectorContext - unable to save the equivalency rules", e);
        }
    }

    /** The built-in detectors and those of the enabled detection rules. */
    public List<FieldAssignmentDetector> getAssignmentDetectorList()
    {
        // Built-in detectors come first, then rule detectors in the order the folder lists its
        // files.
        List<FieldAssignmentDetector> detectors = new ArrayList<FieldAssignmentDetector>(FieldAssignmentDetector.createDefaultDetectors());
        for (Properties rule : loadRules())
            detectors.addAll(loadDetector(rule, this));
        return detectors;
    }

    /**
     * The detectors a rule's properties describe: <code>detector</code> ("regex", or disabled),
     * <code>detector.name</code>, <code>search.pattern</code> (group 1 the name, group 2 the value),
     * <code>content_type.pattern</code> and <code>equivalency.families</code> (comma separated).
     *
     * @throws IllegalArgumentException when a setting is invalid
     */
    public static List<FieldAssignmentDetector> loadDetector(Properties props, FieldAssignmentDetectorContext context)
    {
        String kind = props.getProperty("detector");
        // A missing or blank kind, or one starting with "disabled:" (untrimmed), gives no
        // detector.
        if (kind == null || kind.trim().isEmpty() || kind.startsWith("disabled:"))
            return Collections.emptyList();
        // Any other kind throws, which also aborts getAssignmentDetectorList.
        if (!"regex".equals(kind.trim()))
            throw new IllegalArgumentException("detector: " + kind);
        String search = props.getProperty("search.pattern");
        if (search == null)
            throw new IllegalArgumentException("search.pattern is missing");
        String type = props.getProperty("content_type.pattern");
        String families = props.getProperty("equivalency.families");
        // The name defaults to "rule"; the content type pattern ignores case but the search
        // pattern does not; families split on commas with surrounding whitespace, so "a , b" gives
        // [a, b].
        return Collections.singletonList(new FieldAssignmentDetector(props.getProperty("detector.name", "rule"),
            type == null ? null : Pattern.compile(type, Pattern.CASE_INSENSITIVE), Pattern.compile(search),
            families == null ? null : Arrays.asList(families.split("\\s*,\\s*"))));
    }

    /** Detects the testcase's dynamic fields and assigns their sources with these settings. */
    public List<FieldFacade> assignDataSources(HTTPTestCase testcase)
    {
        // LinkedHashSet keeps the entries in file order.
        Set<String> names = new LinkedHashSet<String>(), values = new LinkedHashSet<String>();
        loadIgnoreSet(getPreferenceFile(IGNORED_NAMES_FILE), names);
        loadIgnoreSet(getPreferenceFile(IGNORED_VALUES_FILE), values);
        Map<String, Set<String>> dynamic = DynamicallyNamedField.createIdentityToDependantView(getPreferenceFile(DYNAMIC_NAMES_FILE));
        // The rule files are read again here to configure the parser registry from the same
        // properties the detectors came from.
        return FieldAssignmentDetector.assignDataSources(testcase, getAssignmentDetectorList(), names, values, getEquivalencyContext(),
            dynamic, new ParserRegistryConfiguration(loadRules().toArray(new Properties[0])).getParserRegistry());
    }

    /** The detection rule files of the folder. */
    public List<PreferenceFile> getRuleFiles()
    {
        List<PreferenceFile> rules = new ArrayList<PreferenceFile>();
        File[] files = _directory.listFiles((dir, name) -> name.endsWith(RULE_SUFFIX));
        // listFiles gives null when the folder is missing or cannot be read, and then the list is
        // empty.
        if (files != null)
            for (File file : files)
                rules.add(new PreferenceFile(file));
        return rules;
    }

    private List<Properties> loadRules()
    {
        List<Properties> rules = new ArrayList<Properties>();
        File[] files = _directory.listFiles((dir, name) -> name.endsWith(RULE_SUFFIX));
        if (files != null)
            for (File file : files)
            {
                Properties props = new Properties();
                try (InputStream in = new java.io.FileInputStream(file))
                {
                    props.load(in);
                    rules.add(props);
                }
                catch (IOException e)
                {
                    // An unreadable rule file is logged and skipped, and the other rules still
                    // load.
                    Debug.log.out("FieldAssignmentDetectorContext - unreadable rule " + file, e);
                }
            }
        return rules;
    }

    static List<String> readLines(PreferenceFile file)
    {
        List<String> lines = new ArrayList<String>();
        // A file without a source yields no lines.
        if (file.getSource() == null)
            return lines;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(file.getSource().openStream(), StandardCharsets.UTF_8)))
        {
            for (String line = in.readLine(); line != null; line = in.readLine())
                if (!line.trim().isEmpty())
                    lines.add(line.trim());
        }
        catch (IOException e)
        {
            Debug.log.out("FieldAssignmentDetectorContext - unreadable " + file.getSource(), e);
        }
        return lines;
    }

    static void writeLines(PreferenceFile file, Collection<String> lines) throws IOException
    {
        // The file's previous content is replaced; closing the writer flushes it before the stream
        // closes.
        try (OutputStream out = file.openDestination(); PrintWriter writer = new PrintWriter(new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8)))
        {
            for (String line : lines)
                writer.println(line);
        }
    }

    static final String RULE_SUFFIX = ".asm";
    static final String IGNORED_NAMES_FILE = "ignored_field_names.txt";
    static final String IGNORED_VALUES_FILE = "ignored_field_values.txt";
    static final String DYNAMIC_NAMES_FILE = "DynamicFieldNames.txt";
    static final String EQUIVALENCY_FILE = "FieldNameEquivalency.txt";

    private final File _directory;
    private FieldNameEquivalencyContext _equivalency;
}
