package dev.dallaren.pc_kontrol

// Cleanup tasks that could not finish are kept and retried later; a task that
// is already running is skipped until it completes.
object FileCleanupDebts {
  private val tasks = LinkedHashSet<() -> Unit>()
  private val running = HashSet<() -> Unit>()

  @Synchronized
  fun retain(task: () -> Unit) {
    tasks.add(task)
  }

  @Synchronized
  fun pending(): Boolean = tasks.isNotEmpty()

  fun retry(): Boolean {
    // Tasks are marked running under the lock but run outside it, so a slow task does not block
    // retain or a parallel retry.
    val batch = synchronized(this) {
      tasks.filter { it !in running }.also { running.addAll(it) }
    }
    for (task in batch) {
      try {
        task()
        synchronized(this) {
          tasks.remove(task)
          running.remove(task)
        }
      } catch (_: Exception) {
        // A failed task stays queued for the next retry.
        synchronized(this) { running.remove(task) }
      } catch (error: Throwable) {
        synchronized(this) { running.remove(task) }
        throw error
      }
    }
    return !pending()
  }
}
