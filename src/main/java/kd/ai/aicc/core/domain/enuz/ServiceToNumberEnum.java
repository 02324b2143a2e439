/*
 * The service numbers of the preset model services, by model name.
 */
package kd.ai.aicc.core.domain.enuz;

public enum ServiceToNumberEnum {
    DEEPSEEK_R1("DeepSeek-R1", "deepseek_r1"),
    DEEPSEEK_V3("DeepSeek-V3", "deepseek_v3"),
    BGE_M3("bge-m3", "bge_m3");

    private final String modelName;
    private final String serviceNumber;

    ServiceToNumberEnum(String modelName, String serviceNumber) {
        this.modelName = modelName;
        this.serviceNumber = serviceNumber;
    }

    /** The service number of that model name, or null when it has none. */
    public static String getServiceNumberByName(String modelName) {
        for (ServiceToNumberEnum service : values()) {
            if (service.modelName.equals(modelName)) {
                return service.serviceNumber;
            }
        }
        return null;
    }
}
