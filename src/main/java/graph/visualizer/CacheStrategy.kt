/*
 * Declares an enum of caching strategy options, carrying no logic itself.
 */
package graph.visualizer

enum class CacheStrategy { Lazy, Eager, None }
