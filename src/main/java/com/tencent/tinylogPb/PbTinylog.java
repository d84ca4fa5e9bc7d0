/*
 * Defines protobuf message classes for a small logging protocol, plus one shared descriptor that
 * all of them rely on for reflection. At class load, the outer class builds a file descriptor from
 * a serialized descriptor string. It then takes six message-type descriptors from it by position
 * and builds one field accessor table for each. Each of the five nested message classes is
 * immutable. Its static PARSER turns wire bytes into an instance through a private stream
 * constructor, and writeTo and getSerializedSize turn it back into bytes. A nested builder
 * collects values and hands them to a new instance in buildPartial. String fields are stored as
 * either String or ByteString and converted lazily by the getters. PresignUrlReq carries a
 * repeated list of Tag messages, which it parses with Tag.parser().
 */
package com.tencent.tinylogPb;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PbTinylog
{
  /**
   * The serialized descriptor is built once, with an empty dependency array, so it refers to no
   * other descriptor file. This field must stay declared above the descriptor fields below. Their
   * initializers call getDescriptor(), and Java runs static initializers in textual order, so
   * moving it lower would make them read null and fail during class initialization.
   */
  private static Descriptors.FileDescriptor fileDescriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(new String[] { "\n\017PbTinylog.proto\022\007tinylog\"*\n\007LogPush\022\016\n\006t_left\030\001 \001(\003\022\017\n\007t_right\030\002 \001(\003\"8\n\rPresignUrlReq\022\013\n\003key\030\001 \001(\t\022\032\n\004tags\030\002 \003(\0132\014.tinylog.Tag\"1\n\rPresignUrlRsp\022\013\n\003url\030\001 \001(\t\022\023\n\013http_method\030\002 \001(\t\"\"\n\003Tag\022\014\n\004name\030\001 \001(\t\022\r\n\005value\030\002 \001(\t\"*\n\021LogStateReportReq\022\025\n\rlog_file_name\030\001 \001(\t\"\023\n\021LogStateReportRspB\"\n\025com.tencent.tinylogPbB\tPbTinylogb\006proto3" }, new Descriptors.FileDescriptor[0]);
  /**
   * Message types are picked by position, so indexes 0 to 5 must follow the order of the message
   * declarations inside the serialized descriptor. Swapping an index would bind a class to another
   * message's fields.
   */
  private static final Descriptors.Descriptor logPushDescriptor = (Descriptors.Descriptor)getDescriptor().getMessageTypes().get(0);
  
  /**
   * The names are field names in camel case, listed in field order. Protobuf reflection resolves
   * each name to accessor methods by prefixing it, for example getTLeft on the message and
   * setTLeft on the builder. A renamed accessor therefore breaks reflective access, not the direct
   * getters.
   */
  private static final GeneratedMessageV3.FieldAccessorTable logPushFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(logPushDescriptor, new String[] { "TLeft", "TRight" });
  private static final Descriptors.Descriptor presignUrlReqDescriptor = (Descriptors.Descriptor)getDescriptor().getMessageTypes().get(1);
  
  /**
   * The "Tags" entry names a repeated field, so reflection expects list-style accessors such as
   * getTagsList and getTagsCount rather than a single getter.
   */
  private static final GeneratedMessageV3.FieldAccessorTable presignUrlReqFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(presignUrlReqDescriptor, new String[] { "Key", "Tags" });
  private static final Descriptors.Descriptor presignUrlRspDescriptor = (Descriptors.Descriptor)getDescriptor().getMessageTypes().get(2);
  
  /**
   * The two names correspond, in order, to the url_ and httpMethod_ fields read and written by
   * PresignUrlRsp.
   */
  private static final GeneratedMessageV3.FieldAccessorTable presignUrlRspFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(presignUrlRspDescriptor, new String[] { "Url", "HttpMethod" });
  private static final Descriptors.Descriptor tagDescriptor = (Descriptors.Descriptor)getDescriptor().getMessageTypes().get(3);
  
  /**
   * The table for Tag is shared by the Tag message and TagBuilder. Both pass their classes to
   * ensureFieldAccessorsInitialized on first reflective use.
   */
  private static final GeneratedMessageV3.FieldAccessorTable tagFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(tagDescriptor, new String[] { "Name", "Value" });
  private static final Descriptors.Descriptor logStateReportReqDescriptor = (Descriptors.Descriptor)getDescriptor().getMessageTypes().get(4);
  
  /**
   * The table for LogStateReportReq holds a single name because that message has one field.
   */
  private static final GeneratedMessageV3.FieldAccessorTable logStateReportReqFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(logStateReportReqDescriptor, new String[] { "LogFileName" });
  private static final Descriptors.Descriptor emptyDescriptor = (Descriptors.Descriptor)getDescriptor().getMessageTypes().get(5);
  
  /**
   * The empty name array means this table resolves no field accessors at all.
   */
  private static final GeneratedMessageV3.FieldAccessorTable emptyFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(emptyDescriptor, new String[0]);
  
  /**
   * Every nested class reaches its descriptor through this shared file descriptor, so all
   * reflective operations in this file depend on it having been built successfully.
   */
  public static Descriptors.FileDescriptor getDescriptor()
  {
    return fileDescriptor;
  }
  
  public static abstract interface LogStateReportReqOrBuilder
    extends MessageOrBuilder
  {
  }
  
  /**
   * Immutable message with a single string field, number 1. Instances come only from PARSER or
   * from LogStateReportReqBuilder.buildPartial. After construction, the only change is the getters
   * swapping the stored field between String and ByteString forms of the same text.
   */
  public static final class LogStateReportReq
    extends GeneratedMessageV3
    implements PbTinylog.LogStateReportReqOrBuilder
  {
    private static final long serialVersionUID = 0L;
    public static final int LOGFILENAME_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString carrying the same UTF-8 text. It is volatile so that a
     * representation swap made by one thread's getter is published whole to other threads.
     */
    private volatile Object logFileName_;
    /**
     * Cache for isInitialized: -1 means not yet computed, 1 means initialized and 0 means not
     * initialized.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * The empty message, with an empty file name and no unknown fields. Builders and merges
     * compare against it by identity to skip needless work.
     */
    private static final LogStateReportReq DEFAULT_INSTANCE = new LogStateReportReq();
    /**
     * PARSER only delegates to the stream constructor. The parseFrom overloads inherited from
     * AbstractParser wrap it with input setup and an initialization check.
     */
    private static final Parser<LogStateReportReq> PARSER = new AbstractParser<LogStateReportReq>()
    {
      public PbTinylog.LogStateReportReq parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException
      {
        return new PbTinylog.LogStateReportReq(input, extensionRegistry);
      }
    };
    
    /**
     * Used by buildPartial. The base constructor takes over the builder's unknown fields, and the
     * builder then copies the field value into the new instance.
     */
    private LogStateReportReq(GeneratedMessageV3.Builder<?> builder)
    {
      super(builder);
    }
    
    /**
     * Starts from the proto3 default so that a parsed message lacking field 1 reports an empty
     * string, never null.
     */
    private LogStateReportReq()
    {
      this.logFileName_ = "";
    }
    
    protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused)
    {
      return new LogStateReportReq();
    }
    
    public final UnknownFieldSet getUnknownFields()
    {
      return this.unknownFields;
    }
    
    /**
     * Reads tags in a loop, starting from the defaults set by this(). The loop stops when readTag
     * returns 0 at end of input, or when parseUnknownField returns false because it met an
     * end-group tag.
     */
    private LogStateReportReq(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      this();
      // A null registry is rejected before any byte is consumed from the stream.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
      boolean done = false;
      try
      {
        while (!done)
        {
          // A tag packs the field number and the wire type as number << 3 | type. So 10 is 1 << 3
          // | 2, meaning field 1 carried as length-delimited bytes.
          int tag = input.readTag();
          switch (tag)
          {
          case 0: 
            done = true;
            break;
          case 10: 
            // Invalid UTF-8 makes readStringRequireUtf8 throw. If field 1 appears twice, the later
            // value replaces the earlier one.
            this.logFileName_ = input.readStringRequireUtf8();
            break;
          default: 
            // Unrecognized fields are kept in unknownFieldsBuilder rather than dropped, so
            // re-serializing the message writes them back out.
            if (!parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
      catch (InvalidProtocolBufferException e)
      {
        // The half-filled message is attached to the exception, so a builder's mergeFrom can still
        // keep the fields read before the failure.
        throw e.setUnfinishedMessage(this);
      }
      catch (IOException e)
      {
        // Plain I/O errors are wrapped so the parser reports only InvalidProtocolBufferException.
        // The builder's mergeFrom later unwraps them again.
        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
      }
      finally
      {
        // Runs on success and on failure alike, so even a partial message attached to an exception
        // has its unknownFields set.
        this.unknownFields = unknownFieldsBuilder.build();
        makeExtensionsImmutable();
      }
    }
    
    public static final Descriptors.Descriptor getDescriptor()
    {
      return PbTinylog.logStateReportReqDescriptor;
    }
    
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
    {
      // Reflective accessors are bound lazily, on the first reflective call, to this message class
      // and its builder class.
      return PbTinylog.logStateReportReqFieldAccessorTable.ensureFieldAccessorsInitialized(PbTinylog.LogStateReportReq.class, PbTinylog.LogStateReportReq.LogStateReportReqBuilder.class);
    }
    
    /**
     * A parsed message already stores a String, so the conversion below runs only after
     * getLogFileNameBytes has replaced the value with a ByteString. The decoded String is then
     * cached back into the field.
     */
    public String getLogFileName()
    {
      Object value = this.logFileName_;
      if ((value instanceof String)) {
        return (String)value;
      }
      String str = ((ByteString)value).toStringUtf8();
      this.logFileName_ = str;
      return str;
    }
    
    /**
     * This is the reverse conversion, used by writeTo and getSerializedSize. Each call can flip
     * the stored form, but the text never changes.
     */
    public ByteString getLogFileNameBytes()
    {
      Object value = this.logFileName_;
      if ((value instanceof String))
      {
        ByteString bytes = ByteString.copyFromUtf8((String)value);
        this.logFileName_ = bytes;
        return bytes;
      }
      return (ByteString)value;
    }
    
    /**
     * The class has no required fields, and the shown code only ever stores 1 into the cache. This
     * method therefore always returns true.
     */
    public final boolean isInitialized()
    {
      byte initialized = this.memoizedIsInitialized;
      if (initialized == 1) {
        return true;
      }
      if (initialized == 0) {
        return false;
      }
      this.memoizedIsInitialized = 1;
      return true;
    }
    
    public void writeTo(CodedOutputStream output)
      throws IOException
    {
      // Proto3 omits an empty string from the output, and parsing then restores it as the default.
      // Testing through getLogFileNameBytes also leaves the field as a ByteString, so writeString
      // writes the cached bytes without encoding the text again.
      if (!getLogFileNameBytes().isEmpty()) {
        GeneratedMessageV3.writeString(output, 1, this.logFileName_);
      }
      this.unknownFields.writeTo(output);
    }
    
    public int getSerializedSize()
    {
      // The cached size is valid only because the message is immutable. As a worked case, a file
      // name "abc" costs 1 tag byte, 1 length byte and 3 data bytes, 5 in all.
      int size = this.memoizedSize;
      if (size != -1) {
        return size;
      }
      size = 0;
      if (!getLogFileNameBytes().isEmpty()) {
        size += GeneratedMessageV3.computeStringSize(1, this.logFileName_);
      }
      // Unknown fields are counted too, so the returned size matches exactly what writeTo emits.
      size += this.unknownFields.getSerializedSize();
      this.memoizedSize = size;
      return size;
    }
    
    public boolean equals(Object obj)
    {
      if (obj == this) {
        return true;
      }
      // Objects of any other type fall through to the base class's reflective comparison.
      if (!(obj instanceof LogStateReportReq)) {
        return super.equals(obj);
      }
      LogStateReportReq other = (LogStateReportReq)obj;
      if (!getLogFileName().equals(other.getLogFileName())) {
        return false;
      }
      // Unknown fields take part in equality. Two messages with the same file name are unequal if
      // only one carries an unrecognized field.
      return this.unknownFields.equals(other.unknownFields);
    }
    
    public int hashCode()
    {
      // Zero marks the hash as not yet computed. A hash that really equals 0 is recomputed on
      // every call, but it gives the same result each time.
      if (this.memoizedHashCode != 0) {
        return this.memoizedHashCode;
      }
      // The descriptor's hash is mixed in first. Each field then adds 37 times the hash plus its
      // field number, followed by 53 times the hash plus the value's hash, and unknown fields are
      // folded in last with 29. The hash uses the same inputs as equals, so equal messages hash
      // alike.
      int hash = 779 + getDescriptor().hashCode();
      hash = 37 * hash + 1;
      hash = 53 * hash + getLogFileName().hashCode();
      hash = 29 * hash + this.unknownFields.hashCode();
      this.memoizedHashCode = hash;
      return hash;
    }
    
    /**
     * The in-memory overloads report malformed input as InvalidProtocolBufferException. The
     * InputStream and CodedInputStream overloads further down use parseWithIOException, so stream
     * read errors surface there as plain IOException.
     */
    public static LogStateReportReq parseFrom(ByteBuffer data)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static LogStateReportReq parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static LogStateReportReq parseFrom(ByteString data)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static LogStateReportReq parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static LogStateReportReq parseFrom(byte[] data)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static LogStateReportReq parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static LogStateReportReq parseFrom(InputStream input)
      throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static LogStateReportReq parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    /**
     * The delimited form first reads a varint length, then exactly that many bytes. This lets
     * several messages be read one after another from one stream, and it returns null if the
     * stream is already at its end.
     */
    public static LogStateReportReq parseDelimitedFrom(InputStream input)
      throws IOException
    {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    
    public static LogStateReportReq parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    
    public static LogStateReportReq parseFrom(CodedInputStream input)
      throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static LogStateReportReq parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    public LogStateReportReqBuilder newBuilderForType()
    {
      return newBuilder();
    }
    
    public static LogStateReportReqBuilder newBuilder()
    {
      // Going through toBuilder on the default instance gives a fresh builder without running any
      // merge.
      return DEFAULT_INSTANCE.toBuilder();
    }
    
    public static LogStateReportReqBuilder newBuilder(LogStateReportReq prototype)
    {
      // Only the non-empty fields of the prototype are copied, following the merge rule in
      // LogStateReportReqBuilder.mergeFrom.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    
    public LogStateReportReqBuilder toBuilder()
    {
      // The identity check skips merging when the source is the default instance, since that merge
      // would change nothing.
      return this == DEFAULT_INSTANCE ? new LogStateReportReqBuilder() : new LogStateReportReqBuilder().mergeFrom(this);
    }
    
    /**
     * Used when this message sits inside another builder. Passing the parent lets later edits mark
     * the enclosing builder as changed.
     */
    protected LogStateReportReqBuilder newBuilderForType(GeneratedMessageV3.BuilderParent parent)
    {
      return new LogStateReportReqBuilder(parent);
    }
    
    public static LogStateReportReq getDefaultInstance()
    {
      return DEFAULT_INSTANCE;
    }
    
    public static Parser<LogStateReportReq> parser()
    {
      return PARSER;
    }
    
    public Parser<LogStateReportReq> getParserForType()
    {
      return PARSER;
    }
    
    public LogStateReportReq getDefaultInstanceForType()
    {
      return DEFAULT_INSTANCE;
    }
    
    /**
     * Mutable counterpart of LogStateReportReq. It keeps the file name as a String or ByteString,
     * and buildPartial hands that reference straight to the new immutable message.
     */
    public static final class LogStateReportReqBuilder
      extends GeneratedMessageV3.Builder<LogStateReportReqBuilder>
      implements PbTinylog.LogStateReportReqOrBuilder
    {
      private Object logFileName_;
      
      protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
      {
        return PbTinylog.logStateReportReqFieldAccessorTable.ensureFieldAccessorsInitialized(PbTinylog.LogStateReportReq.class, PbTinylog.LogStateReportReq.LogStateReportReqBuilder.class);
      }
      
      private LogStateReportReqBuilder()
      {
        this.logFileName_ = "";
        maybeForceBuilderInitialization();
      }
      
      private LogStateReportReqBuilder(GeneratedMessageV3.BuilderParent parent)
      {
        super(parent);
        this.logFileName_ = "";
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization()
      {
        if (PbTinylog.LogStateReportReq.alwaysUseFieldBuilders) {}
      }
      
      public Descriptors.Descriptor getDescriptorForType()
      {
        return PbTinylog.logStateReportReqDescriptor;
      }
      
      public PbTinylog.LogStateReportReq getDefaultInstanceForType()
      {
        return PbTinylog.LogStateReportReq.getDefaultInstance();
      }
      
      /**
       * buildPartial never leaves isInitialized false for this type, so the exception branch
       * cannot trigger here.
       */
      public PbTinylog.LogStateReportReq build()
      {
        PbTinylog.LogStateReportReq result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      public PbTinylog.LogStateReportReq buildPartial()
      {
        // The new message takes the builder's unknown fields through its constructor. The builder
        // may keep being edited afterwards because the shared String or ByteString cannot change.
        PbTinylog.LogStateReportReq result = new PbTinylog.LogStateReportReq(this);
        result.logFileName_ = this.logFileName_;
        // Resets the builder's change tracking, so the next edit notifies a parent builder again.
        onBuilt();
        return result;
      }
      
      public LogStateReportReqBuilder cloneBuilder()
      {
        return (LogStateReportReqBuilder)super.clone();
      }
      
      public LogStateReportReqBuilder setField(Descriptors.FieldDescriptor field, Object value)
      {
        return (LogStateReportReqBuilder)super.setField(field, value);
      }
      
      public LogStateReportReqBuilder addRepeatedField(Descriptors.FieldDescriptor field, Object value)
      {
        return (LogStateReportReqBuilder)super.addRepeatedField(field, value);
      }
      
      /**
       * Messages of this exact class use the typed merge below. Any other Message goes to the base
       * class's reflective field-by-field merge.
       */
      public LogStateReportReqBuilder mergeFrom(Message other)
      {
        if ((other instanceof PbTinylog.LogStateReportReq)) {
          return mergeFrom((PbTinylog.LogStateReportReq)other);
        }
        super.mergeFrom(other);
        return this;
      }
      
      public LogStateReportReqBuilder mergeFrom(PbTinylog.LogStateReportReq other)
      {
        // Merging the default instance is skipped entirely, including the onChanged notifications.
        if (other != PbTinylog.LogStateReportReq.getDefaultInstance())
        {
          // An empty source value never clears the builder. For example, a builder holding "a.log"
          // stays "a.log" when merged with an empty name, but becomes "b.log" when merged with
          // "b.log".
          if (!other.getLogFileName().isEmpty())
          {
            this.logFileName_ = other.logFileName_;
            onChanged();
          }
          // Unknown fields are merged even when no known field changed.
          mergeUnknownFields(other.unknownFields);
          onChanged();
        }
        return this;
      }
      
      public final boolean isInitialized()
      {
        return true;
      }
      
      /**
       * Parses a whole temporary message first and then merges it, so the builder is never left
       * holding a half-decoded field.
       */
      public LogStateReportReqBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException
      {
        PbTinylog.LogStateReportReq unfinished = null;
        PbTinylog.LogStateReportReq parsed;
        try
        {
          parsed = (PbTinylog.LogStateReportReq)PbTinylog.LogStateReportReq.PARSER.parsePartialFrom(input, extensionRegistry);
        }
        catch (InvalidProtocolBufferException e)
        {
          unfinished = (PbTinylog.LogStateReportReq)e.getUnfinishedMessage();
          // unwrapIOException restores the original I/O error that the stream constructor wrapped,
          // so callers see the real cause.
          throw e.unwrapIOException();
        }
        finally
        {
          // This runs before the exception leaves the method, so the builder keeps every field
          // that was read before the failure.
          if (unfinished != null) {
            mergeFrom(unfinished);
          }
        }
        if (parsed != null) {
          mergeFrom(parsed);
        }
        return this;
      }
      
      public LogStateReportReqBuilder setLogFileName(String value)
      {
        // Null is rejected, while an empty string is allowed and is treated on the wire as unset.
        if (value == null) {
          throw new NullPointerException();
        }
        this.logFileName_ = value;
        onChanged();
        return this;
      }
      
      public final LogStateReportReqBuilder setUnknownFields(UnknownFieldSet unknownFields)
      {
        return (LogStateReportReqBuilder)super.setUnknownFields(unknownFields);
      }
      
      public final LogStateReportReqBuilder mergeUnknownFields(UnknownFieldSet unknownFields)
      {
        return (LogStateReportReqBuilder)super.mergeUnknownFields(unknownFields);
      }
    }
  }
  
  public static abstract interface TagOrBuilder
    extends MessageOrBuilder
  {
  }
  
  /**
   * Immutable name-value pair of string fields 1 and 2. PresignUrlReq holds a list of these, and
   * they travel inside it as nested length-delimited messages.
   */
  public static final class Tag
    extends GeneratedMessageV3
    implements PbTinylog.TagOrBuilder
  {
    private static final long serialVersionUID = 0L;
    public static final int NAME_FIELD_NUMBER = 1;
    /**
     * Like value_, this field holds a String or a ByteString, swapped by the getters as needed.
     */
    private volatile Object name_;
    public static final int VALUE_FIELD_NUMBER = 2;
    private volatile Object value_;
    private byte memoizedIsInitialized = -1;
    /**
     * The default Tag has both strings empty. PresignUrlReq builders and parsers treat it like any
     * other element.
     */
    private static final Tag DEFAULT_INSTANCE = new Tag();
    private static final Parser<Tag> PARSER = new AbstractParser<Tag>()
    {
      public PbTinylog.Tag parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException
      {
        return new PbTinylog.Tag(input, extensionRegistry);
      }
    };
    
    private Tag(GeneratedMessageV3.Builder<?> builder)
    {
      super(builder);
    }
    
    private Tag()
    {
      this.name_ = "";
      this.value_ = "";
    }
    
    protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused)
    {
      return new Tag();
    }
    
    public final UnknownFieldSet getUnknownFields()
    {
      return this.unknownFields;
    }
    
    /**
     * Same loop as the other messages. Fields can arrive in any order, and repeated occurrences
     * keep the last value.
     */
    private Tag(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      this();
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
      boolean done = false;
      try
      {
        while (!done)
        {
          int tag = input.readTag();
          switch (tag)
          {
          case 0: 
            done = true;
            break;
          // 10 is field 1 and 18 is field 2, both with wire type 2, since 1 << 3 | 2 = 10 and 2 <<
          // 3 | 2 = 18.
          case 10: 
            this.name_ = input.readStringRequireUtf8();
            break;
          case 18: 
            this.value_ = input.readStringRequireUtf8();
            break;
          default: 
            // Any other tag, including a varint on field 1, is kept as an unknown field rather
            // than failing the parse.
            if (!parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
      catch (InvalidProtocolBufferException e)
      {
        throw e.setUnfinishedMessage(this);
      }
      catch (IOException e)
      {
        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
      }
      finally
      {
        // Unknown fields are finalized on every exit path, so partial Tags attached to exceptions
        // are complete objects.
        this.unknownFields = unknownFieldsBuilder.build();
        makeExtensionsImmutable();
      }
    }
    
    public static final Descriptors.Descriptor getDescriptor()
    {
      return PbTinylog.tagDescriptor;
    }
    
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
    {
      return PbTinylog.tagFieldAccessorTable.ensureFieldAccessorsInitialized(PbTinylog.Tag.class, PbTinylog.Tag.TagBuilder.class);
    }
    
    /**
     * The String form is cached after the first decode from a ByteString. Later calls return it
     * without decoding again.
     */
    public String getName()
    {
      Object value = this.name_;
      if ((value instanceof String)) {
        return (String)value;
      }
      String str = ((ByteString)value).toStringUtf8();
      this.name_ = str;
      return str;
    }
    
    /**
     * Encodes the text as UTF-8 only once, after which the field holds the ByteString.
     */
    public ByteString getNameBytes()
    {
      Object value = this.name_;
      if ((value instanceof String))
      {
        ByteString bytes = ByteString.copyFromUtf8((String)value);
        this.name_ = bytes;
        return bytes;
      }
      return (ByteString)value;
    }
    
    public String getValue()
    {
      Object value = this.value_;
      if ((value instanceof String)) {
        return (String)value;
      }
      String str = ((ByteString)value).toStringUtf8();
      this.value_ = str;
      return str;
    }
    
    public ByteString getValueBytes()
    {
      Object value = this.value_;
      if ((value instanceof String))
      {
        ByteString bytes = ByteString.copyFromUtf8((String)value);
        this.value_ = bytes;
        return bytes;
      }
      return (ByteString)value;
    }
    
    /**
     * There are no required fields, so the cache only ever receives 1 and the method always
     * returns true.
     */
    public final boolean isInitialized()
    {
      byte initialized = this.memoizedIsInitialized;
      if (initialized == 1) {
        return true;
      }
      if (initialized == 0) {
        return false;
      }
      this.memoizedIsInitialized = 1;
      return true;
    }
    
    public void writeTo(CodedOutputStream output)
      throws IOException
    {
      // Each field is skipped independently when empty, and fields are written in number order.
      // For example, name "k" with an empty value encodes to 3 bytes: 1 tag byte, 1 length byte
      // and 1 data byte.
      if (!getNameBytes().isEmpty()) {
        GeneratedMessageV3.writeString(output, 1, this.name_);
      }
      if (!getValueBytes().isEmpty()) {
        GeneratedMessageV3.writeString(output, 2, this.value_);
      }
      this.unknownFields.writeTo(output);
    }
    
    public int getSerializedSize()
    {
      // The memoized size is also what PresignUrlReq relies on when it sizes each nested Tag.
      int size = this.memoizedSize;
      if (size != -1) {
        return size;
      }
      size = 0;
      if (!getNameBytes().isEmpty()) {
        size += GeneratedMessageV3.computeStringSize(1, this.name_);
      }
      if (!getValueBytes().isEmpty()) {
        size += GeneratedMessageV3.computeStringSize(2, this.value_);
      }
      size += this.unknownFields.getSerializedSize();
      this.memoizedSize = size;
      return size;
    }
    
    public boolean equals(Object obj)
    {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof Tag)) {
        return super.equals(obj);
      }
      Tag other = (Tag)obj;
      // Names and values are compared as decoded Strings, so the current stored form of either
      // side does not affect the result.
      if (!getName().equals(other.getName())) {
        return false;
      }
      if (!getValue().equals(other.getValue())) {
        return false;
      }
      return this.unknownFields.equals(other.unknownFields);
    }
    
    public int hashCode()
    {
      if (this.memoizedHashCode != 0) {
        return this.memoizedHashCode;
      }
      // Both fields are mixed in, each preceded by its field number, so swapping name and value
      // gives a different hash.
      int hash = 779 + getDescriptor().hashCode();
      hash = 37 * hash + 1;
      hash = 53 * hash + getName().hashCode();
      hash = 37 * hash + 2;
      hash = 53 * hash + getValue().hashCode();
      hash = 29 * hash + this.unknownFields.hashCode();
      this.memoizedHashCode = hash;
      return hash;
    }
    
    /**
     * These overloads follow the same split as LogStateReportReq: in-memory inputs report
     * malformed data as InvalidProtocolBufferException, while stream inputs may throw IOException.
     */
    public static Tag parseFrom(ByteBuffer data)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static Tag parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static Tag parseFrom(ByteString data)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static Tag parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static Tag parseFrom(byte[] data)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static Tag parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static Tag parseFrom(InputStream input)
      throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static Tag parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    /**
     * Reads one varint length prefix and then that many bytes. It returns null when the stream is
     * already at its end.
     */
    public static Tag parseDelimitedFrom(InputStream input)
      throws IOException
    {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    
    public static Tag parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    
    public static Tag parseFrom(CodedInputStream input)
      throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static Tag parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    public TagBuilder newBuilderForType()
    {
      return newBuilder();
    }
    
    public static TagBuilder newBuilder()
    {
      return DEFAULT_INSTANCE.toBuilder();
    }
    
    public static TagBuilder newBuilder(Tag prototype)
    {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    
    public TagBuilder toBuilder()
    {
      // Builders from a non-default Tag start empty and then copy only the non-empty fields in.
      return this == DEFAULT_INSTANCE ? new TagBuilder() : new TagBuilder().mergeFrom(this);
    }
    
    protected TagBuilder newBuilderForType(GeneratedMessageV3.BuilderParent parent)
    {
      return new TagBuilder(parent);
    }
    
    public static Tag getDefaultInstance()
    {
      return DEFAULT_INSTANCE;
    }
    
    public static Parser<Tag> parser()
    {
      return PARSER;
    }
    
    public Parser<Tag> getParserForType()
    {
      return PARSER;
    }
    
    public Tag getDefaultInstanceForType()
    {
      return DEFAULT_INSTANCE;
    }
    
    /**
     * Mutable holder for a Tag's two strings. buildPartial passes both references to the new
     * immutable Tag without copying.
     */
    public static final class TagBuilder
      extends GeneratedMessageV3.Builder<TagBuilder>
      implements PbTinylog.TagOrBuilder
    {
      private Object name_;
      private Object value_;
      
      protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
      {
        return PbTinylog.tagFieldAccessorTable.ensureFieldAccessorsInitialized(PbTinylog.Tag.class, PbTinylog.Tag.TagBuilder.class);
      }
      
      private TagBuilder()
      {
        this.name_ = "";
        this.value_ = "";
        maybeForceBuilderInitialization();
      }
      
      private TagBuilder(GeneratedMessageV3.BuilderParent parent)
      {
        super(parent);
        this.name_ = "";
        this.value_ = "";
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization()
      {
        if (PbTinylog.Tag.alwaysUseFieldBuilders) {}
      }
      
      public Descriptors.Descriptor getDescriptorForType()
      {
        return PbTinylog.tagDescriptor;
      }
      
      public PbTinylog.Tag getDefaultInstanceForType()
      {
        return PbTinylog.Tag.getDefaultInstance();
      }
      
      /**
       * With no required fields, the result is always initialized, so build behaves like
       * buildPartial.
       */
      public PbTinylog.Tag build()
      {
        PbTinylog.Tag result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      public PbTinylog.Tag buildPartial()
      {
        // The constructor takes the builder's unknown fields, and the two strings are copied in
        // after it.
        PbTinylog.Tag result = new PbTinylog.Tag(this);
        result.name_ = this.name_;
        result.value_ = this.value_;
        onBuilt();
        return result;
      }
      
      public TagBuilder cloneBuilder()
      {
        return (TagBuilder)super.clone();
      }
      
      public TagBuilder setField(Descriptors.FieldDescriptor field, Object value)
      {
        return (TagBuilder)super.setField(field, value);
      }
      
      public TagBuilder addRepeatedField(Descriptors.FieldDescriptor field, Object value)
      {
        return (TagBuilder)super.addRepeatedField(field, value);
      }
      
      public TagBuilder mergeFrom(Message other)
      {
        if ((other instanceof PbTinylog.Tag)) {
          return mergeFrom((PbTinylog.Tag)other);
        }
        super.mergeFrom(other);
        return this;
      }
      
      /**
       * Each field merges on its own. For example, a builder holding name "env" and value "prod",
       * merged with name "" and value "test", ends with name "env" and value "test".
       */
      public TagBuilder mergeFrom(PbTinylog.Tag other)
      {
        if (other != PbTinylog.Tag.getDefaultInstance())
        {
          if (!other.getName().isEmpty())
          {
            this.name_ = other.name_;
            onChanged();
          }
          if (!other.getValue().isEmpty())
          {
            this.value_ = other.value_;
            onChanged();
          }
          mergeUnknownFields(other.unknownFields);
          onChanged();
        }
        return this;
      }
      
      public final boolean isInitialized()
      {
        return true;
      }
      
      /**
       * Parses into a temporary Tag before merging. On failure, the partial Tag is merged first
       * and the unwrapped error is then rethrown.
       */
      public TagBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException
      {
        PbTinylog.Tag unfinished = null;
        PbTinylog.Tag parsed;
        try
        {
          parsed = (PbTinylog.Tag)PbTinylog.Tag.PARSER.parsePartialFrom(input, extensionRegistry);
        }
        catch (InvalidProtocolBufferException e)
        {
          unfinished = (PbTinylog.Tag)e.getUnfinishedMessage();
          throw e.unwrapIOException();
        }
        finally
        {
          if (unfinished != null) {
            mergeFrom(unfinished);
          }
        }
        if (parsed != null) {
          mergeFrom(parsed);
        }
        return this;
      }
      
      /**
       * Null is rejected before any state changes, so a failed call leaves the builder as it was.
       */
      public TagBuilder setName(String value)
      {
        if (value == null) {
          throw new NullPointerException();
        }
        this.name_ = value;
        onChanged();
        return this;
      }
      
      /**
       * Same contract as setName: null throws, and an empty string means the field is left out of
       * the encoding.
       */
      public TagBuilder setValue(String value)
      {
        if (value == null) {
          throw new NullPointerException();
        }
        this.value_ = value;
        onChanged();
        return this;
      }
      
      public final TagBuilder setUnknownFields(UnknownFieldSet unknownFields)
      {
        return (TagBuilder)super.setUnknownFields(unknownFields);
      }
      
      public final TagBuilder mergeUnknownFields(UnknownFieldSet unknownFields)
      {
        return (TagBuilder)super.mergeUnknownFields(unknownFields);
      }
    }
  }
  
  public static abstract interface PresignUrlRspOrBuilder
    extends MessageOrBuilder
  {
  }
  
  /**
   * Immutable pair of string fields, url_ as field 1 and httpMethod_ as field 2. It is parsed and
   * serialized the same way as Tag.
   */
  public static final class PresignUrlRsp
    extends GeneratedMessageV3
    implements PbTinylog.PresignUrlRspOrBuilder
  {
    private static final long serialVersionUID = 0L;
    public static final int URL_FIELD_NUMBER = 1;
    /**
     * Holds a String or a ByteString. The getters below swap the form without changing the text.
     */
    private volatile Object url_;
    public static final int HTTPMETHOD_FIELD_NUMBER = 2;
    private volatile Object httpMethod_;
    private byte memoizedIsInitialized = -1;
    private static final PresignUrlRsp DEFAULT_INSTANCE = new PresignUrlRsp();
    private static final Parser<PresignUrlRsp> PARSER = new AbstractParser<PresignUrlRsp>()
    {
      public PbTinylog.PresignUrlRsp parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException
      {
        return new PbTinylog.PresignUrlRsp(input, extensionRegistry);
      }
    };
    
    private PresignUrlRsp(GeneratedMessageV3.Builder<?> builder)
    {
      super(builder);
    }
    
    private PresignUrlRsp()
    {
      this.url_ = "";
      this.httpMethod_ = "";
    }
    
    protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused)
    {
      return new PresignUrlRsp();
    }
    
    public final UnknownFieldSet getUnknownFields()
    {
      return this.unknownFields;
    }
    
    /**
     * Reads tags until the end of input. Field 1 fills url_, field 2 fills httpMethod_, and all
     * other tags become unknown fields.
     */
    private PresignUrlRsp(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      this();
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
      boolean done = false;
      try
      {
        while (!done)
        {
          int tag = input.readTag();
          switch (tag)
          {
          case 0: 
            done = true;
            break;
          case 10: 
            // Malformed UTF-8 in the url aborts the parse. Fields decoded before it stay on the
            // partial message attached to the exception.
            this.url_ = input.readStringRequireUtf8();
            break;
          case 18: 
            this.httpMethod_ = input.readStringRequireUtf8();
            break;
          default: 
            if (!parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
      catch (InvalidProtocolBufferException e)
      {
        throw e.setUnfinishedMessage(this);
      }
      catch (IOException e)
      {
        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
      }
      finally
      {
        // The finally block seals the unknown fields on both the success and failure paths.
        this.unknownFields = unknownFieldsBuilder.build();
        makeExtensionsImmutable();
      }
    }
    
    public static final Descriptors.Descriptor getDescriptor()
    {
      return PbTinylog.presignUrlRspDescriptor;
    }
    
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
    {
      return PbTinylog.presignUrlRspFieldAccessorTable.ensureFieldAccessorsInitialized(PbTinylog.PresignUrlRsp.class, PbTinylog.PresignUrlRsp.PresignUrlRspBuilder.class);
    }
    
    /**
     * Decodes a ByteString to a String once, then caches the String in the field.
     */
    public String getUrl()
    {
      Object value = this.url_;
      if ((value instanceof String)) {
        return (String)value;
      }
      String str = ((ByteString)value).toStringUtf8();
      this.url_ = str;
      return str;
    }
    
    public ByteString getUrlBytes()
    {
      Object value = this.url_;
      if ((value instanceof String))
      {
        ByteString bytes = ByteString.copyFromUtf8((String)value);
        this.url_ = bytes;
        return bytes;
      }
      return (ByteString)value;
    }
    
    /**
     * Same lazy conversion as getUrl, applied to the HTTP method field.
     */
    public String getHttpMethod()
    {
      Object value = this.httpMethod_;
      if ((value instanceof String)) {
        return (String)value;
      }
      String str = ((ByteString)value).toStringUtf8();
      this.httpMethod_ = str;
      return str;
    }
    
    public ByteString getHttpMethodBytes()
    {
      Object value = this.httpMethod_;
      if ((value instanceof String))
      {
        ByteString bytes = ByteString.copyFromUtf8((String)value);
        this.httpMethod_ = bytes;
        return bytes;
      }
      return (ByteString)value;
    }
    
    /**
     * There are no required fields, so this always ends up returning true.
     */
    public final boolean isInitialized()
    {
      byte initialized = this.memoizedIsInitialized;
      if (initialized == 1) {
        return true;
      }
      if (initialized == 0) {
        return false;
      }
      this.memoizedIsInitialized = 1;
      return true;
    }
    
    public void writeTo(CodedOutputStream output)
      throws IOException
    {
      // Empty strings are left out of the output. The bytes getters also leave the fields in
      // ByteString form, which writeString writes directly.
      if (!getUrlBytes().isEmpty()) {
        GeneratedMessageV3.writeString(output, 1, this.url_);
      }
      if (!getHttpMethodBytes().isEmpty()) {
        GeneratedMessageV3.writeString(output, 2, this.httpMethod_);
      }
      this.unknownFields.writeTo(output);
    }
    
    public int getSerializedSize()
    {
      // The size is computed once and reused, which is valid because nothing mutates the message
      // after construction.
      int size = this.memoizedSize;
      if (size != -1) {
        return size;
      }
      size = 0;
      if (!getUrlBytes().isEmpty()) {
        size += GeneratedMessageV3.computeStringSize(1, this.url_);
      }
      if (!getHttpMethodBytes().isEmpty()) {
        size += GeneratedMessageV3.computeStringSize(2, this.httpMethod_);
      }
      size += this.unknownFields.getSerializedSize();
      this.memoizedSize = size;
      return size;
    }
    
    public boolean equals(Object obj)
    {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof PresignUrlRsp)) {
        return super.equals(obj);
      }
      PresignUrlRsp other = (PresignUrlRsp)obj;
      // Both strings and the unknown fields must match for two responses to be equal.
      if (!getUrl().equals(other.getUrl())) {
        return false;
      }
      if (!getHttpMethod().equals(other.getHttpMethod())) {
        return false;
      }
      return this.unknownFields.equals(other.unknownFields);
    }
    
    public int hashCode()
    {
      if (this.memoizedHashCode != 0) {
        return this.memoizedHashCode;
      }
      // Hash mixing follows the same scheme as the other messages, with field numbers 1 and 2
      // mixed in before each value.
      int hash = 779 + getDescriptor().hashCode();
      hash = 37 * hash + 1;
      hash = 53 * hash + getUrl().hashCode();
      hash = 37 * hash + 2;
      hash = 53 * hash + getHttpMethod().hashCode();
      hash = 29 * hash + this.unknownFields.hashCode();
      this.memoizedHashCode = hash;
      return hash;
    }
    
    /**
     * The in-memory overloads report malformed data as InvalidProtocolBufferException. The stream
     * overloads below can also pass through IOException.
     */
    public static PresignUrlRsp parseFrom(ByteBuffer data)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static PresignUrlRsp parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static PresignUrlRsp parseFrom(ByteString data)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static PresignUrlRsp parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static PresignUrlRsp parseFrom(byte[] data)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static PresignUrlRsp parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static PresignUrlRsp parseFrom(InputStream input)
      throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static PresignUrlRsp parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    /**
     * Expects a varint length prefix before the message bytes, and returns null at a clean end of
     * stream.
     */
    public static PresignUrlRsp parseDelimitedFrom(InputStream input)
      throws IOException
    {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    
    public static PresignUrlRsp parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    
    public static PresignUrlRsp parseFrom(CodedInputStream input)
      throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static PresignUrlRsp parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    public PresignUrlRspBuilder newBuilderForType()
    {
      return newBuilder();
    }
    
    public static PresignUrlRspBuilder newBuilder()
    {
      return DEFAULT_INSTANCE.toBuilder();
    }
    
    public static PresignUrlRspBuilder newBuilder(PresignUrlRsp prototype)
    {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    
    public PresignUrlRspBuilder toBuilder()
    {
      // The default instance gets a fresh, empty builder. Any other instance has its non-empty
      // fields merged into a new builder.
      return this == DEFAULT_INSTANCE ? new PresignUrlRspBuilder() : new PresignUrlRspBuilder().mergeFrom(this);
    }
    
    protected PresignUrlRspBuilder newBuilderForType(GeneratedMessageV3.BuilderParent parent)
    {
      return new PresignUrlRspBuilder(parent);
    }
    
    public static PresignUrlRsp getDefaultInstance()
    {
      return DEFAULT_INSTANCE;
    }
    
    public static Parser<PresignUrlRsp> parser()
    {
      return PARSER;
    }
    
    public Parser<PresignUrlRsp> getParserForType()
    {
      return PARSER;
    }
    
    public PresignUrlRsp getDefaultInstanceForType()
    {
      return DEFAULT_INSTANCE;
    }
    
    /**
     * Mutable holder for a PresignUrlRsp. Its fields start empty and are filled by mergeFrom, and
     * buildPartial passes them to the new message by reference.
     */
    public static final class PresignUrlRspBuilder
      extends GeneratedMessageV3.Builder<PresignUrlRspBuilder>
      implements PbTinylog.PresignUrlRspOrBuilder
    {
      private Object url_;
      private Object httpMethod_;
      
      protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
      {
        return PbTinylog.presignUrlRspFieldAccessorTable.ensureFieldAccessorsInitialized(PbTinylog.PresignUrlRsp.class, PbTinylog.PresignUrlRsp.PresignUrlRspBuilder.class);
      }
      
      private PresignUrlRspBuilder()
      {
        this.url_ = "";
        this.httpMethod_ = "";
        maybeForceBuilderInitialization();
      }
      
      private PresignUrlRspBuilder(GeneratedMessageV3.BuilderParent parent)
      {
        super(parent);
        this.url_ = "";
        this.httpMethod_ = "";
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization()
      {
        if (PbTinylog.PresignUrlRsp.alwaysUseFieldBuilders) {}
      }
      
      public Descriptors.Descriptor getDescriptorForType()
      {
        return PbTinylog.presignUrlRspDescriptor;
      }
      
      public PbTinylog.PresignUrlRsp getDefaultInstanceForType()
      {
        return PbTinylog.PresignUrlRsp.getDefaultInstance();
      }
      
      public PbTinylog.PresignUrlRsp build()
      {
        PbTinylog.PresignUrlRsp result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      public PbTinylog.PresignUrlRsp buildPartial()
      {
        // Copies both string references into the new message after the constructor has taken the
        // unknown fields.
        PbTinylog.PresignUrlRsp result = new PbTinylog.PresignUrlRsp(this);
        result.url_ = this.url_;
        result.httpMethod_ = this.httpMethod_;
        onBuilt();
        return result;
      }
      
      public PresignUrlRspBuilder cloneBuilder()
      {
        return (PresignUrlRspBuilder)super.clone();
      }
      
      public PresignUrlRspBuilder setField(Descriptors.FieldDescriptor field, Object value)
      {
        return (PresignUrlRspBuilder)super.setField(field, value);
      }
      
      public PresignUrlRspBuilder addRepeatedField(Descriptors.FieldDescriptor field, Object value)
      {
        return (PresignUrlRspBuilder)super.addRepeatedField(field, value);
      }
      
      public PresignUrlRspBuilder mergeFrom(Message other)
      {
        if ((other instanceof PbTinylog.PresignUrlRsp)) {
          return mergeFrom((PbTinylog.PresignUrlRsp)other);
        }
        super.mergeFrom(other);
        return this;
      }
      
      /**
       * Non-empty url and httpMethod values replace the builder's current values, while empty ones
       * leave them as they are.
       */
      public PresignUrlRspBuilder mergeFrom(PbTinylog.PresignUrlRsp other)
      {
        if (other != PbTinylog.PresignUrlRsp.getDefaultInstance())
        {
          if (!other.getUrl().isEmpty())
          {
            this.url_ = other.url_;
            onChanged();
          }
          if (!other.getHttpMethod().isEmpty())
          {
            this.httpMethod_ = other.httpMethod_;
            onChanged();
          }
          mergeUnknownFields(other.unknownFields);
          onChanged();
        }
        return this;
      }
      
      public final boolean isInitialized()
      {
        return true;
      }
      
      /**
       * On a parse failure, fields read before the error are merged into this builder before the
       * exception is rethrown.
       */
      public PresignUrlRspBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException
      {
        PbTinylog.PresignUrlRsp unfinished = null;
        PbTinylog.PresignUrlRsp parsed;
        try
        {
          parsed = (PbTinylog.PresignUrlRsp)PbTinylog.PresignUrlRsp.PARSER.parsePartialFrom(input, extensionRegistry);
        }
        catch (InvalidProtocolBufferException e)
        {
          unfinished = (PbTinylog.PresignUrlRsp)e.getUnfinishedMessage();
          throw e.unwrapIOException();
        }
        finally
        {
          if (unfinished != null) {
            mergeFrom(unfinished);
          }
        }
        if (parsed != null) {
          mergeFrom(parsed);
        }
        return this;
      }
      
      public final PresignUrlRspBuilder setUnknownFields(UnknownFieldSet unknownFields)
      {
        return (PresignUrlRspBuilder)super.setUnknownFields(unknownFields);
      }
      
      public final PresignUrlRspBuilder mergeUnknownFields(UnknownFieldSet unknownFields)
      {
        return (PresignUrlRspBuilder)super.mergeUnknownFields(unknownFields);
      }
    }
  }
  
  public static abstract interface PresignUrlReqOrBuilder
    extends MessageOrBuilder
  {
  }
  
  /**
   * Immutable message with a string key, field 1, and an ordered repeated list of Tag messages,
   * field 2. Each list element is encoded as its own length-delimited entry.
   */
  public static final class PresignUrlReq
    extends GeneratedMessageV3
    implements PbTinylog.PresignUrlReqOrBuilder
  {
    private static final long serialVersionUID = 0L;
    public static final int KEY_FIELD_NUMBER = 1;
    private volatile Object key_;
    public static final int TAGS_FIELD_NUMBER = 2;
    /**
     * Either the shared Collections.emptyList() or an unmodifiable wrapper. It is never mutated
     * once the message has been constructed.
     */
    private List<PbTinylog.Tag> tags_;
    private byte memoizedIsInitialized = -1;
    private static final PresignUrlReq DEFAULT_INSTANCE = new PresignUrlReq();
    private static final Parser<PresignUrlReq> PARSER = new AbstractParser<PresignUrlReq>()
    {
      public PbTinylog.PresignUrlReq parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException
      {
        return new PbTinylog.PresignUrlReq(input, extensionRegistry);
      }
    };
    
    private PresignUrlReq(GeneratedMessageV3.Builder<?> builder)
    {
      super(builder);
    }
    
    private PresignUrlReq()
    {
      this.key_ = "";
      // Messages without tags share the empty list instead of each allocating one.
      this.tags_ = Collections.emptyList();
    }
    
    protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused)
    {
      return new PresignUrlReq();
    }
    
    public final UnknownFieldSet getUnknownFields()
    {
      return this.unknownFields;
    }
    
    private PresignUrlReq(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      this();
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
      boolean done = false;
      // Bit 0 records that tags_ has been replaced by a fresh ArrayList during this parse. Only in
      // that case is the finally block allowed to wrap it.
      int mutableBitField0 = 0;
      try
      {
        while (!done)
        {
          int tag = input.readTag();
          switch (tag)
          {
          case 0: 
            done = true;
            break;
          case 10: 
            this.key_ = input.readStringRequireUtf8();
            break;
          case 18: 
            // The list is allocated only when the first tag entry arrives, so a request with no
            // tags keeps the shared empty list.
            if ((mutableBitField0 & 0x1) == 0)
            {
              this.tags_ = new ArrayList<>();
              mutableBitField0 |= 0x1;
            }
            // Each entry is parsed as a full Tag with the same extension registry, and entries
            // keep their wire order. A malformed nested Tag aborts the whole request parse.
            this.tags_.add(input.readMessage(PbTinylog.Tag.parser(), extensionRegistry));
            break;
          default: 
            if (!parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
      catch (InvalidProtocolBufferException e)
      {
        throw e.setUnfinishedMessage(this);
      }
      catch (IOException e)
      {
        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
      }
      finally
      {
        // Wrapping happens in finally, so even the partial message attached to an exception
        // exposes a list that cannot be modified.
        if ((mutableBitField0 & 0x1) != 0) {
          this.tags_ = Collections.unmodifiableList(this.tags_);
        }
        this.unknownFields = unknownFieldsBuilder.build();
        makeExtensionsImmutable();
      }
    }
    
    public static final Descriptors.Descriptor getDescriptor()
    {
      return PbTinylog.presignUrlReqDescriptor;
    }
    
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
    {
      return PbTinylog.presignUrlReqFieldAccessorTable.ensureFieldAccessorsInitialized(PbTinylog.PresignUrlReq.class, PbTinylog.PresignUrlReq.PresignUrlReqBuilder.class);
    }
    
    public String getKey()
    {
      Object value = this.key_;
      if ((value instanceof String)) {
        return (String)value;
      }
      String str = ((ByteString)value).toStringUtf8();
      this.key_ = str;
      return str;
    }
    
    public ByteString getKeyBytes()
    {
      Object value = this.key_;
      if ((value instanceof String))
      {
        ByteString bytes = ByteString.copyFromUtf8((String)value);
        this.key_ = bytes;
        return bytes;
      }
      return (ByteString)value;
    }
    
    /**
     * The returned list cannot be modified. Both the empty list and the unmodifiable wrapper throw
     * UnsupportedOperationException on add.
     */
    public List<PbTinylog.Tag> getTagsList()
    {
      return this.tags_;
    }
    
    /**
     * Returns the same list with a wider element type. Every element is a built Tag, which also
     * satisfies TagOrBuilder.
     */
    public List<? extends PbTinylog.TagOrBuilder> getTagsOrBuilderList()
    {
      return this.tags_;
    }
    
    public int getTagsCount()
    {
      return this.tags_.size();
    }
    
    /**
     * An index outside 0 to count - 1 throws IndexOutOfBoundsException from the underlying list.
     */
    public PbTinylog.Tag getTags(int index)
    {
      return this.tags_.get(index);
    }
    
    public PbTinylog.TagOrBuilder getTagsOrBuilder(int index)
    {
      return this.tags_.get(index);
    }
    
    public final boolean isInitialized()
    {
      byte initialized = this.memoizedIsInitialized;
      if (initialized == 1) {
        return true;
      }
      if (initialized == 0) {
        return false;
      }
      this.memoizedIsInitialized = 1;
      return true;
    }
    
    public void writeTo(CodedOutputStream output)
      throws IOException
    {
      if (!getKeyBytes().isEmpty()) {
        GeneratedMessageV3.writeString(output, 1, this.key_);
      }
      // Unlike the strings, tags carry no emptiness check. A Tag with an empty name and value is
      // still written, taking 2 bytes: 1 tag byte and a zero length byte.
      for (int i = 0; i < this.tags_.size(); i++) {
        output.writeMessage(2, this.tags_.get(i));
      }
      this.unknownFields.writeTo(output);
    }
    
    public int getSerializedSize()
    {
      int size = this.memoizedSize;
      if (size != -1) {
        return size;
      }
      size = 0;
      if (!getKeyBytes().isEmpty()) {
        size += GeneratedMessageV3.computeStringSize(1, this.key_);
      }
      for (int i = 0; i < this.tags_.size(); i++) {
        // computeMessageSize adds the tag byte and the length prefix to each Tag's own memoized
        // size. Two empty Tags therefore add 4 bytes.
        size += CodedOutputStream.computeMessageSize(2, this.tags_.get(i));
      }
      size += this.unknownFields.getSerializedSize();
      this.memoizedSize = size;
      return size;
    }
    
    public boolean equals(Object obj)
    {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof PresignUrlReq)) {
        return super.equals(obj);
      }
      PresignUrlReq other = (PresignUrlReq)obj;
      if (!getKey().equals(other.getKey())) {
        return false;
      }
      // Lists compare element by element in order, so the same tags in a different order make the
      // requests unequal.
      if (!getTagsList().equals(other.getTagsList())) {
        return false;
      }
      return this.unknownFields.equals(other.unknownFields);
    }
    
    public int hashCode()
    {
      if (this.memoizedHashCode != 0) {
        return this.memoizedHashCode;
      }
      int hash = 779 + getDescriptor().hashCode();
      hash = 37 * hash + 1;
      hash = 53 * hash + getKey().hashCode();
      // An empty tag list adds nothing to the hash, which matches equals, where two empty lists
      // are equal.
      if (getTagsCount() > 0)
      {
        hash = 37 * hash + 2;
        hash = 53 * hash + getTagsList().hashCode();
      }
      hash = 29 * hash + this.unknownFields.hashCode();
      this.memoizedHashCode = hash;
      return hash;
    }
    
    /**
     * Every parse overload funnels into PARSER. The in-memory inputs report malformed data as
     * InvalidProtocolBufferException, and the stream inputs may throw IOException.
     */
    public static PresignUrlReq parseFrom(ByteBuffer data)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static PresignUrlReq parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static PresignUrlReq parseFrom(ByteString data)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static PresignUrlReq parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static PresignUrlReq parseFrom(byte[] data)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static PresignUrlReq parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static PresignUrlReq parseFrom(InputStream input)
      throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static PresignUrlReq parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    /**
     * Reads a varint length first and then that many bytes, returning null if the stream is
     * already at its end.
     */
    public static PresignUrlReq parseDelimitedFrom(InputStream input)
      throws IOException
    {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    
    public static PresignUrlReq parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    
    public static PresignUrlReq parseFrom(CodedInputStream input)
      throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static PresignUrlReq parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    public PresignUrlReqBuilder newBuilderForType()
    {
      return newBuilder();
    }
    
    public static PresignUrlReqBuilder newBuilder()
    {
      return DEFAULT_INSTANCE.toBuilder();
    }
    
    public static PresignUrlReqBuilder newBuilder(PresignUrlReq prototype)
    {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    
    public PresignUrlReqBuilder toBuilder()
    {
      // A non-default request's key and tag list are merged into a fresh builder. The list is
      // taken by reference until the builder first needs to modify it.
      return this == DEFAULT_INSTANCE ? new PresignUrlReqBuilder() : new PresignUrlReqBuilder().mergeFrom(this);
    }
    
    protected PresignUrlReqBuilder newBuilderForType(GeneratedMessageV3.BuilderParent parent)
    {
      return new PresignUrlReqBuilder(parent);
    }
    
    public static PresignUrlReq getDefaultInstance()
    {
      return DEFAULT_INSTANCE;
    }
    
    public static Parser<PresignUrlReq> parser()
    {
      return PARSER;
    }
    
    public Parser<PresignUrlReq> getParserForType()
    {
      return PARSER;
    }
    
    public PresignUrlReq getDefaultInstanceForType()
    {
      return DEFAULT_INSTANCE;
    }
    
    /**
     * Keeps the tags either in tags_ (list mode) or in tagsBuilder_ (field-builder mode), never in
     * both. Once getTagsFieldBuilder has run, tags_ is null and every path goes through
     * tagsBuilder_.
     */
    public static final class PresignUrlReqBuilder
      extends GeneratedMessageV3.Builder<PresignUrlReqBuilder>
      implements PbTinylog.PresignUrlReqOrBuilder
    {
      /**
       * Bit 0 set means tags_ is a private ArrayList this builder may modify. Clear means the list
       * may be shared with a built or merged message and must be copied before any write.
       */
      private int bitField0;
      private RepeatedFieldBuilderV3<PbTinylog.Tag, PbTinylog.Tag.TagBuilder, PbTinylog.TagOrBuilder> tagsBuilder_;
      private Object key_;
      private List<PbTinylog.Tag> tags_;
      
      protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
      {
        return PbTinylog.presignUrlReqFieldAccessorTable.ensureFieldAccessorsInitialized(PbTinylog.PresignUrlReq.class, PbTinylog.PresignUrlReq.PresignUrlReqBuilder.class);
      }
      
      private PresignUrlReqBuilder()
      {
        this.key_ = "";
        this.tags_ = Collections.emptyList();
        maybeForceBuilderInitialization();
      }
      
      private PresignUrlReqBuilder(GeneratedMessageV3.BuilderParent parent)
      {
        super(parent);
        this.key_ = "";
        this.tags_ = Collections.emptyList();
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization()
      {
        // alwaysUseFieldBuilders is a flag on the base class. When it is set, the builder switches
        // to field-builder mode right away.
        if (PbTinylog.PresignUrlReq.alwaysUseFieldBuilders) {
          getTagsFieldBuilder();
        }
      }
      
      public Descriptors.Descriptor getDescriptorForType()
      {
        return PbTinylog.presignUrlReqDescriptor;
      }
      
      public PbTinylog.PresignUrlReq getDefaultInstanceForType()
      {
        return PbTinylog.PresignUrlReq.getDefaultInstance();
      }
      
      public PbTinylog.PresignUrlReq build()
      {
        PbTinylog.PresignUrlReq result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      public PbTinylog.PresignUrlReq buildPartial()
      {
        PbTinylog.PresignUrlReq result = new PbTinylog.PresignUrlReq(this);
        int fromBitField0 = this.bitField0;
        result.key_ = this.key_;
        // In list mode, ownership of the list passes to the result. Both sides then see the same
        // list, but it can no longer be modified through either of them.
        if (this.tagsBuilder_ == null)
        {
          if ((0x1 & this.bitField0) != 0)
          {
            // For example, after two addTags calls bit 0 is set. Building wraps the two-element
            // list, clears the bit, and a third addTags then copies the list before appending,
            // leaving the built message with two tags.
            this.tags_ = Collections.unmodifiableList(this.tags_);
            this.bitField0 = (0xFFFFFFFE & this.bitField0);
          }
          result.tags_ = this.tags_;
        }
        else
        {
          // In field-builder mode, the field builder produces its own list for the result.
          result.tags_ = this.tagsBuilder_.build();
        }
        onBuilt();
        return result;
      }
      
      public PresignUrlReqBuilder cloneBuilder()
      {
        return (PresignUrlReqBuilder)super.clone();
      }
      
      public PresignUrlReqBuilder setField(Descriptors.FieldDescriptor field, Object value)
      {
        return (PresignUrlReqBuilder)super.setField(field, value);
      }
      
      public PresignUrlReqBuilder addRepeatedField(Descriptors.FieldDescriptor field, Object value)
      {
        return (PresignUrlReqBuilder)super.addRepeatedField(field, value);
      }
      
      public PresignUrlReqBuilder mergeFrom(Message other)
      {
        if ((other instanceof PbTinylog.PresignUrlReq)) {
          return mergeFrom((PbTinylog.PresignUrlReq)other);
        }
        super.mergeFrom(other);
        return this;
      }
      
      public PresignUrlReqBuilder mergeFrom(PbTinylog.PresignUrlReq other)
      {
        if (other != PbTinylog.PresignUrlReq.getDefaultInstance())
        {
          // An empty key in the source leaves the builder's key unchanged, in line with the proto3
          // merge rule.
          if (!other.getKey().isEmpty())
          {
            this.key_ = other.key_;
            onChanged();
          }
          if (this.tagsBuilder_ == null)
          {
            // Source tags are appended after any tags the builder already holds, and order is
            // preserved.
            if (!other.tags_.isEmpty())
            {
              if (this.tags_.isEmpty())
              {
                // The builder adopts the other message's list by reference without copying. The
                // cleared bit forces a copy before the next modification.
                this.tags_ = other.tags_;
                this.bitField0 = (0xFFFFFFFE & this.bitField0);
              }
              else
              {
                // A builder that already holds tags gets a private copy first, so the appended
                // tags never touch a shared list.
                ensureTagsIsMutable();
                this.tags_.addAll(other.tags_);
              }
              onChanged();
            }
          }
          else if (!other.tags_.isEmpty())
          {
            // An empty field builder is discarded and the source list adopted in its place. It is
            // recreated only when alwaysUseFieldBuilders requires it.
            if (this.tagsBuilder_.isEmpty())
            {
              this.tagsBuilder_.dispose();
              this.tagsBuilder_ = null;
              this.tags_ = other.tags_;
              this.bitField0 = (0xFFFFFFFE & this.bitField0);
              this.tagsBuilder_ = PbTinylog.PresignUrlReq.alwaysUseFieldBuilders ? getTagsFieldBuilder() : null;
            }
            else
            {
              // A non-empty field builder appends each source Tag as a new element.
              this.tagsBuilder_.addAllMessages(other.tags_);
            }
          }
          // Unknown fields are merged after the known fields, even when the tag list did not
          // change.
          mergeUnknownFields(other.unknownFields);
          onChanged();
        }
        return this;
      }
      
      public final boolean isInitialized()
      {
        return true;
      }
      
      /**
       * Parses a whole temporary request, then merges its key and tags into this builder. On
       * failure, the partial request is merged before the error is rethrown.
       */
      public PresignUrlReqBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException
      {
        PbTinylog.PresignUrlReq unfinished = null;
        PbTinylog.PresignUrlReq parsed;
        try
        {
          parsed = (PbTinylog.PresignUrlReq)PbTinylog.PresignUrlReq.PARSER.parsePartialFrom(input, extensionRegistry);
        }
        catch (InvalidProtocolBufferException e)
        {
          unfinished = (PbTinylog.PresignUrlReq)e.getUnfinishedMessage();
          throw e.unwrapIOException();
        }
        finally
        {
          if (unfinished != null) {
            mergeFrom(unfinished);
          }
        }
        if (parsed != null) {
          mergeFrom(parsed);
        }
        return this;
      }
      
      /**
       * Null is rejected, while an empty key is accepted and is left out of the encoding.
       */
      public PresignUrlReqBuilder setKey(String value)
      {
        if (value == null) {
          throw new NullPointerException();
        }
        this.key_ = value;
        onChanged();
        return this;
      }
      
      /**
       * Copy on write: a list that might be shared is copied into a new ArrayList exactly once,
       * and then bit 0 is set. For example, a shared list of 2 tags becomes a private list of
       * those 2, ready for appends.
       */
      private void ensureTagsIsMutable()
      {
        if ((0x1 & this.bitField0) == 0)
        {
          this.tags_ = new ArrayList<>(this.tags_);
          this.bitField0 = (0x1 | this.bitField0);
        }
      }
      
      /**
       * In list mode, null is rejected before the list is copied or changed. In field-builder
       * mode, the value goes straight to the field builder.
       */
      public PresignUrlReqBuilder addTags(PbTinylog.Tag value)
      {
        if (this.tagsBuilder_ == null)
        {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureTagsIsMutable();
          this.tags_.add(value);
          onChanged();
        }
        else
        {
          this.tagsBuilder_.addMessage(value);
        }
        return this;
      }
      
      private RepeatedFieldBuilderV3<PbTinylog.Tag, PbTinylog.Tag.TagBuilder, PbTinylog.TagOrBuilder> getTagsFieldBuilder()
      {
        if (this.tagsBuilder_ == null)
        {
          // The field builder receives the current list along with a flag saying whether that list
          // is privately owned. It needs that flag to decide whether it may change the list in
          // place or must copy it first. The parent and the clean state let nested changes reach
          // an enclosing builder.
          this.tagsBuilder_ = new RepeatedFieldBuilderV3<>(this.tags_, (0x1 & this.bitField0) != 0, getParentForChildren(), isClean());
          // After the handoff the field builder owns the tags, so tags_ is cleared and this
          // builder no longer reads it.
          this.tags_ = null;
        }
        return this.tagsBuilder_;
      }
      
      public final PresignUrlReqBuilder setUnknownFields(UnknownFieldSet unknownFields)
      {
        return (PresignUrlReqBuilder)super.setUnknownFields(unknownFields);
      }
      
      public final PresignUrlReqBuilder mergeUnknownFields(UnknownFieldSet unknownFields)
      {
        return (PresignUrlReqBuilder)super.mergeUnknownFields(unknownFields);
      }
    }
  }
  
  public static abstract interface LogPushOrBuilder
    extends MessageOrBuilder
  {
  }
  
  /**
   * Immutable message holding two signed 64-bit integers, field 1 and field 2, each encoded as a
   * varint.
   */
  public static final class LogPush
    extends GeneratedMessageV3
    implements PbTinylog.LogPushOrBuilder
  {
    private static final long serialVersionUID = 0L;
    public static final int TLEFT_FIELD_NUMBER = 1;
    /**
     * A primitive that defaults to 0. In proto3, 0 means unset and is never written.
     */
    private long tLeft_;
    public static final int TRIGHT_FIELD_NUMBER = 2;
    private long tRight_;
    private byte memoizedIsInitialized = -1;
    private static final LogPush DEFAULT_INSTANCE = new LogPush();
    private static final Parser<LogPush> PARSER = new AbstractParser<LogPush>()
    {
      public PbTinylog.LogPush parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException
      {
        return new PbTinylog.LogPush(input, extensionRegistry);
      }
    };
    
    private LogPush(GeneratedMessageV3.Builder<?> builder)
    {
      super(builder);
    }
    
    /**
     * No setup is needed, because both longs already default to 0 and there are no strings or
     * lists.
     */
    private LogPush() {}
    
    protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused)
    {
      return new LogPush();
    }
    
    public final UnknownFieldSet getUnknownFields()
    {
      return this.unknownFields;
    }
    
    /**
     * Reads tags until the end of input. Only varint-encoded fields 1 and 2 are recognized, and
     * any other tag becomes an unknown field.
     */
    private LogPush(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      this();
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
      boolean done = false;
      try
      {
        while (!done)
        {
          int tag = input.readTag();
          switch (tag)
          {
          case 0: 
            done = true;
            break;
          // 8 is 1 << 3 | 0 and 16 is 2 << 3 | 0, meaning fields 1 and 2 with the varint wire
          // type.
          case 8: 
            // readInt64 decodes a varint. Negative values arrive as 10-byte varints because of
            // two's-complement sign extension.
            this.tLeft_ = input.readInt64();
            break;
          case 16: 
            this.tRight_ = input.readInt64();
            break;
          default: 
            if (!parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
      catch (InvalidProtocolBufferException e)
      {
        throw e.setUnfinishedMessage(this);
      }
      catch (IOException e)
      {
        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
      }
      finally
      {
        // Unknown fields are sealed on every exit path, so even a partially parsed message is
        // fully formed.
        this.unknownFields = unknownFieldsBuilder.build();
        makeExtensionsImmutable();
      }
    }
    
    public static final Descriptors.Descriptor getDescriptor()
    {
      return PbTinylog.logPushDescriptor;
    }
    
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
    {
      return PbTinylog.logPushFieldAccessorTable.ensureFieldAccessorsInitialized(PbTinylog.LogPush.class, PbTinylog.LogPush.LogPushBuilder.class);
    }
    
    public long getTLeft()
    {
      return this.tLeft_;
    }
    
    public long getTRight()
    {
      return this.tRight_;
    }
    
    /**
     * There are no required fields, so this always returns true.
     */
    public final boolean isInitialized()
    {
      byte initialized = this.memoizedIsInitialized;
      if (initialized == 1) {
        return true;
      }
      if (initialized == 0) {
        return false;
      }
      this.memoizedIsInitialized = 1;
      return true;
    }
    
    public void writeTo(CodedOutputStream output)
      throws IOException
    {
      // Zero values are skipped. For example, 300 costs 3 bytes (1 tag byte and a 2-byte varint),
      // while -1 costs 11 (1 tag byte and a 10-byte varint).
      if (this.tLeft_ != 0L) {
        output.writeInt64(1, this.tLeft_);
      }
      if (this.tRight_ != 0L) {
        output.writeInt64(2, this.tRight_);
      }
      this.unknownFields.writeTo(output);
    }
    
    public int getSerializedSize()
    {
      // The size is computed once and cached. The cache is valid because the two longs never
      // change after construction.
      int size = this.memoizedSize;
      if (size != -1) {
        return size;
      }
      size = 0;
      if (this.tLeft_ != 0L) {
        size += CodedOutputStream.computeInt64Size(1, this.tLeft_);
      }
      if (this.tRight_ != 0L) {
        size += CodedOutputStream.computeInt64Size(2, this.tRight_);
      }
      size += this.unknownFields.getSerializedSize();
      this.memoizedSize = size;
      return size;
    }
    
    public boolean equals(Object obj)
    {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof LogPush)) {
        return super.equals(obj);
      }
      LogPush other = (LogPush)obj;
      // The values are compared as primitives. Equality also requires the unknown fields to match,
      // which is checked last.
      if (getTLeft() != other.getTLeft()) {
        return false;
      }
      if (getTRight() != other.getTRight()) {
        return false;
      }
      return this.unknownFields.equals(other.unknownFields);
    }
    
    public int hashCode()
    {
      if (this.memoizedHashCode != 0) {
        return this.memoizedHashCode;
      }
      int hash = 779 + getDescriptor().hashCode();
      hash = 37 * hash + 1;
      // Internal.hashLong folds the 64-bit value into an int by XOR-ing its high and low halves,
      // the same way Long.hashCode does.
      hash = 53 * hash + Internal.hashLong(getTLeft());
      hash = 37 * hash + 2;
      hash = 53 * hash + Internal.hashLong(getTRight());
      hash = 29 * hash + this.unknownFields.hashCode();
      this.memoizedHashCode = hash;
      return hash;
    }
    
    /**
     * The byte-based overloads report malformed data as InvalidProtocolBufferException, and the
     * stream overloads below may throw IOException.
     */
    public static LogPush parseFrom(ByteBuffer data)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static LogPush parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static LogPush parseFrom(ByteString data)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static LogPush parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static LogPush parseFrom(byte[] data)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data);
    }
    
    public static LogPush parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException
    {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static LogPush parseFrom(InputStream input)
      throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static LogPush parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    /**
     * Reads a varint length and then the message bytes, returning null at a clean end of stream.
     */
    public static LogPush parseDelimitedFrom(InputStream input)
      throws IOException
    {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }
    
    public static LogPush parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    
    public static LogPush parseFrom(CodedInputStream input)
      throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    
    public static LogPush parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException
    {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    
    public LogPushBuilder newBuilderForType()
    {
      return newBuilder();
    }
    
    public static LogPushBuilder newBuilder()
    {
      return DEFAULT_INSTANCE.toBuilder();
    }
    
    public static LogPushBuilder newBuilder(LogPush prototype)
    {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    
    public LogPushBuilder toBuilder()
    {
      // A non-default message's non-zero values are copied into a fresh builder through the typed
      // merge.
      return this == DEFAULT_INSTANCE ? new LogPushBuilder() : new LogPushBuilder().mergeFrom(this);
    }
    
    protected LogPushBuilder newBuilderForType(GeneratedMessageV3.BuilderParent parent)
    {
      return new LogPushBuilder(parent);
    }
    
    public static LogPush getDefaultInstance()
    {
      return DEFAULT_INSTANCE;
    }
    
    public static Parser<LogPush> parser()
    {
      return PARSER;
    }
    
    public Parser<LogPush> getParserForType()
    {
      return PARSER;
    }
    
    public LogPush getDefaultInstanceForType()
    {
      return DEFAULT_INSTANCE;
    }
    
    /**
     * Mutable holder for the two longs. buildPartial copies their values into the new immutable
     * message.
     */
    public static final class LogPushBuilder
      extends GeneratedMessageV3.Builder<LogPushBuilder>
      implements PbTinylog.LogPushOrBuilder
    {
      private long tLeft_;
      private long tRight_;
      
      protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
      {
        return PbTinylog.logPushFieldAccessorTable.ensureFieldAccessorsInitialized(PbTinylog.LogPush.class, PbTinylog.LogPush.LogPushBuilder.class);
      }
      
      private LogPushBuilder()
      {
        maybeForceBuilderInitialization();
      }
      
      private LogPushBuilder(GeneratedMessageV3.BuilderParent parent)
      {
        super(parent);
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization()
      {
        if (PbTinylog.LogPush.alwaysUseFieldBuilders) {}
      }
      
      public Descriptors.Descriptor getDescriptorForType()
      {
        return PbTinylog.logPushDescriptor;
      }
      
      public PbTinylog.LogPush getDefaultInstanceForType()
      {
        return PbTinylog.LogPush.getDefaultInstance();
      }
      
      public PbTinylog.LogPush build()
      {
        PbTinylog.LogPush result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      public PbTinylog.LogPush buildPartial()
      {
        // The constructor takes the builder's unknown fields, and both primitive values are copied
        // in after it.
        PbTinylog.LogPush result = new PbTinylog.LogPush(this);
        result.tLeft_ = this.tLeft_;
        result.tRight_ = this.tRight_;
        onBuilt();
        return result;
      }
      
      public LogPushBuilder cloneBuilder()
      {
        return (LogPushBuilder)super.clone();
      }
      
      public LogPushBuilder setField(Descriptors.FieldDescriptor field, Object value)
      {
        return (LogPushBuilder)super.setField(field, value);
      }
      
      public LogPushBuilder addRepeatedField(Descriptors.FieldDescriptor field, Object value)
      {
        return (LogPushBuilder)super.addRepeatedField(field, value);
      }
      
      public LogPushBuilder mergeFrom(Message other)
      {
        if ((other instanceof PbTinylog.LogPush)) {
          return mergeFrom((PbTinylog.LogPush)other);
        }
        super.mergeFrom(other);
        return this;
      }
      
      public LogPushBuilder mergeFrom(PbTinylog.LogPush other)
      {
        if (other != PbTinylog.LogPush.getDefaultInstance())
        {
          // A zero in the source never overwrites the builder. For example, a builder with tLeft 5
          // merged with tLeft 0 keeps 5. Values are set through the setters so that onChanged
          // fires.
          if (other.getTLeft() != 0L) {
            setTLeft(other.getTLeft());
          }
          if (other.getTRight() != 0L) {
            setTRight(other.getTRight());
          }
          mergeUnknownFields(other.unknownFields);
          onChanged();
        }
        return this;
      }
      
      public final boolean isInitialized()
      {
        return true;
      }
      
      /**
       * Parses a whole temporary message before merging. If the input breaks off partway, values
       * decoded before the break are merged and the underlying error is rethrown.
       */
      public LogPushBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException
      {
        PbTinylog.LogPush unfinished = null;
        PbTinylog.LogPush parsed;
        try
        {
          parsed = (PbTinylog.LogPush)PbTinylog.LogPush.PARSER.parsePartialFrom(input, extensionRegistry);
        }
        catch (InvalidProtocolBufferException e)
        {
          unfinished = (PbTinylog.LogPush)e.getUnfinishedMessage();
          throw e.unwrapIOException();
        }
        finally
        {
          if (unfinished != null) {
            mergeFrom(unfinished);
          }
        }
        if (parsed != null) {
          mergeFrom(parsed);
        }
        return this;
      }
      
      /**
       * Accepts any long, including negative values. Only a non-zero value ends up in the encoded
       * output.
       */
      public LogPushBuilder setTLeft(long value)
      {
        this.tLeft_ = value;
        onChanged();
        return this;
      }
      
      public LogPushBuilder setTRight(long value)
      {
        this.tRight_ = value;
        onChanged();
        return this;
      }
      
      public final LogPushBuilder setUnknownFields(UnknownFieldSet unknownFields)
      {
        return (LogPushBuilder)super.setUnknownFields(unknownFields);
      }
      
      public final LogPushBuilder mergeUnknownFields(UnknownFieldSet unknownFields)
      {
        return (LogPushBuilder)super.mergeUnknownFields(unknownFields);
      }
    }
  }
}
