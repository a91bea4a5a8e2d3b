/*
 * Starts a real server on a free port with a plaintext client channel, then drives listen, say,
 * chat and getNames through async and blocking stubs to check delivery, room membership and how
 * streams end. Received gathers one call's responses into a queue and records how the stream
 * ended. awaitNames polls getNames because joins and leaves land on the server after the client
 * call returns. JUnit builds a fresh instance per test, so each test gets its own server, which
 * stop shuts down with the channel.
 */
package io.pellavan.grpc.examples.chat

import com.google.protobuf.Empty
import io.grpc.ManagedChannelBuilder
import io.grpc.Status
import io.grpc.stub.ClientCallStreamObserver
import io.grpc.stub.ClientResponseObserver
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ChatServerTest {

  /**
   * Port 0 lets the system choose a free port, and server.port then tells the channel where to
   * connect.
   */
  private val server = startServer(0)
  private val channel = ManagedChannelBuilder.forAddress("localhost", server.port).usePlaintext().build()
  private val stub = ChatServiceGrpc.newStub(channel)
  private val blockingStub = ChatServiceGrpc.newBlockingStub(channel)

  @AfterEach
  fun stop() {
    channel.shutdownNow()
    server.shutdownNow()
  }

  /** Collects one call's response stream; ended holds null once it completes, else its error. */
  private class Received<Req> : ClientResponseObserver<Req, ChatMessageFromService> {
    val messages = LinkedBlockingQueue<ChatMessageFromService>()
    val ended = CompletableFuture<Throwable?>()
    /**
     * gRPC sets this in beforeStart before any message arrives, so a test can cancel the call
     * through it.
     */
    lateinit var call: ClientCallStreamObserver<Req>

    override fun beforeStart(requestStream: ClientCallStreamObserver<Req>) {
      call = requestStream
    }

    override fun onNext(value: ChatMessageFromService) {
      messages.add(value)
    }

    override fun onError(t: Throwable) {
      ended.complete(t)
    }

    override fun onCompleted() {
      ended.complete(null)
    }

    /**
     * Waits up to five seconds; on timeout poll gives null, and the !! throws so the test fails.
     */
    fun next(): ChatMessage = messages.poll(5, SECONDS)!!.message
  }

  private fun message(from: String, text: String) =
    ChatMessage.newBuilder().setFrom(from).setMessage(text).build()

  private fun listen(name: String) =
    Received<WhoAmI>().also { stub.listen(WhoAmI.newBuilder().setName(name).build(), it) }

  private fun names() = blockingStub.getNames(Empty.getDefaultInstance()).namesList.toSet()

  /** Joining and leaving reach the server a little after the client's call, so wait for them. */
  private fun awaitNames(vararg expected: String) {
    val deadline = System.nanoTime() + SECONDS.toNanos(5)
    // Rechecks every 20 ms for up to five seconds; if it never matches, the assert below shows the
    // difference.
    while (names() != expected.toSet() && System.nanoTime() < deadline) Thread.sleep(20)
    assertEquals(expected.toSet(), names())
  }

  @Test
  fun `every listener receives what is said, with its sender, text and time`() {
    val listeners = listOf(listen("ann"), listen("bob"))
    awaitNames("ann", "bob")
    // Taken before say, so the server's timestamp must fall between this and the time after
    // receipt.
    val before = Instant.now().epochSecond
    blockingStub.say(message("cid", "hello"))
    for (listener in listeners) {
      val received = listener.messages.poll(5, SECONDS)!!
      assertEquals(message("cid", "hello"), received.message)
      assertTrue(received.timestamp.seconds in before..Instant.now().epochSecond)
    }
  }

  @Test
  fun `a listener that cancels leaves the room and no longer holds up the others`() {
    val ann = listen("ann")
    val bob = listen("bob")
    awaitNames("ann", "bob")
    // Cancelling fires the listener on the server call's Context, which removes ann and closes her
    // channel.
    ann.call.cancel("gone", null)
    awaitNames("bob")
    blockingStub.say(message("cid", "still there?"))
    assertEquals(message("cid", "still there?"), bob.next())
  }

  @Test
  fun `a chatter's messages reach it and a listener, and its stream ends when it completes`() {
    val bob = listen("bob")
    awaitNames("bob")
    val ann = Received<ChatMessage>()
    val requests = stub.chat(ann)
    requests.onNext(message("ann", "hi"))
    assertEquals(message("ann", "hi"), ann.next())
    assertEquals(message("ann", "hi"), bob.next())
    // No wait is needed here, because the chatter's name is set before say, and ann.next() has
    // already shown that say ran.
    assertEquals(setOf("ann", "bob"), names())
    requests.onCompleted()
    // Completing ends the server's request loop without a cause, so ann's response stream
    // completes and ended holds null.
    assertNull(ann.ended.get(5, SECONDS))
    awaitNames("bob")
  }

  @Test
  fun `a chatter whose call fails leaves the room`() {
    val ann = Received<ChatMessage>()
    val requests = stub.chat(ann)
    requests.onNext(message("ann", "hi"))
    ann.next()
    // Failing the request stream ends ann's server loop, so she leaves and the room ends up empty.
    requests.onError(Status.CANCELLED.asException())
    awaitNames()
  }
}
