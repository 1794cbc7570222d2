/*
 * Holds per-data-group historizing settings as a small object tree: DataGroupProperties wraps
 * HistorizingProperties, which carries an ordered array of IdentifierAdjustment target/replacement
 * pairs. toJson and parse turn the whole tree into JSON and back through the shared JsonUtils.GSON
 * instance. The JSON keys therefore follow the field names as that instance maps them. main builds
 * and prints a sample, then parses another one and applies its adjustments to an identifier.
 */
package de.selnenia.ewms.server.datasource.opcua.milo;

import de.selnenia.ewms.core.json.JsonUtils;

public class DataGroupProperties {
    private final HistorizingProperties historizingProperties;

    public DataGroupProperties(HistorizingProperties historizingProperties) {
        this.historizingProperties = historizingProperties;
    }

    public HistorizingProperties getHistorizingProperties() {
        return historizingProperties;
    }

    public static class HistorizingProperties {
        private IdentifierAdjustment[] replacements;

        public HistorizingProperties(IdentifierAdjustment[] replacements) {
            this.replacements = replacements;
        }

        /**
         * Returns the stored array itself, so a caller's changes to it are seen here too.
         */
        public IdentifierAdjustment[] getReplacements() {
            return replacements;
        }
    }

    /**
     * In main, target is used as a regular expression for String.replaceAll and replacement as its
     * replacement text, in which backslashes and dollar signs are special.
     */
    public static class IdentifierAdjustment {
        private final String target;
        private final String replacement;

        public IdentifierAdjustment(String target, String replacement) {
            this.target = target;
            this.replacement = replacement;
        }

        public String getTarget() {
            return target;
        }

        public String getReplacement() {
            return replacement;
        }
    }

    public String toJson() {
        return JsonUtils.GSON.toJson(this);
    }

    /**
     * Gson returns null for null or empty input and throws on malformed JSON.
     */
    public static DataGroupProperties parse(String json) {
        return JsonUtils.GSON.fromJson(json, DataGroupProperties.class);
    }

    public static void main(String[] args) {
        System.out.println(new DataGroupProperties(new DataGroupProperties.HistorizingProperties(new DataGroupProperties.IdentifierAdjustment[]{new DataGroupProperties.IdentifierAdjustment("t1", "r1"), new DataGroupProperties.IdentifierAdjustment("t2", "r2")})).toJson());


        // Backslashes are escaped twice, once for Java and once for JSON, so the parsed values
        // still hold regex escapes.
        DataGroupProperties properties =
                DataGroupProperties.parse("{\n" +
                        "  \"historizing_properties\": {\n" +
                        "    \"replacements\": [\n" +
                        "      {\n" +
                        "        \"target\": \"t\\\\|KSEPE_\",\n" +
                        "        \"replacement\": \"v\\\\|KSEPE_\"\n" +
                        "      },{\n" +
                        "        \"target\": \"::\",\n" +
                        "        \"replacement\": \"::SystemArchive\\\\\\\\\"\n" +
                        "      }\n" +
                        "    ]\n" +
                        "  }\n" +
                        "}");
        System.out.println(properties.toJson());

        String identifier = "t|KSEPE_OS1::PIZA30618/PO1.PV_Out#Value";
        // Adjustments run in array order, each on the result of the one before, so a later target
        // can match text that an earlier replacement inserted; a null replacements array makes
        // this loop throw.
        for (DataGroupProperties.IdentifierAdjustment replacement : properties.getHistorizingProperties().getReplacements()) {
            identifier = identifier.replaceAll(replacement.getTarget(), replacement.getReplacement());
        }

        System.out.println(identifier);
    }
}
