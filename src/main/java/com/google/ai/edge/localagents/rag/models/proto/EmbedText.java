package com.google.ai.edge.localagents.rag.models.proto;

import com.google.protobuf.GeneratedMessageLite;

/** Protobuf type {@code EmbedText} */
public final class EmbedText extends GeneratedMessageLite<EmbedText, EmbedText.Builder>
    implements 
    EmbedTextOrBuilder {
  private EmbedText() {}

  /** Protobuf enum {@code EmbedText.TaskType} */
  public enum TaskType implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>TASK_TYPE_UNSPECIFIED = 0;</code>
     */
    TASK_TYPE_UNSPECIFIED(0),
    /**
     * <code>RETRIEVAL_QUERY = 1;</code>
     */
    RETRIEVAL_QUERY(1),
    /**
     * <code>RETRIEVAL_DOCUMENT = 2;</code>
     */
    RETRIEVAL_DOCUMENT(2),
    /**
     * <code>SEMANTIC_SIMILARITY = 3;</code>
     */
    SEMANTIC_SIMILARITY(3),
    /**
     * <code>CLASSIFICATION = 4;</code>
     */
    CLASSIFICATION(4),
    /**
     * <code>CLUSTERING = 5;</code>
     */
    CLUSTERING(5),
    /**
     * <code>QUESTION_ANSWERING = 6;</code>
     */
    QUESTION_ANSWERING(6),
    /**
     * <code>FACT_VERIFICATION = 7;</code>
     */
    FACT_VERIFICATION(7),
    /**
     * <code>CODE_RETRIEVAL = 8;</code>
     */
    CODE_RETRIEVAL(8),
    ;

    /**
     * <code>TASK_TYPE_UNSPECIFIED = 0;</code>
     */
    public static final int TASK_TYPE_UNSPECIFIED_VALUE = 0;
    /**
     * <code>RETRIEVAL_QUERY = 1;</code>
     */
    public static final int RETRIEVAL_QUERY_VALUE = 1;
    /**
     * <code>RETRIEVAL_DOCUMENT = 2;</code>
     */
    public static final int RETRIEVAL_DOCUMENT_VALUE = 2;
    /**
     * <code>SEMANTIC_SIMILARITY = 3;</code>
     */
    public static final int SEMANTIC_SIMILARITY_VALUE = 3;
    /**
     * <code>CLASSIFICATION = 4;</code>
     */
    public static final int CLASSIFICATION_VALUE = 4;
    /**
     * <code>CLUSTERING = 5;</code>
     */
    public static final int CLUSTERING_VALUE = 5;
    /**
     * <code>QUESTION_ANSWERING = 6;</code>
     */
    public static final int QUESTION_ANSWERING_VALUE = 6;
    /**
     * <code>FACT_VERIFICATION = 7;</code>
     */
    public static final int FACT_VERIFICATION_VALUE = 7;
    /**
     * <code>CODE_RETRIEVAL = 8;</code>
     */
    public static final int CODE_RETRIEVAL_VALUE = 8;


    @Override
    public final int getNumber() {
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static TaskType forNumber(int value) {
      switch (value) {
        case 0: return TASK_TYPE_UNSPECIFIED;
        case 1: return RETRIEVAL_QUERY;
        case 2: return RETRIEVAL_DOCUMENT;
        case 3: return SEMANTIC_SIMILARITY;
        case 4: return CLASSIFICATION;
        case 5: return CLUSTERING;
        case 6: return QUESTION_ANSWERING;
        case 7: return FACT_VERIFICATION;
        case 8: return CODE_RETRIEVAL;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<TaskType>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
        TaskType> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<TaskType>() {
            @Override
            public TaskType findValueByNumber(int number) {
              return TaskType.forNumber(number);
            }
          };

    public static com.google.protobuf.Internal.EnumVerifier 
        internalGetVerifier() {
      return TaskTypeVerifier.INSTANCE;
    }

    private static final class TaskTypeVerifier implements 
         com.google.protobuf.Internal.EnumVerifier { 
            static final com.google.protobuf.Internal.EnumVerifier           INSTANCE = new TaskTypeVerifier();
            @Override
            public boolean isInRange(int number) {
              return TaskType.forNumber(number) != null;
            }
          };


    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder("<");
      builder.append(getClass().getName())
          .append('@').append(Integer.toHexString(System.identityHashCode(this)));
      builder.append(" number=").append(getNumber());
      builder.append(" name=").append(this.name());
      builder.append('>');
      return builder.toString();
    }

    private final int value;

    private TaskType(int value) {
      this.value = value;
    }
  }

  private int bitField0_;
  public static final int TASK_FIELD_NUMBER = 1;
  private int task_;
  /**
   * <code>optional EmbedText.TaskType task = 1;</code>
   * @return Whether the task field is set.
   */
  @Override
  public boolean hasTask() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional EmbedText.TaskType task = 1;</code>
   * @return The task.
   */
  @Override
  public TaskType getTask() {
    TaskType result = TaskType.forNumber(task_);
    return result == null ? TaskType.TASK_TYPE_UNSPECIFIED : result;
  }
  /**
   * <code>optional EmbedText.TaskType task = 1;</code>
   * @param value The task to set.
   */
  private void setTask(TaskType value) {
    task_ = value.getNumber();
    bitField0_ |= 0x00000001;
    }
  /**
   * <code>optional EmbedText.TaskType task = 1;</code>
   */
  private void clearTask() {
    bitField0_ = (bitField0_ & ~0x00000001);
    task_ = 0;
  }

  public static final int TITLE_FIELD_NUMBER = 2;
  private String title_ = "";
  /**
   * <code>optional string title = 2;</code>
   * @return Whether the title field is set.
   */
  @Override
  public boolean hasTitle() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional string title = 2;</code>
   * @return The title.
   */
  @Override
  public String getTitle() {
    return title_;
  }
  /**
   * <code>optional string title = 2;</code>
   * @return The bytes for title.
   */
  @Override
  public com.google.protobuf.ByteString
      getTitleBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(title_);
  }
  /**
   * <code>optional string title = 2;</code>
   * @param value The title to set.
   */
  private void setTitle(
      String value) {
    value.getClass();
  bitField0_ |= 0x00000002;
    title_ = value;
  }
  /**
   * <code>optional string title = 2;</code>
   */
  private void clearTitle() {
    bitField0_ = (bitField0_ & ~0x00000002);
    title_ = getDefaultInstance().getTitle();
  }
  /**
   * <code>optional string title = 2;</code>
   * @param value The bytes for title to set.
   */
  private void setTitleBytes(
      com.google.protobuf.ByteString value) {
    title_ = value.toStringUtf8();
    bitField0_ |= 0x00000002;
  }

  public static final int TEXT_FIELD_NUMBER = 3;
  private String text_ = "";
  /**
   * <code>optional string text = 3;</code>
   * @return Whether the text field is set.
   */
  @Override
  public boolean hasText() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>optional string text = 3;</code>
   * @return The text.
   */
  @Override
  public String getText() {
    return text_;
  }
  /**
   * <code>optional string text = 3;</code>
   * @return The bytes for text.
   */
  @Override
  public com.google.protobuf.ByteString
      getTextBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(text_);
  }
  /**
   * <code>optional string text = 3;</code>
   * @param value The text to set.
   */
  private void setText(
      String value) {
    value.getClass();
  bitField0_ |= 0x00000004;
    text_ = value;
  }
  /**
   * <code>optional string text = 3;</code>
   */
  private void clearText() {
    bitField0_ = (bitField0_ & ~0x00000004);
    text_ = getDefaultInstance().getText();
  }
  /**
   * <code>optional string text = 3;</code>
   * @param value The bytes for text to set.
   */
  private void setTextBytes(
      com.google.protobuf.ByteString value) {
    text_ = value.toStringUtf8();
    bitField0_ |= 0x00000004;
  }

  public static final int IS_QUERY_FIELD_NUMBER = 4;
  private boolean isQuery_;
  /**
   * <code>optional bool is_query = 4;</code>
   * @return Whether the isQuery field is set.
   */
  @Override
  public boolean hasIsQuery() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>optional bool is_query = 4;</code>
   * @return The isQuery.
   */
  @Override
  public boolean getIsQuery() {
    return isQuery_;
  }
  /**
   * <code>optional bool is_query = 4;</code>
   * @param value The isQuery to set.
   */
  private void setIsQuery(boolean value) {
    bitField0_ |= 0x00000008;
    isQuery_ = value;
  }
  /**
   * <code>optional bool is_query = 4;</code>
   */
  private void clearIsQuery() {
    bitField0_ = (bitField0_ & ~0x00000008);
    isQuery_ = false;
  }

  public static EmbedText parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static EmbedText parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static EmbedText parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static EmbedText parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static EmbedText parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static EmbedText parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static EmbedText parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static EmbedText parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static EmbedText parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static EmbedText parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static EmbedText parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static EmbedText parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(EmbedText prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /** Protobuf type {@code EmbedText} */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        EmbedText, Builder> implements
      EmbedTextOrBuilder {
    // Construct using com.google.ai.edge.localagents.rag.models.proto.EmbedText.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * <code>optional EmbedText.TaskType task = 1;</code>
     * @return Whether the task field is set.
     */
    @Override
    public boolean hasTask() {
      return instance.hasTask();
    }
    /**
     * <code>optional EmbedText.TaskType task = 1;</code>
     * @return The task.
     */
    @Override
    public TaskType getTask() {
      return instance.getTask();
    }
    /**
     * <code>optional EmbedText.TaskType task = 1;</code>
     * @param value The task to set.
     * @return This builder for chaining.
     */
    public Builder setTask(TaskType value) {
      copyOnWrite();
      instance.setTask(value);
      return this;
    }
    /**
     * <code>optional EmbedText.TaskType task = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearTask() {
      copyOnWrite();
      instance.clearTask();
      return this;
    }

    /**
     * <code>optional string title = 2;</code>
     * @return Whether the title field is set.
     */
    @Override
    public boolean hasTitle() {
      return instance.hasTitle();
    }
    /**
     * <code>optional string title = 2;</code>
     * @return The title.
     */
    @Override
    public String getTitle() {
      return instance.getTitle();
    }
    /**
     * <code>optional string title = 2;</code>
     * @return The bytes for title.
     */
    @Override
    public com.google.protobuf.ByteString
        getTitleBytes() {
      return instance.getTitleBytes();
    }
    /**
     * <code>optional string title = 2;</code>
     * @param value The title to set.
     * @return This builder for chaining.
     */
    public Builder setTitle(
        String value) {
      copyOnWrite();
      instance.setTitle(value);
      return this;
    }
    /**
     * <code>optional string title = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearTitle() {
      copyOnWrite();
      instance.clearTitle();
      return this;
    }
    /**
     * <code>optional string title = 2;</code>
     * @param value The bytes for title to set.
     * @return This builder for chaining.
     */
    public Builder setTitleBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setTitleBytes(value);
      return this;
    }

    /**
     * <code>optional string text = 3;</code>
     * @return Whether the text field is set.
     */
    @Override
    public boolean hasText() {
      return instance.hasText();
    }
    /**
     * <code>optional string text = 3;</code>
     * @return The text.
     */
    @Override
    public String getText() {
      return instance.getText();
    }
    /**
     * <code>optional string text = 3;</code>
     * @return The bytes for text.
     */
    @Override
    public com.google.protobuf.ByteString
        getTextBytes() {
      return instance.getTextBytes();
    }
    /**
     * <code>optional string text = 3;</code>
     * @param value The text to set.
     * @return This builder for chaining.
     */
    public Builder setText(
        String value) {
      copyOnWrite();
      instance.setText(value);
      return this;
    }
    /**
     * <code>optional string text = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearText() {
      copyOnWrite();
      instance.clearText();
      return this;
    }
    /**
     * <code>optional string text = 3;</code>
     * @param value The bytes for text to set.
     * @return This builder for chaining.
     */
    public Builder setTextBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setTextBytes(value);
      return this;
    }

    /**
     * <code>optional bool is_query = 4;</code>
     * @return Whether the isQuery field is set.
     */
    @Override
    public boolean hasIsQuery() {
      return instance.hasIsQuery();
    }
    /**
     * <code>optional bool is_query = 4;</code>
     * @return The isQuery.
     */
    @Override
    public boolean getIsQuery() {
      return instance.getIsQuery();
    }
    /**
     * <code>optional bool is_query = 4;</code>
     * @param value The isQuery to set.
     * @return This builder for chaining.
     */
    public Builder setIsQuery(boolean value) {
      copyOnWrite();
      instance.setIsQuery(value);
      return this;
    }
    /**
     * <code>optional bool is_query = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearIsQuery() {
      copyOnWrite();
      instance.clearIsQuery();
      return this;
    }
  }
  @Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  protected final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new EmbedText();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "bitField0_",
            "task_",
            TaskType.internalGetVerifier(),
            "title_",
            "text_",
            "isQuery_",
          };
          String info =
              "\u0001\u0004\u0000\u0001\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u180c\u0000" +
              "\u0002\u1008\u0001\u0003\u1008\u0002\u0004\u1007\u0003";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<EmbedText> parser = PARSER;
        if (parser == null) {
          synchronized (EmbedText.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<EmbedText>(
                      DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    case GET_MEMOIZED_IS_INITIALIZED: {
      return (byte) 1;
    }
    }
    throw null;
  }


  private static final EmbedText DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new EmbedText();
    GeneratedMessageLite.registerDefaultInstance(
      EmbedText.class, DEFAULT_INSTANCE);
  }

  public static EmbedText getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<EmbedText> PARSER;

  public static com.google.protobuf.Parser<EmbedText> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
