package io.pellavan.grpc

import io.grpc.Context
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/**
 * Captures the gRPC Context that is current when the element is made, and makes it current on
 * whatever thread the coroutine resumes on, so a handler sees its own call's Context.
 */
class ContextCoroutineContextElement : ThreadContextElement<Context> {

  /**
   * Captured when the element is made, not when the coroutine resumes, so the caller's Context
   * travels with it.
   */
  private val context: Context = Context.current()

  companion object Key : CoroutineContext.Key<ContextCoroutineContextElement>

  override val key: CoroutineContext.Key<ContextCoroutineContextElement>
    get() = Key

  /**
   * attach returns the Context that was current before, which comes back as oldState.
   */
  override fun updateThreadContext(context: CoroutineContext): Context = this.context.attach()

  override fun restoreThreadContext(context: CoroutineContext, oldState: Context) {
    // detach must get the value attach returned, so the thread's previous Context is put back.
    this.context.detach(oldState)
  }
}
