/*
 * Declares an enum of alignment options, carrying no behaviour itself.
 */
package graph.visualizer

enum class Alignment { Unordered, AlignTop, AlignBottom, Distributed, Centered }
