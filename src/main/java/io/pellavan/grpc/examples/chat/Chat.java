/*
 * Holds the protobuf descriptors for the chat message types and builds all of them once, in the
 * static block, when the class is first loaded. The block parses the embedded serialized file
 * descriptor against the Timestamp and Empty descriptors it depends on. It then takes each message
 * descriptor by index and pairs it with a field accessor table naming that type's fields. Class
 * initialization finishes before any outside caller can read getDescriptor or the package-private
 * fields, so those callers always see them set.
 */
package io.pellavan.grpc.examples.chat;

public final class Chat {
  private Chat() {}
  /**
   * The body is empty, so this overload adds nothing to the registry.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast selects the lite overload above; without it the call would resolve to this method
    // and recurse forever.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Each message type gets one descriptor and accessor table pair. They are final yet assigned
   * only in the static block, which Java allows exactly once there.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_io_pellavan_grpc_examples_chat_ChatRoom_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_io_pellavan_grpc_examples_chat_ChatRoom_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_io_pellavan_grpc_examples_chat_WhoAmI_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_io_pellavan_grpc_examples_chat_WhoAmI_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_io_pellavan_grpc_examples_chat_ChatMessage_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_io_pellavan_grpc_examples_chat_ChatMessage_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_io_pellavan_grpc_examples_chat_ChatMessageFromService_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_io_pellavan_grpc_examples_chat_ChatMessageFromService_fieldAccessorTable;

  /**
   * Returns the file descriptor built in the static block below.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The literals are concatenated into one string before parsing, so the split points carry no
    // meaning.
    java.lang.String[] descriptorData = {
      "\n\nchat.proto\022\036io.pellavan.grpc.examples." +
      "chat\032\037google/protobuf/timestamp.proto\032\033g" +
      "oogle/protobuf/empty.proto\"\031\n\010ChatRoom\022\r" +
      "\n\005names\030\001 \003(\t\"\026\n\006WhoAmI\022\014\n\004name\030\001 \001(\t\",\n" +
      "\013ChatMessage\022\014\n\004from\030\001 \001(\t\022\017\n\007message\030\002 " +
      "\001(\t\"\205\001\n\026ChatMessageFromService\022-\n\ttimest" +
      "amp\030\001 \001(\0132\032.google.protobuf.Timestamp\022<\n" +
      "\007message\030\002 \001(\0132+.io.pellavan.grpc.exampl" +
      "es.chat.ChatMessage2\204\003\n\013ChatService\022o\n\004C" +
      "hat\022+.io.pellavan.grpc.examples.chat.Cha" +
      "tMessage\0326.io.pellavan.grpc.examples.cha" +
      "t.ChatMessageFromService(\0010\001\022L\n\010GetNames" +
      "\022\026.google.protobuf.Empty\032(.io.pellavan.g" +
      "rpc.examples.chat.ChatRoom\022J\n\003Say\022+.io.p" +
      "ellavan.grpc.examples.chat.ChatMessage\032\026" +
      ".google.protobuf.Empty\022j\n\006Listen\022&.io.pe" +
      "llavan.grpc.examples.chat.WhoAmI\0326.io.pe" +
      "llavan.grpc.examples.chat.ChatMessageFro" +
      "mService0\001B\"\n\036io.pellavan.grpc.examples." +
      "chatP\001b\006proto3"
    };
    // Type references to Timestamp and Empty inside the data are resolved against this dependency
    // array, so a missing entry makes the build fail.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.TimestampProto.getDescriptor(),
          com.google.protobuf.EmptyProto.getDescriptor(),
        });
    // Indexes follow the order in which the message types appear in the data: 0 ChatRoom, 1
    // WhoAmI, 2 ChatMessage, 3 ChatMessageFromService. Reordering them would pair a table with the
    // wrong type.
    internal_static_io_pellavan_grpc_examples_chat_ChatRoom_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The table matches each camel-case field name to its accessor methods. For example, "Names"
    // maps to getNames, so a name must match the message class exactly.
    internal_static_io_pellavan_grpc_examples_chat_ChatRoom_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_io_pellavan_grpc_examples_chat_ChatRoom_descriptor,
        new java.lang.String[] { "Names", });
    internal_static_io_pellavan_grpc_examples_chat_WhoAmI_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_io_pellavan_grpc_examples_chat_WhoAmI_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_io_pellavan_grpc_examples_chat_WhoAmI_descriptor,
        new java.lang.String[] { "Name", });
    internal_static_io_pellavan_grpc_examples_chat_ChatMessage_descriptor =
      getDescriptor().getMessageTypes().get(2);
    // Names are listed in field order, "From" then "Message", matching the fields' order in the
    // descriptor.
    internal_static_io_pellavan_grpc_examples_chat_ChatMessage_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_io_pellavan_grpc_examples_chat_ChatMessage_descriptor,
        new java.lang.String[] { "From", "Message", });
    internal_static_io_pellavan_grpc_examples_chat_ChatMessageFromService_descriptor =
      getDescriptor().getMessageTypes().get(3);
    internal_static_io_pellavan_grpc_examples_chat_ChatMessageFromService_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_io_pellavan_grpc_examples_chat_ChatMessageFromService_descriptor,
        new java.lang.String[] { "Timestamp", "Message", });
    // These results are discarded; the calls only force the dependency classes to be initialized.
    com.google.protobuf.TimestampProto.getDescriptor();
    com.google.protobuf.EmptyProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
