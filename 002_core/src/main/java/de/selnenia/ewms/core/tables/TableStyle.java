/*
 * Collects ColumnStyle entries in a sorted set and turns them into a single CSS stylesheet by
 * joining each style's own stylesheet in set order. Instances travel to and from JSON through the
 * shared Gson instance, and Table stores them that way. The name lookups scan the set, either for
 * one class name or for all names whose scope is among the requested scopes.
 */
package de.selnenia.ewms.core.tables;

import de.selnenia.ewms.core.json.JsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * This class holds textual styles for a table.
 *
 */
public class TableStyle {

    /**
     * A TreeSet needs ColumnStyle to be comparable. A style that compares equal to one already
     * held is not added.
     */
    private final TreeSet<ColumnStyle> columnStyles = new TreeSet<>();

    public TableStyle() {
    }

    public TableStyle(Collection<ColumnStyle> styles) {
        this.columnStyles.addAll(styles);
    }

    /**
     * Selects a column style for a CSS style class name.
     *
     * @param styleClassName
     * @return
     */
    public ColumnStyle getColumnStyle(String styleClassName) {
        // Linear scan in set order that returns the first style with the given class name, or null
        // when none matches.
        for (ColumnStyle s : columnStyles) {
            if (s.getStyleClassName().equals(styleClassName)) {
                return s;
            }
        }

        return null;
    }

    public Collection<ColumnStyle> getColumnStyles() {
        // Returns the live set, so changes through it affect this style and its JSON form.
        return this.columnStyles;
    }

    public void addColumnStyle(ColumnStyle style) {
        this.columnStyles.add(style);
    }

    public void removeColumnStyle(ColumnStyle style) {
        this.columnStyles.remove(style);
    }

    public Set<String> getStyleClassNames() {
        // Collecting into a set collapses class names that repeat across styles.
        return this.columnStyles.stream().map(c -> c.getStyleClassName()).collect(Collectors.toSet());
    }

    public String toJson() {
        // Gson writes the columnStyles field, and parse() reads it back into a new instance.
        return JsonUtils.GSON.toJson(this);
    }

    public static TableStyle parse(String json) {
        // Null or blank input gives no style at all rather than an empty TableStyle.
        if (json == null || json.isBlank()) {
            return null;
        }
        return JsonUtils.GSON.fromJson(json, TableStyle.class);
    }

    /**
     * Generates a CSS stylesheet combining all the column styles.
     * @return 
     * @see ColumnStyle#toStylesheet() 
     */
    public String toStylesheet() {
        // Pieces are joined without separators in TreeSet order. An empty set yields an empty
        // string.
        StringBuilder stylesheet = new StringBuilder();
        this.columnStyles.forEach(c -> {
            stylesheet.append(c.toStylesheet());
        });
        return stylesheet.toString();
    }
    
    /**
     * Styles are skipped when their scope is null or not among the given scopes, or when their
     * class name is null or blank. Calling with no scopes returns an empty list. Unlike
     * getStyleClassNames(), the result keeps duplicates and follows set order.
     */
    public Collection<String> getStyleClassNames(ColumnStyleScope ... scopes) {
        ArrayList<String> names = new ArrayList<>();
        Set<ColumnStyleScope> scopesSet = new HashSet<>();
        
        for(ColumnStyleScope scope : scopes) {
            scopesSet.add(scope);
        }
        
        for(ColumnStyle style : this.columnStyles) {
            if(style.getScope() == null || !scopesSet.contains(style.getScope()) || style.getStyleClassName() == null || style.getStyleClassName().isBlank()) {
                continue;
            } else {
                names.add(style.getStyleClassName());
            }
        }
        return names;
    }
    
}
