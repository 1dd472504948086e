/*
 * Maps the suggestion service's XML reply with SimpleXML: the root holds CompleteSuggestion
 * elements, each wrapping a suggestion element whose data attribute is the suggested text.
 * getSuggestions flattens these into strings in reply order.
 */
package com.lanrarex.floatbrowser;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class SuggestionResult {

    /**
     * inline means the entries sit directly under the root, with no wrapping list element. A reply
     * with no entries leaves it null.
     */
    @ElementList(inline=true, required=false)
    List<SuggestionEntry> list;

    public List<SuggestionEntry> getList() {
        return list;
    }

    public List<String> getSuggestions() {
        List<String> result = new ArrayList<String>();
        // A reply with no entries yields an empty list, not null.
        if (list != null) {
            for (SuggestionEntry entry : list) {
                result.add(entry.getEntry().getData());
            }
        }
        return result;
    }

    @Root(name = "CompleteSuggestion")
    public static class SuggestionEntry {

        @Element(name = "suggestion")
        SuggestionInnerEntry entry;

        public SuggestionInnerEntry getEntry() {
            return entry;
        }
    }

    @Root
    public static class SuggestionInnerEntry {

        /**
         * SimpleXML attributes are required by default, so a suggestion element without data makes
         * parsing fail.
         */
        @Attribute(name = "data")
        String data;

        public String getData() {
            return data;
        }
    }
}
