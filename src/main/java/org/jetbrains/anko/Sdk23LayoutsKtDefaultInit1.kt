package org.jetbrains.anko

// No-op initializer applied to any receiver
internal object Sdk23LayoutsKtDefaultInit1 : (Any) -> Unit {
  /**
   * Ignores its receiver, for use as a default init that does nothing.
   */
  override fun invoke(receiver: Any): Unit {
    return
  }
}
