package io.pellavan.grpc

import io.grpc.stub.StreamObserver
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * The observer that gRPC pushes a call's messages into, read as a channel. The buffer is
 * unbounded so onNext never blocks the gRPC thread; the end of the stream closes the channel.
 */
class StreamObserverChannel<T> private constructor(
    private val channel: Channel<T>
) : StreamObserver<T>, ReceiveChannel<T> by channel {

  constructor() : this(Channel(Channel.UNLIMITED))

  override fun onNext(value: T) {
    // With unlimited capacity trySend fails only once closed, so a message after the end is
    // dropped.
    channel.trySend(value)
  }

  override fun onError(t: Throwable) {
    // A reader gets the buffered messages first, then t is thrown from its receive or iteration.
    channel.close(t)
  }

  override fun onCompleted() {
    channel.close()
  }
}
