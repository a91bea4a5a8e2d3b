/*
 * Adapts coroutine-style chat handlers to the callback API of a gRPC server. bindService registers
 * four methods, each wrapped in a MethodHandlers object keyed by an id, and gRPC calls its invoke,
 * which routes to the matching internal function. That function launches a coroutine in this scope
 * and calls the overridable handler. It forwards the results to the StreamObserver and ends
 * through tryCatchingStatus, which either completes the call or turns the thrown exception into a
 * gRPC error. Subclasses override chat, getNames, say and listen; a handler that is not overridden
 * fails the call with UNIMPLEMENTED.
 */
package io.pellavan.grpc.examples.chat

import com.google.protobuf.Empty
import io.grpc.BindableService
import io.grpc.MethodDescriptor
import io.grpc.ServerServiceDefinition
import io.grpc.Status
import io.grpc.StatusException
import io.grpc.StatusRuntimeException
import io.grpc.stub.ServerCalls
import io.grpc.stub.StreamObserver
import io.pellavan.grpc.ContextCoroutineContextElement
import io.pellavan.grpc.StreamObserverChannel
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ReceiveChannel

abstract class ChatServiceImplBase(
    private val _coroutineContext: CoroutineContext = Dispatchers.Default
) : BindableService, CoroutineScope {

  /**
   * Each read builds a new ContextCoroutineContextElement and adds the constructor's context after
   * it, so on a key clash the element from _coroutineContext wins.
   */
  override val coroutineContext: CoroutineContext
    get() = ContextCoroutineContextElement() + _coroutineContext

  override fun bindService(): ServerServiceDefinition {
    // Only chat is registered as bidi streaming, so only it reaches the observer-only invoke
    // overload; the other three reach the request-plus-observer overload.
    return ServerServiceDefinition.builder(ChatServiceGrpc.getServiceDescriptor())
      .addMethod(
        ChatServiceGrpc.getChatMethod(),
        ServerCalls.asyncBidiStreamingCall(
          MethodHandlers<ChatMessage, ChatMessageFromService>(
            METHODID_CHAT
          )
        )
      )
      .addMethod(
        ChatServiceGrpc.getGetNamesMethod(),
        ServerCalls.asyncUnaryCall(
          MethodHandlers<Empty, ChatRoom>(
            METHODID_GET_NAMES
          )
        )
      )
      .addMethod(
        ChatServiceGrpc.getSayMethod(),
        ServerCalls.asyncUnaryCall(
          MethodHandlers<ChatMessage, Empty>(
            METHODID_SAY
          )
        )
      )
      .addMethod(
        ChatServiceGrpc.getListenMethod(),
        ServerCalls.asyncServerStreamingCall(
          MethodHandlers<WhoAmI, ChatMessageFromService>(
            METHODID_LISTEN
          )
        )
      )
      .build()
  }

  open fun chat(requests: ReceiveChannel<ChatMessage>): ReceiveChannel<ChatMessageFromService> {
    // The exception is thrown inside tryCatchingStatus, so the client gets UNIMPLEMENTED through
    // onError.
    throw unimplemented(ChatServiceGrpc.getChatMethod()).asRuntimeException()
  }

  open suspend fun getNames(request: Empty): ChatRoom {
    throw unimplemented(ChatServiceGrpc.getGetNamesMethod()).asRuntimeException()
  }

  open suspend fun say(request: ChatMessage): Empty {
    throw unimplemented(ChatServiceGrpc.getSayMethod()).asRuntimeException()
  }

  open fun listen(request: WhoAmI): ReceiveChannel<ChatMessageFromService> {
    throw unimplemented(ChatServiceGrpc.getListenMethod()).asRuntimeException()
  }

  /**
   * These ids only need to be distinct; invoke uses them to pick a branch.
   */
  private val METHODID_CHAT: Int = 0
  private val METHODID_GET_NAMES: Int = 1
  private val METHODID_SAY: Int = 2
  private val METHODID_LISTEN: Int = 3

  private inner class MethodHandlers<Req, Resp> constructor(
    private val methodId: Int
  ) : ServerCalls.UnaryMethod<Req, Resp>,
    ServerCalls.ServerStreamingMethod<Req, Resp>,
    ServerCalls.ClientStreamingMethod<Req, Resp>,
    ServerCalls.BidiStreamingMethod<Req, Resp> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(request: Req, responseObserver: StreamObserver<Resp>) {
      // Any id without a branch here, such as METHODID_CHAT arriving through this overload, throws
      // AssertionError.
      when (methodId) {
        METHODID_GET_NAMES ->
          this@ChatServiceImplBase.getNamesInternal(
            request as Empty, responseObserver as StreamObserver<ChatRoom>)
        METHODID_SAY ->
          this@ChatServiceImplBase.sayInternal(
            request as ChatMessage, responseObserver as StreamObserver<Empty>)
        METHODID_LISTEN ->
          this@ChatServiceImplBase.listenInternal(
            request as WhoAmI, responseObserver as StreamObserver<ChatMessageFromService>)
        else -> throw AssertionError()
      }
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(responseObserver: StreamObserver<Resp>): StreamObserver<Req> {
      when (methodId) {
        METHODID_CHAT ->
          return this@ChatServiceImplBase.chatInternal(
            responseObserver as StreamObserver<ChatMessageFromService>) as StreamObserver<Req>
        else -> throw AssertionError()
      }
    }
  }

  private fun unimplemented(methodDescriptor: MethodDescriptor<*, *>): Status =
    Status.UNIMPLEMENTED.withDescription(
        "Method ${methodDescriptor.fullMethodName} is unimplemented")

  // INTERNAL
  internal fun chatInternal(
    responseObserver: StreamObserver<ChatMessageFromService>
  ): StreamObserver<ChatMessage> {
    // This object serves two roles: gRPC feeds client messages into it as a StreamObserver, and
    // chat reads them from it as a ReceiveChannel.
    val requests = StreamObserverChannel<ChatMessage>()
    launch {
      tryCatchingStatus(responseObserver) {
        val responses = chat(requests)
        for (response in responses) {
          try {
            onNext(response)
          } catch (e: Throwable) {
            // Cancelling the response channel stops its producer before the error is rethrown for
            // tryCatchingStatus to report.
            responses.cancel()
            throw e
          }
        }
      }
    }
    // The channel is returned at once, before the launched coroutine has called chat.
    return requests
  }

  internal fun getNamesInternal(
    request: Empty,
    responseObserver: StreamObserver<ChatRoom>
  ) {
    launch {
      tryCatchingStatus(responseObserver) {
        val response = getNames(request)
        // A unary call sends exactly one onNext, and tryCatchingStatus then sends onCompleted.
        onNext(response)
      }
    }
  }

  internal fun sayInternal(
    request: ChatMessage,
    responseObserver: StreamObserver<Empty>
  ) {
    launch {
      tryCatchingStatus(responseObserver) {
        val response = say(request)
        onNext(response)
      }
    }
  }

  internal fun listenInternal(
    request: WhoAmI,
    responseObserver: StreamObserver<ChatMessageFromService>
  ) {
    launch {
      tryCatchingStatus(responseObserver) {
        val responses = listen(request)
        for (response in responses) {
          try {
            onNext(response)
          } catch (e: Throwable) {
            // The same cleanup is done as in chatInternal: the producer is stopped if sending
            // fails.
            responses.cancel()
            throw e
          }
        }
      }
    }
  }

  private fun<E> handleException(t: Throwable?, responseObserver: StreamObserver<E>) {
    // A CancellationException is unwrapped to its cause. If that cause is a StatusException, its
    // status is still reported. A cancellation with no cause reaches the null case and sends
    // nothing.
    when (t) {
      null -> return
      is CancellationException -> handleException(t.cause, responseObserver)
      is StatusException -> responseObserver.onError(t)
      is StatusRuntimeException -> responseObserver.onError(t)
      is RuntimeException -> {
        // The client gets a bare UNKNOWN with no description. The exception is then rethrown so
        // that it also escapes the coroutine. A checked Exception gets UNKNOWN, and any other
        // Throwable, such as an Error, gets INTERNAL.
        responseObserver.onError(Status.UNKNOWN.asRuntimeException())
        throw t
      }
      is Exception -> {
        responseObserver.onError(Status.UNKNOWN.asException())
        throw t
      }
      else -> {
        responseObserver.onError(Status.INTERNAL.asException())
        throw t
      }
    }
  }

  internal suspend fun <E> tryCatchingStatus(
    responseObserver: StreamObserver<E>,
    body: suspend StreamObserver<E>.() -> Unit
  ) {
    try {
      responseObserver.body()
    } catch (t: Throwable) {
      handleException(t, responseObserver)
      // The return skips onCompleted, because the call has already been closed with onError.
      return
    }
    try {
      responseObserver.onCompleted()
    } catch (t: Throwable) {
      // If onCompleted itself throws, that exception goes through the same status mapping.
      handleException(t, responseObserver)
    }
  }
}
