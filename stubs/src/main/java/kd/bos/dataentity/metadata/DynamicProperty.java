// Stand-in for the kd.bos host platform (see README): a field of an entity, which converts the values set on it to its type.
package kd.bos.dataentity.metadata;

import java.math.BigDecimal;

public class DynamicProperty {

    private final String name;
    private final String type;
    private final String refEntity;
    private final String defaultValue;

    /**
     * The spec is type[:refEntity][=default], for example "basedata:aicc_llm" or "int=10". Types:
     * text, combo, boolean, int, long, datetime and basedata.
     */
    public DynamicProperty(String name, String spec) {
        int eq = spec.indexOf('=');
        String typeSpec = eq < 0 ? spec : spec.substring(0, eq);
        int colon = typeSpec.indexOf(':');
        this.name = name;
        this.type = colon < 0 ? typeSpec : typeSpec.substring(0, colon);
        this.refEntity = colon < 0 ? null : typeSpec.substring(colon + 1);
        this.defaultValue = eq < 0 ? null : spec.substring(eq + 1);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public boolean isBasedata() {
        return "basedata".equals(type);
    }

    public Object defaultValue() {
        return convert(defaultValue);
    }

    /** "1", 1 and true give true on a check box; an enum or a char on a text field gives its text. */
    public Object convert(Object value) {
        switch (type) {
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                String text = value == null ? "" : value.toString().trim();
                return "1".equals(text) || "true".equalsIgnoreCase(text);
            case "int":
                return number(value).intValue();
            case "long":
                return number(value).longValue();
            case "datetime":
                return value;
            default:
                if (value instanceof Enum) {
                    return ((Enum<?>) value).name();
                }
                return value == null ? null : value.toString();
        }
    }

    private static BigDecimal number(Object value) {
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }
}
