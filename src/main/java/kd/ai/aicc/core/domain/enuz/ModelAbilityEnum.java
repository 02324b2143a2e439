/*
 * The abilities a service template names by key, with the value the service's servicetag field
 * stores for each.
 */
package kd.ai.aicc.core.domain.enuz;

public enum ModelAbilityEnum {
    CHAT("chat", "对话"),
    REASONING("reasoning", "深度思考"),
    VISION("vision", "视觉理解");

    private final String abilityKey;
    private final String modelValue;

    ModelAbilityEnum(String abilityKey, String modelValue) {
        this.abilityKey = abilityKey;
        this.modelValue = modelValue;
    }

    /** The servicetag value of that ability key, or null for an unknown key. */
    public static String getModelValueByAbilityKey(String abilityKey) {
        for (ModelAbilityEnum ability : values()) {
            if (ability.abilityKey.equals(abilityKey)) {
                return ability.modelValue;
            }
        }
        return null;
    }
}
