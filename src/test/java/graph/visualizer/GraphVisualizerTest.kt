/*
 * Draws graphs with GraphVisualizer and checks the box-drawing text it returns. The helpers box
 * and fed find a node's box by its name and either read its inner lines or check its input ports.
 * The tests cover folding a Const into the box of the layer it feeds, grouping a level wider than
 * maxWidth into one box, extra lines from display properties, and clipping by height and width.
 */
package graph.visualizer

import graph.visualizer.Models.layer
import graph.visualizer.Models.node
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import uni.model.model.uni.layer.Dfloat
import uni.model.model.uni.layer.Dint

class GraphVisualizerTest {
    /**
     * A height or width of 0 leaves that side unclipped, as the clipping test compares against the
     * default draw.
     */
    private fun draw(graph: Graph<UniModelNode>, fold: Boolean = false, maxWidth: Int = 1000, height: Int = 0, width: Int = 0) =
        GraphVisualizer(graph, emptyMap(), maxWidth, 19, fold, Alignment.Centered, height, width).output

    /** The text lines inside the box whose line holds [name], from its top to its bottom corner. */
    private fun box(lines: List<String>, name: String): List<String> {
        // Starts from the first line holding the name and takes the nearest │ to its left. It
        // walks up and down that column to the ┌ and └ corners, and trims each inner line up to
        // the next │.
        val row = lines.indexOfFirst { name in it }
        val x = lines[row].lastIndexOf('│', lines[row].indexOf(name))
        val top = (row downTo 0).first { lines[it][x] == '┌' }
        val bottom = (row until lines.size).first { lines[it][x] == '└' }
        return (top + 1 until bottom).map { lines[it].substring(x + 1, lines[it].indexOf('│', x + 1)).trim() }
    }

    /** True if a line reaches each input port on the top border of the box whose first line holds [name]. */
    private fun fed(lines: List<String>, name: String): Boolean {
        // The line above the name's line is taken as the top border, so the name must be on its
        // box's first inner line.
        val row = lines.indexOfFirst { name in it } - 1
        val x = lines[row].lastIndexOf('┌', lines[row + 1].indexOf(name))
        // Port marks are the ┴ or ╨ characters between the box's two top corners.
        val ports = (x until lines[row].indexOf('┐', x)).filter { lines[row][it] == '┴' || lines[row][it] == '╨' }
        // A box without port marks fails, so the check cannot pass when there is nothing to check.
        return ports.isNotEmpty() && ports.all { lines[row - 1][it] != ' ' }
    }

    @Test
    fun foldPutsAConstIntoTheBoxOfTheLayerThatItFeeds() {
        val graph = Models.build(Models.sample())
        // Unfolded, weights has its own box with its shape line. Folded, the box holds weights, a
        // rule and conv's lines, without the Const's shape.
        assertEquals(listOf("weights", "Shape[1, 8]"), box(draw(graph), "weights"))
        assertEquals(listOf("weights", "─".repeat(39), "conv", "Shape[1, 8]"), box(draw(graph, fold = true), "weights"))
        assertEquals(listOf("conv", "Shape[1, 8]"), box(draw(graph), "conv"))

        // input feeds the folded conv's second port and, from the same port, both ports of the probe
        val shared = Models.build(Models.graph(
            listOf(layer("input", "Placeholder", inputs = 0), layer("weights", "Const", inputs = 0), layer("conv", "Conv2D", inputs = 2), layer("probe", "Output", inputs = 2, outputs = 0)),
            "weights->conv", "input->conv:1", "input->probe", "input->probe:1"
        ))
        val folded = draw(shared, fold = true)
        // After folding, input must still reach conv's port 1 on the merged box, and both probe
        // ports from its single output port.
        assertTrue(fed(folded, "weights") && fed(folded, "probe"), folded.joinToString("\n"))
    }

    @Test
    fun aLevelWiderThanMaxWidthIsGrouped() {
        val graph = Models.build(Models.branches())
        val wide = draw(graph)
        // At 1000 columns the four relus are drawn apart, and no ┤4├ mark appears.
        assertTrue(wide.any { "relu4" in it } && wide.none { "┤4├" in it })
        // At 100 columns the level becomes one box marked ┤4├. relu2 is no longer named, and the
        // double-line marks ║, ╥ and ╨ appear.
        val grouped = draw(graph, maxWidth = 100)
        assertTrue(grouped.any { "┤4├" in it }, grouped.joinToString("\n"))
        assertTrue(grouped.none { "relu2" in it })
        assertTrue(grouped.any { "║" in it } && grouped.any { "╥" in it } && grouped.any { "╨" in it })

        // relu1 on the last of input's and concat's ports, and input → concat past the group
        val reordered = Models.build(Models.graph(
            listOf(layer("input", "Placeholder", inputs = 0, outputs = 5)) + (1..4).map { layer("relu$it", "Relu") } +
                listOf(layer("concat", "Concat", inputs = 5)),
            *(1..4).flatMap { val port = (it + 2) % 4; listOf("input:$port->relu$it", "relu$it->concat:$port") }.toTypedArray(), "input:4->concat:4"
        ))
        // (it + 2) % 4 puts relu1 to relu4 on ports 3, 0, 1 and 2, so port order differs from relu
        // order. The grouped drawing must still feed relu1 and every concat port, including port
        // 4, which comes straight from input.
        val regrouped = draw(reordered, maxWidth = 100)
        assertTrue(fed(regrouped, "relu1") && fed(regrouped, "concat"), regrouped.joinToString("\n"))
    }

    @Test
    fun displayPropertiesAddTheirLines() {
        // Its three dtypes Dfloat, Dint and Dfloat are drawn as the lines "Float * 2" and "Dint".
        val relu = layer("relu", "Relu", dtypes = listOf(Dfloat, Dint, Dfloat))
        val graph = Models.build(Models.graph(listOf(layer("input", "Placeholder", inputs = 0), relu), "input->relu"))
        // "key|value" becomes the lines "key:" and "value". The box shows shape, op, dtypes, then
        // key and value, which is not the order the list gives.
        val lines = GraphVisualizer(graph, mapOf(relu to listOf("outDtypes", "key|value", "op"))).output
        assertEquals(listOf("relu", "Shape[1, 8]", "Relu", "Float * 2", "Dint", "key:", "value"), box(lines, "relu"))
        // Only relu has properties, so input shows just its name and shape.
        assertEquals(listOf("input", "Shape[1, 8]"), box(lines, "input"))
        // After drawing, the node's additionalInfo holds the same lines as its box, without the
        // name.
        assertEquals(listOf("Shape[1, 8]", "Relu", "Float * 2", "Dint", "key:", "value"), graph.node("relu").additionalInfo())
    }

    @Test
    fun heightAndWidthClipTheDrawing() {
        val graph = Models.build(Models.branches())
        val whole = draw(graph)
        // The whole drawing is wider than 70 and taller than 12, so both clips below take effect.
        assertTrue(whole.first().length > 70 && whole.size > 12)
        val cropped = draw(graph, width = 70)
        assertEquals(listOf(70), cropped.map { it.length }.distinct())
        // Clipping the width only cuts each line to its first 70 characters.
        assertEquals(whole.map { it.take(70) }, cropped)
        val corner = draw(graph, height = 12, width = 60)
        assertEquals(12, corner.size)
        assertEquals(listOf(60), corner.map { it.length }.distinct())
        // With 12 lines, the row holding concat is cut off.
        assertFalse(corner.any { "concat" in it })

        // a long edge, input → add past relu and sigmoid, that the height cuts off
        val residual = Models.build(Models.graph(
            listOf(layer("input", "Placeholder", inputs = 0, outputs = 2), layer("relu", "Relu"), layer("sigmoid", "Sigmoid"), layer("add", "Add", inputs = 2)),
            "input->relu", "relu->sigmoid", "sigmoid->add", "input:1->add:1"
        ))
        val cut = draw(residual, height = 8)
        assertEquals(8, cut.size)
        // The first four lines match the unclipped drawing, even though the long input → add edge
        // runs past the cut.
        assertEquals(draw(residual).take(4), cut.take(4))
    }
}
