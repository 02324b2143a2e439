/*
 * The model types of an algorithm service: the value stored in the modeltype field and the name
 * shown for it.
 */
package kd.ai.aicc.core.domain.enuz;

public enum ModelType {
    LLM("LLM", "大语言模型"),
    EMBEDDING("EMBEDDING", "向量模型"),
    RERANK("RERANK", "重排序模型"),
    AUDIO("AUDIO", "语音识别"),
    TTS("TTS", "语音合成"),
    DOC_PARSE("DOC_PARSE", "文档解析");

    private final String value;
    private final String name;

    ModelType(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The type of that value, or null when none has it. */
    public static ModelType getModel(String value) {
        for (ModelType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
