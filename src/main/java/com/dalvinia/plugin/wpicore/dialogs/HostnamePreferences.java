/*
 * Works out which of a set of hostnames should be selected. It groups them into a tree by shared
 * domain suffixes and scores each one against saved include and exclude preferences, DNS-derived
 * relationships and an optional primary hostname. The constructor parses the hostnames and the
 * prior selection, builds the groups, then runs autoconfigure, which fills _selected. load and
 * setPrimaryHostname change state and rerun autoconfigure; setSelection records choices directly
 * without rerunning it. Callers walk the tree with getTopLevelElements, getChildren and
 * getGroupedParent, query selection state, and persist choices with store. Resolved addresses live
 * in a static table shared by all instances and read by Hostname.related and includeByDefault.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.Debug;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostnamePreferences {
  /**
   * Order matters: groups come only from the hostnames, and autoconfigure needs the hostnames, the
   * prior selection and the groups in place; preferences stay empty until load is called.
   */
  public HostnamePreferences(Collection<String> hostnames, Collection<String> selection) {
    _hostnames = parseAll(hostnames);
    _original_selections = parseAll(selection);
    _groups = createGroups(_hostnames);
    autoconfigure();
  }

  /**
   * Strength of a link reported by Hostname.related: DEFINITE for identical labels, a shared
   * address, or one name being a label-wise suffix of the other; PROBABLE when the suffixes differ
   * but one name contains the other's primary name; NONE otherwise.
   */
  public enum RelationshipCertainty {
    DEFINITE,
    PROBABLE,
    NONE
  }

  /**
   * True only when every hostname was in the original selection, the case where autoconfigure
   * computes rather than copies, and at least one hostname has no saved or inferred preference.
   */
  public boolean needsPreferredHostname() {
    return _original_selections.containsAll(_hostnames) &&
        !_known_preferences.containsAll(_hostnames);
  }

  /**
   * Returns -1 for an explicit exclude, 2 for an explicit include, 1 when only selected, and 0
   * otherwise; the exclude test runs first, so it wins if a name is in both sets.
   */
  public int priferredHostnameLikelihoodHint(String hostname) {
    if (_preferred_excludes.contains(new Hostname(hostname))) return -1;
    if (_preferred_includes.contains(new Hostname(hostname))) return 2;
    if (_selected.contains(new Hostname(hostname))) return 1;
    return 0;
  }

  public void autoconfigure() {
    /*
     * Note: _hostnames is all hostnames being configured
     * _original_selections is the list of all hostnames known to have been included previously
     * _groups is all grouped nodes (essentially, the non-leaves)
     * _preferred_includes is the list of user-preferred includes (loaded from properties)
     * _preferred_excludes is the list of user-preferred excludes (loaded from properties)
     * _known_preferences is a union set of _preferred_includes and _preferred_excludes
     * _primary_hostname is the hostname set as primary
     */
    _selected.clear();
    // If any hostname is missing from the prior selection, that selection is kept as is with no
    // DNS work, e.g. hostnames {a,b,c} with prior {a,b} yields {a,b}.
    if (!_original_selections.containsAll(_hostnames)) {
      _selected.addAll(_original_selections);
      return;
    }

    // Addresses must be cached before scoring, because includeByDefault and related read only
    // DNS_TABLE.
    buildDNSTable(_hostnames);
    HashMap<Hostname, Integer> group_scores = new HashMap<Hostname, Integer>();
    ArrayList<Hostname> includes = new ArrayList<Hostname>();
    ArrayList<Hostname> excludes = new ArrayList<Hostname>();

    // A pass repeats only after it adds a hostname to _known_preferences, so there are at most one
    // more pass than there are hostnames.
    boolean keep_looking = true;
    while (keep_looking) {
      keep_looking = false;
      group_scores.clear();
      includes.clear();
      excludes.clear();

      for (Hostname domain : _hostnames) {
        int good = countRelations(domain, _preferred_includes);
        int bad = countRelations(domain, _preferred_excludes);
        int group_points = 0;
        // Included when related preferred includes outnumber related excludes, on a tie when a
        // site-local address was resolved, or when the name is or relates to the primary hostname;
        // related(null) gives NONE, so an unset primary adds nothing.
        if (good >  bad ||
            good == bad && domain.includeByDefault() ||
            domain.equals(_primary_hostname) ||
            domain.related(_primary_hostname) != RelationshipCertainty.NONE) {
          includes.add(domain);
          group_points = +1;

          // MAX_VALUE means a DEFINITE link to a known preference, so the hostname takes on that
          // preference itself and the counts are redone.
          if (good == Integer.MAX_VALUE && !_known_preferences.contains(domain)) {
            _known_preferences.add(domain);
            _preferred_includes.add(domain);

            // adding a new user-preference changes the relation counts,
            // so we need to go back through and recalculate all of the considerations.
            keep_looking = true;
          }
        } else if (bad > good) {
          excludes.add(domain);
          group_points = -1;

          if (bad == Integer.MAX_VALUE && !_known_preferences.contains(domain)) {
            _known_preferences.add(domain);
            _preferred_excludes.add(domain);

            keep_looking = true;
          }
        }

        // Climbs to the outermost enclosing group so that points land only on top-level groups.
        while (getGroupedParent(domain) != null) {
          domain =  getGroupedParent(domain);
        }

        // After the climb, domain is either a top-level group or a hostname with no group; only
        // the former collects points.
        if (_groups.contains(domain)) {
          if (!group_scores.containsKey(domain)) group_scores.put(domain, 0);
          group_scores.put(domain, group_scores.get(domain) + group_points);
        }
      }
    }

    // Each scored top-level group decides for every hostname under it: a net positive score
    // includes all of them, a negative one excludes all, and zero drops them from both lists. For
    // example, members scoring +1, +1 and -1 total +1, so all three are included.
    for (Hostname group : _groups) {
      if (group_scores.get(group) == null) continue;

      for (Hostname domain : getSubdomainsOf(_hostnames, group)) {
        includes.remove(domain);
        excludes.remove(domain);

        if (group_scores.get(group).intValue() > 0) {
          includes.add(domain);
        } else if (group_scores.get(group).intValue() < 0) {
          excludes.add(domain);
        }
      }
    }
    // Explicit preferences override the computed lists, with excludes applied after includes. The
    // primary hostname is added last, so it is selected even when excluded.
    _selected.addAll(includes);
    _selected.removeAll(excludes);
    _selected.addAll(_preferred_includes);
    _selected.removeAll(_preferred_excludes);

    _selected.add(_primary_hostname);
  }

  /**
   * Steps up one label at a time and returns the nearest enclosing group, or null. It steps before
   * testing, so a group passed in yields its parent group, never itself.
   */
  public Hostname getGroupedParent(Hostname child) {
    while (child.length() > 0) {
      child = child.getDirectParent();

      if (_groups.contains(child)) {
        return child;
      }
    }
    return null;
  }

  /**
   * A group that passes the same checks as a hostname is unfamiliar when any hostname under it is
   * unfamiliar.
   */
  public boolean isUnfamiliar(Hostname d) {
    if (!_original_selections.containsAll(_hostnames)) return false; // all are familiar
    if (_known_preferences.contains(d)) return false;

    if (_primary_hostname != null && _primary_hostname.related(d) != RelationshipCertainty.NONE) return false;
    if (d.includeByDefault()) return false;

    if (_groups.contains(d)) {
      for (Hostname member : getSubdomainsOf(_hostnames, d)) {
        if (isUnfamiliar(member)) return true;
      }
      return false;
    }
    return true;
  }

  /**
   * A group counts as selected when any hostname under it is selected; its members are plain
   * hostnames, so the recursion is only one level deep.
   */
  public boolean getSelection(Hostname d) {
    if (_groups.contains(d)) {
      Set<Hostname> children = getSubdomainsOf(_hostnames, d);
      for (Hostname child : children) {
        if (!d.equals(child) && getSelection(child)) return true;
      }
    }
    return _selected.contains(d);
  }

  /**
   * Mixed means at least one hostname under the group is unselected and at least one is selected.
   */
  public boolean hasMixedChildSelections(Hostname d) {
    if (_groups.contains(d)) {
      Set<Hostname> children = getSubdomainsOf(_hostnames, d);
      if (_selected.containsAll(children)) return false;
      if (getSelection(d)) return true;
    }
    return false;
  }

  /**
   * The choice goes both into _selected and into the explicit preferences, so a later
   * autoconfigure keeps it. For a group, the same choice is pushed to every hostname under it.
   * Nothing is recomputed here.
   */
  public void setSelection(Hostname d, boolean selected) {
    if (_hostnames.contains(d)) {
      if (selected) {
        _selected.add(d);

        _preferred_includes.add(d);
        _preferred_excludes.remove(d);
      } else {
        _selected.remove(d);

        _preferred_includes.remove(d);
        _preferred_excludes.add(d);
      }
    }

    if (_groups.contains(d)) {
      Set<Hostname> all_children = getSubdomainsOf(_hostnames, d);
      for (Hostname e : all_children) {
        setSelection(e, selected);
      }
    }
  }

  /**
   * Only configured hostnames are returned, so a primary hostname outside _hostnames that
   * autoconfigure added is dropped.
   */
  public Set<String> getSelection() {
    Set<String> result = new HashSet<String>();
    for (Hostname d : _selected) {
      if (_hostnames.contains(d)) result.add(d.toString());
    }
    return result;
  }

  public Set<String> getInverseSelection() {
    Set<String> result = new HashSet<String>();
    for (Hostname d : _hostnames) {
      if (!_selected.contains(d) && _hostnames.contains(d)) {
        result.add(d.toString());
      }
    }
    return result;
  }

  public Set<Hostname> getHostnames() {
    return Collections.unmodifiableSet(_hostnames);
  }

  public Set<Hostname> getGroups() {
    return Collections.unmodifiableSet(_groups);
  }

  /**
   * Roots of the tree: groups and hostnames that have no enclosing group.
   */
  public Set<Hostname> getTopLevelElements() {
    Set<Hostname> result = new HashSet<Hostname>(_groups);
    result.addAll(_hostnames);

    Iterator<Hostname> i = result.iterator();
    while (i.hasNext()) {
      Hostname next = i.next();
      if (getGroupedParent(next) != null) i.remove();
    }

    return Collections.unmodifiableSet(result);
  }

  /**
   * Gathers every group and hostname under parent, then keeps only those whose nearest group is
   * parent, giving its direct children.
   */
  public Set<Hostname> getChildren(Hostname parent) {
    Set<Hostname> result = getSubdomainsOf(_groups, parent);
    result.addAll(getSubdomainsOf(_hostnames, parent));

    Iterator<Hostname> i = result.iterator();
    while (i.hasNext()) {
      if (!parent.equals(getGroupedParent(i.next()))) i.remove();
    }
    return Collections.unmodifiableSet(result);
  }

  public void setPrimaryHostname(String hostname) {
    _primary_hostname = new Hostname(hostname);
    autoconfigure();
  }

  /**
   * Writes one entry per configured hostname, "include" when selected and "exclude" otherwise,
   * into the given Properties or a new one, in the form load reads back.
   */
  public Properties store(Properties result) {
    if (result == null) result = new Properties();
    for (String domain : getSelection()) {
      result.setProperty(domain, INCLUDE);
    }
    for (String domain : getInverseSelection()) {
      result.setProperty(domain, EXCLUDE);
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  public void load(Properties props) {
    _preferred_includes.clear();
    _preferred_excludes.clear();

    Enumeration<String> e = (Enumeration<String>) props.propertyNames();
    while (e.hasMoreElements()) {
      String key = e.nextElement();
      Hostname domain = new Hostname(key);
      String value = props.getProperty(key).toLowerCase();

      boolean included;

      if (value.startsWith(INCLUDE) || INCLUDE.startsWith(value)) {
        included = true;
      } else if (value.startsWith(EXCLUDE) || EXCLUDE.startsWith(value)) {
        included = false;
      } else {
        Debug.log.out("HierarchicalHostnameSelector: didn't understand '" + value + "'");
        continue;
      }

      if (included) {
        _preferred_includes.add(domain);
      } else {
        _preferred_excludes.add(domain);
      }
    }

    // The union is rebuilt only after parsing, and autoconfigure then recomputes the selection
    // from it.
    _known_preferences.clear();
    _known_preferences.addAll(_preferred_includes);
    _known_preferences.addAll(_preferred_excludes);

    autoconfigure();
  }

  /**
   * Configured hostnames, all plain (not grouped).
   */
  private final Set<Hostname> _hostnames;
  /**
   * Group suffixes, all marked grouped, so none equals a hostname with the same labels.
   */
  private final Set<Hostname> _groups;
  private final Set<Hostname> _selected = new HashSet<Hostname>();
  /**
   * When this covers every hostname, autoconfigure computes the selection instead of copying it.
   */
  private Set<Hostname> _original_selections = new HashSet<Hostname>();

  private Hostname _primary_hostname = null;
  private final Set<Hostname> _preferred_includes = new HashSet<Hostname>();
  private final Set<Hostname> _preferred_excludes = new HashSet<Hostname>();
  /**
   * Names with a saved or inferred preference; countRelations treats a DEFINITE link to one of
   * them as decisive.
   */
  private final Set<Hostname> _known_preferences = new HashSet<Hostname>();

  /**
   * Synchronized because lookup threads write to it concurrently. It is static and never cleared,
   * so results are shared across instances; failed lookups store nothing and are tried again on
   * the next build.
   */
  private static Map<Hostname,InetAddress[]> DNS_TABLE =
      Collections.synchronizedMap(new HashMap<Hostname,InetAddress[]>());
  /**
   * Resolves uncached names in parallel, waits at most one second in total, then interrupts the
   * rest. Names not resolved by then read as having no addresses.
   */
  private static void buildDNSTable(Set<Hostname> for_domains) {
    ExecutorService dns_lookup_pool = Executors.newCachedThreadPool();
    for (final Hostname d : for_domains) {
      if (DNS_TABLE.containsKey(d)) {
        continue;
      }
      dns_lookup_pool.submit(new Runnable() {
        @Override
        public void run() {
          try {
            InetAddress[] addys = LocalHostnameResolverFactory.INSTANCE.createResolver().getAddresses(d.toString());
            DNS_TABLE.put(d, addys);
          } catch (Exception e) {
            Debug.log.out("DNS resolution failure - ", e);
          }
        }
      });
    }
    dns_lookup_pool.shutdown();
    try {
      dns_lookup_pool.awaitTermination(1, TimeUnit.SECONDS);
    } catch (Exception e) {
      // interrupted while waiting; outstanding lookups are abandoned below
    }
    dns_lookup_pool.shutdownNow();
  }

  /**
   * Counts the entries of ds that test relates to at any certainty. A DEFINITE link to a known
   * preference returns Integer.MAX_VALUE at once, outweighing any count.
   */
  private int countRelations(Hostname test, Collection<Hostname> ds) {
    int result = 0;
    for (Hostname d : ds) {
      switch (test.related(d)) {
        case NONE:
          continue;
        case DEFINITE:
          // A DEFINITE link to a name without a known preference falls through and counts as one,
          // like PROBABLE.
          if (_known_preferences.contains(d)) return Integer.MAX_VALUE;
        case PROBABLE:
        default:
      }
      result++;
    }
    return result;
  }

  /**
   * A name split into labels, or kept whole when it looks like an IP literal; _grouped marks a
   * group suffix and is part of equality and hashing.
   */
  public static class Hostname implements Comparable<Hostname> {
    public Hostname(String value) {
      if (value == null) value = "";
      // Strings made only of digits, dots, colons and brackets stay a single label, so address
      // parts never form parent groups.
      if (value.matches("[\\d\\.:\\[\\]]+")) {
        _value = new String[] { value };
      } else {
        _value = value.split("\\.");
      }
    }

    public Hostname(String[] value, boolean grouped) {
      _value = value;
      _grouped = grouped;
    }

    @Override
    public boolean equals(Object other) {
      if (other == null) return false;
      if (!this.getClass().equals(other.getClass())) return false;
      return Arrays.equals(_value, ((Hostname) other)._value) &&
          _grouped == ((Hostname) other)._grouped;
    }

    @Override
    public int hashCode() {
      // Negating grouped hashes keeps a plain name and a grouped name with the same labels apart,
      // matching equals.
      return Arrays.hashCode(_value) * (_grouped ? -1 : 1);
    }

    public Hostname getDirectParent() {
      if (_value.length == 0) return null;
      return new Hostname(Arrays.copyOfRange(_value, 1, _value.length), true);
    }

    public int length() {
      return _value.length;
    }

    @Override
    public String toString() {
      StringBuilder result = new StringBuilder();
      boolean first = true;
      for (String s : _value) {
        if (!first) result.append(".");
        result.append(s);
        first = false;
      }
      return result.toString();
    }

    /**
     * Orders by primary name, then label by label from the right, then longer names first, then
     * plain before grouped. For example, "a.example.com" and "example.com" both have primary
     * "example" and share "com" and "example", and the length step (2 - 3) puts "a.example.com"
     * first.
     */
    @Override
    public int compareTo(Hostname arg0) {
      int c = primaryName().compareTo(arg0.primaryName());
      if (c != 0) return c;

      for (int i = 0; i < length() && i < arg0.length(); i++) {
        c = _value[_value.length - 1 - i].compareTo(arg0._value[arg0._value.length - 1 - i]);
        if (c != 0) return c;
      }

      c = arg0.length() - length();
      if (c != 0) return c;

      if (_grouped == arg0._grouped) return 0;
      if (_grouped) return +1;
      return -1;
    }

    /**
     * True when any cached address is site-local and not loopback. Names with no cached entry,
     * including every group, get false.
     */
    public boolean includeByDefault() {
      InetAddress[] addys = DNS_TABLE.get(this);
      if (addys != null) {
        for (InetAddress addy : addys) {
          if (addy.isSiteLocalAddress() && !addy.isLoopbackAddress()) return true;
        }
      }
      return false;
    }

    private RelationshipCertainty related(Hostname other) {
      if (other == null) return RelationshipCertainty.NONE;

      if (Arrays.equals(_value, other._value)) {
        return RelationshipCertainty.DEFINITE;
      }


      InetAddress[] these_addys = DNS_TABLE.get(this);
      InetAddress[] those_addys = DNS_TABLE.get(other);

      if (these_addys != null && those_addys != null) {
        for (InetAddress this_addy : these_addys) {
          for (InetAddress that_addy : those_addys) {
            if (this_addy.equals(that_addy)) return RelationshipCertainty.DEFINITE;
          }
        }
      }


      // Compares labels from the right over the shorter length. On the first mismatch it returns
      // PROBABLE if either full name contains the other's primary name, e.g. "mail.example.com"
      // and "example.net" share "example"; otherwise it returns NONE.
      for (int i = 0; i < _value.length && i < other._value.length; i++) {
        if (!_value[_value.length - 1 - i].equals(other._value[other._value.length - 1 - i])) {
          if (this.toString().contains(other.primaryName()) ||
              other.toString().contains(this.primaryName())) {
            return RelationshipCertainty.PROBABLE;
          }

          return RelationshipCertainty.NONE;
        }
      }

      return RelationshipCertainty.DEFINITE;
    }

    /**
     * Tries each recognizer first. Otherwise, for three or more labels, it takes the longer of the
     * third- and second-from-right labels, with ties going to the second; e.g. "example.co.jp"
     * gives "example" because it is longer than "co".
     */
    String primaryName() {
      for (String re : PRIMARY_RECOGNIZERS) {
        Pattern p = Pattern.compile(re);
        Matcher m = p.matcher(this.toString());
        if (m.matches()) return m.group(1);
      }

      if (_value.length == 0) return "";
      if (_value.length == 1) return _value[0];
      if (_value.length == 2) return _value[0];

      if (_value[_value.length - 3].length() > _value[_value.length - 2].length()) {
        return _value[_value.length - 3];
      }

      return _value[_value.length - 2];
    }

    String[] _value;
    boolean _grouped = false;
  }

  public static Set<Hostname> parseAll(Collection<String> ss) {
    HashSet<Hostname> result = new HashSet<Hostname>();
    for (String s : ss) {
      result.add(new Hostname(s));
    }
    return result;
  }

  /**
   * Takes the rightmost n labels of each name with at least n labels, as a grouped suffix; e.g.
   * n=2 on "a.example.com" gives grouped "example.com".
   */
  public static Set<Hostname> getSuperdomainsOfLength(Collection<Hostname> source, int n) {
    HashSet<Hostname> result = new HashSet<Hostname>();
    for (Hostname domain : source) {
      if (domain.length() < n) continue;
      Hostname sample = new Hostname(Arrays.copyOfRange(domain._value, domain.length() - n, domain.length()), true);
      result.add(sample);
    }

    return result;
  }

  /**
   * Matches on labels alone, ignoring the grouped flag of suffix.
   */
  public static Set<Hostname> getSubdomainsOf(Collection<Hostname> source, Hostname suffix) {
    HashSet<Hostname> result = new HashSet<Hostname>();

    samples:
    for (Hostname sample : source) {
      if (sample.length() < suffix.length()) continue;
      for (int i = 0; i < suffix.length(); i++) {
        if (!suffix._value[suffix.length() - 1 - i].equals(sample._value[sample.length() - 1 - i])) continue samples;
      }
      result.add(sample);
    }

    // Removes the plain form of suffix itself, so a hostname with exactly the group's labels is
    // not its own member; the grouped form, if present in source, stays.
    result.remove(new Hostname(suffix._value, false));
    return result;
  }

  /**
   * Works from the longest suffix length down. A suffix becomes a group when at least three
   * members of the working set end with it; those members are then replaced by the group, so an
   * outer group counts an inner group as one member.
   */
  public static Set<Hostname> createGroups(Collection<Hostname> source) {
    final int MIN_GROUP_SIZE = 3;
    final int MEANINGLESS_STRING_LENGTH = "org.uk".length();

    HashSet<Hostname> result = new HashSet<Hostname>();
    HashSet<Hostname> working_group = new HashSet<Hostname>(source);

    int max_expansion_levels = 0;
    for (Hostname d : source) {
      max_expansion_levels = Math.max(d.length(), max_expansion_levels);
    }

    for (int i = max_expansion_levels; i > 0; i--) {
      for (Hostname candidate : getSuperdomainsOfLength(source, i)) {
        Set<Hostname> existing = getSubdomainsOf(working_group, candidate);
        int count = existing.size();

        // A candidate whose parent text is short gets one extra count, e.g. "a.example.com" and
        // "b.example.com" reach 2+1=3 under "example.com" because "com" is at most six characters.
        if (candidate.length() > 1 && candidate.getDirectParent().toString().length() <= MEANINGLESS_STRING_LENGTH) {
          count++;
        }

        // Suffixes of six characters or fewer, such as "co.uk", never become groups.
        if (candidate.toString().length() <= MEANINGLESS_STRING_LENGTH) continue;
        if (count >= MIN_GROUP_SIZE) {
          result.add(candidate);
          working_group.add(candidate);
          working_group.removeAll(existing);
        }
      }
    }

    return result;
  }

  private static final String INCLUDE = "include";
  private static final String EXCLUDE = "exclude";

  /**
   * Each pattern must match the whole name and capture the primary name in group 1; the first
   * match wins.
   */
  private static final String[] PRIMARY_RECOGNIZERS = new String[] {
    ".+?\\.([^\\.]+?)\\.(com|net|org|biz|co\\.uk|name)"
  };
}
