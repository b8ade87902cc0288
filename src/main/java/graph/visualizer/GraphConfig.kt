package graph.visualizer

/**
 * Immutable settings that compare by value, with copy() for making variants.
 */
data class GraphConfig(
  val failOnDuplicates: Boolean,
  val failOnMissingNodes: Boolean,
  val cacheStrategy: CacheStrategy,
) {
  companion object {
    /**
     * Strict preset; default.copy(failOnMissingNodes = false) changes one flag and keeps the
     * others.
     */
    val default = GraphConfig(
      failOnDuplicates = true,
      failOnMissingNodes = true,
      cacheStrategy = CacheStrategy.Eager
    )
  }
}
