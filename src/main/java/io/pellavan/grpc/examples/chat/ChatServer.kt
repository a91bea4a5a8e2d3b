package io.pellavan.grpc.examples.chat

import com.google.common.util.concurrent.MoreExecutors
import com.google.protobuf.Empty
import com.google.protobuf.Timestamp
import io.grpc.Context
import io.grpc.Server
import io.grpc.ServerBuilder
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

/**
 * One chat room held in memory. Each listener and chatter is a member with its own unbounded
 * channel, so a member that is gone never blocks delivery to the others.
 */
class ChatServer : ChatServiceImplBase() {

  /**
   * Null until a chatter's first message; volatile because the chat coroutine writes it while
   * getNames reads it from another call.
   */
  private class Member(@Volatile var name: String?) {
    val messages = Channel<ChatMessageFromService>(Channel.UNLIMITED)
  }

  /**
   * Concurrent set so calls can join, leave and broadcast at once; iterating it never throws on
   * concurrent change.
   */
  private val room: MutableSet<Member> = ConcurrentHashMap.newKeySet()

  private fun join(name: String?): Member = Member(name).also { room.add(it) }

  private fun leave(member: Member, cause: Throwable? = null) {
    room.remove(member)
    member.messages.close(cause)
  }

  override fun chat(requests: ReceiveChannel<ChatMessage>): ReceiveChannel<ChatMessageFromService> {
    // The chatter is in the room under the name its messages come from, until its stream ends;
    // a failed request stream fails the response stream with the same cause.
    val chatter = join(null)
    launch {
      val ended = runCatching {
        for (request in requests) {
          chatter.name = request.from
          say(request)
        }
      }
      // runCatching lets leave run on every ending; a null cause completes the response stream
      // normally.
      leave(chatter, ended.exceptionOrNull())
    }
    return chatter.messages
  }

  override suspend fun getNames(request: Empty): ChatRoom =
    ChatRoom.newBuilder().addAllNames(room.mapNotNull { it.name }.distinct()).build()

  override suspend fun say(request: ChatMessage): Empty {
    val now = Instant.now()
    val message = ChatMessageFromService.newBuilder()
      .setTimestamp(Timestamp.newBuilder().setSeconds(now.epochSecond).setNanos(now.nano))
      .setMessage(request)
      .build()
    // A member closed by leave makes trySend fail quietly, so it is skipped.
    room.forEach { it.messages.trySend(message) }
    return Empty.getDefaultInstance()
  }

  override fun listen(request: WhoAmI): ReceiveChannel<ChatMessageFromService> {
    // The listener stays until its call is cancelled, which the call's Context tells.
    val listener = join(request.name)
    // If the Context is already cancelled the listener runs at once, so a listener never stays
    // after its call.
    Context.current().addListener({ leave(listener) }, MoreExecutors.directExecutor())
    return listener.messages
  }
}

fun startServer(port: Int): Server = ServerBuilder.forPort(port).addService(ChatServer()).build().start()

fun main(args: Array<String>) {
  // A first argument that is not a number throws here.
  val server = startServer(args.firstOrNull()?.toInt() ?: 8980)
  println("Chat server listening on port ${server.port}")
  server.awaitTermination()
}
