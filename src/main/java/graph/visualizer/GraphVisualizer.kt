/*
 * Lays out a graph as text, drawing each node as a box of box-drawing characters and each edge as
 * right-angled lines from an output port to an input port. Construction does all the work, in
 * textual order. It wraps nodes and edges in containers and orders each level into columns. It can
 * fold Constant and DevNull nodes into the Layer nodes they touch, trims empty end levels and
 * groups look-alike siblings when a level is wider than maxWidth. It then centers columns and
 * computes the character offsets of every column and row. Containers and edge containers point at
 * each other through inEdges/outEdges sets that folding and grouping rewire in place, and two
 * grids (glyphs and cell kinds) are filled with nodes first and edges second before the glyph grid
 * becomes output.
 */
package graph.visualizer

import kotlin.math.min
import uni.model.model.uni.layer.UniLayer

/**
 * Automatically places a graph into a hierarchic layout.
 */
class GraphVisualizer<N : Node<N>>(
    graph: Graph<N>,
    private val displayProperties: Map<UniLayer, List<String>> = emptyMap(),
    private val maxWidth: Int = 200,
    maxPorts: Int = 9,
    fold: Boolean = true,
    alignment: Alignment = Alignment.Centered,
    height: Int = 0,
    width: Int = 0
) {
    /**
     * Node kinds decide a node's place within its level and what folding absorbs: Constant nodes
     * feeding a Layer and DevNull nodes fed by one.
     */
    enum class NodeType {
        PlaceHolder, Layer, Output, Constant, DevNull
    }

    /**
     * Kinds that orderNextLevel puts in the middle of a level, between DevNull nodes on the left
     * and Constant nodes on the right.
     */
    private val centerNodeTypes = setOf(NodeType.PlaceHolder, NodeType.Layer, NodeType.Output)

    /**
     * Glyphs for boxes and edges; Split shares its label with Input and Combine shares its label
     * with Output, so a cell holding either glyph does not tell which one wrote it.
     */
    enum class Drawing(val label: Char) {
        TopLeft('┌'), TopRight('┐'), BottomLeft('└'), BottomRight('┘'),
        Horizontal('—'), HorizontalDashed('-'), Vertical('│'), VerticalDashed('|'),
        Input('┴'), Output('┬'), Split('┴'), SplitLeft('┤'),
        SplitRight('├'), Combine('┬'),
        Space(' '),
        TopLeftDouble('╔'), TopRightDouble('╗'), BottomLeftDouble('╚'), BottomRightDouble('╝'),
        HorizontalDouble('═'), VerticalDouble('║'), SplitLeftDouble('╣'), SplitRightDouble('╠'),
        SplitLeftDoubleVertical('╢'), SplitRightDoubleVertical('╟'),
        InputDouble('╨'), OutputDouble('╥'),
    }

    /** Used to determine corners */
    private val corners = listOf(
        Drawing.TopLeft,
        Drawing.TopLeftDouble,
        Drawing.TopRight,
        Drawing.TopRightDouble
    ).map(Drawing::label).toSet()

    /** Characters that edges do not overwrite, unless forced or a special case */
    private val unchangeableChars = listOf(
        Drawing.Combine,
        Drawing.SplitRight,
        Drawing.SplitLeft,
        Drawing.SplitRightDouble,
        Drawing.SplitLeftDouble,
        Drawing.SplitRightDoubleVertical,
        Drawing.SplitLeftDoubleVertical
    ).map(Drawing::label).toSet()

    /** Certain pairs of characters can be overwritten anyway */
    private val specialCases = setOf(
        setOf(Drawing.VerticalDouble.label, Drawing.SplitRight.label),
        setOf(Drawing.VerticalDouble.label, Drawing.SplitLeft.label)
    )

    /**
     * Kind of each grid cell: None cells take an edge glyph unchanged, Node and Edge cells go
     * through printEdgeChar's merge table, and directPath looks only for Node cells.
     */
    enum class CellType {None, Node, Edge}

    /**
     * Box for one graph node, or for a folded or grouped set, carrying its layout position, port
     * counts and the edge sets used for routing; sorted() in orderNextLevel orders containers
     * through NodeContainerByNodeComparator.
     */
    abstract class NodeContainer<N : Node<N>>(
        val node: Node<N>,
        internal val maxPorts: Int,
        origInPorts: Int,
        origOutPorts: Int
    ): Comparable<NodeContainer<N>>{
        companion object {
            /**
             * Columns between a box's left edge and its label (the corner and one horizontal
             * glyph), so a port's x is left + PAD_X + its offset within the label.
             */
            const val PAD_X: Int = 2
        }

        /**
         * EdgeContainer does not override equals, so these sets compare by identity and removing
         * an edge needs the very object that was added.
         */
        val inEdges = mutableSetOf<EdgeContainer<N>>()
        val outEdges = mutableSetOf<EdgeContainer<N>>()
        /**
         * Level and column indexes; -1 until orderNextLevel assigns them, and later they index
         * rowOffsets and columnOffsets.
         */
        var row = -1
        var column = -1
        /**
         * Set to false by fold for absorbed Constant and DevNull containers, which fold then drops
         * from the levels and calcLocations ignores as edge sources.
         */
        var usable = true

        /**
         * At least 15 and always odd: for maxPorts 9 it is 19, and nine ports land at offsets 1,
         * 3, …, 17.
         */
        protected val labelWidth = maxOf(15, maxPorts * 2 + 1)
        /**
         * Two corners and two padding glyphs around the label, e.g. 19 + 4 = 23.
         */
        internal open val width = labelWidth + 4

        /**
         * Because labelWidth is odd, leftSize + 3 + rightSize equals labelWidth exactly (8 + 3 + 8
         * = 19), so a cut label fills the line.
         */
        private val leftSize = (labelWidth - 3) / 2
        private val rightSize = (labelWidth - 3) / 2

        /**
         * Capped at maxPorts and later reduced by folding and grouping; edges whose port index
         * reaches these counts are not drawn.
         */
        internal var numInPorts = min(maxPorts, origInPorts)
        internal var numOutPorts = min(maxPorts, origOutPorts)

        abstract val type: NodeType

        /**
         * Input offsets inside the label, spread evenly: with labelWidth 15 and two ports, 15*1/3
         * = 5 and 15*2/3 = 10.
         */
        internal fun inputs() = (1..numInPorts).map { i -> labelWidth * i / (numInPorts + 1) }

        internal open fun outputs() = (1..numOutPorts).map { i -> labelWidth * i / (numOutPorts + 1) }

        /**
         * Top border segment with the input glyph at each input offset; bottomLine does the same
         * for outputs.
         */
        private fun topLine() = (0 until labelWidth).map { i ->
            if (i in inputs()) Drawing.Input.label else Drawing.Horizontal.label
        }.joinToString("")

        protected open fun bottomLine() = (0 until labelWidth).map { i ->
            if (i in outputs()) Drawing.Output.label else Drawing.Horizontal.label
        }.joinToString("")

        /**
         * Centers text in labelWidth columns, cutting text that is too long to its head, "..." and
         * its tail.
         */
        private fun createLine(text: String): String {
            val str = if (text.length <= labelWidth) text else {
                text.take(leftSize) + "..." + text.takeLast(rightSize)
            }
            // Odd padding puts the extra space on the right: text of length 10 in width 15 gets 2
            // spaces left and 3 right.
            val padding = labelWidth - str.length
            val paddingLeft = padding / 2
            val paddingRight = padding - paddingLeft
            return " ".repeat(paddingLeft) + str + (" ".repeat(paddingRight))
        }

        /**
         * Lazy, so the drawing is built once and keeps the port counts of that moment; in this
         * class the first read happens in calcLocations, after folding and grouping have changed
         * the counts.
         */
        val toLines: List<String> by lazy {toLines()}

        /**
         * Number of rendered lines, borders included.
         */
        val height by lazy { toLines.size }

        abstract fun internalLines(): List<String>

        /**
         * Top border with input marks, one bordered and centered line per internal line, then the
         * bottom border with output marks.
         */
        protected open fun toLines() = listOf(
            listOf(
                buildString {
                    append(Drawing.TopLeft.label)
                    append(Drawing.Horizontal.label)
                    append(topLine())
                    append(Drawing.Horizontal.label)
                    append(Drawing.TopRight.label)
                }
            ),
            internalLines().map { text ->
                buildString {
                    append(Drawing.Vertical.label)
                    append(Drawing.Space.label)
                    append(createLine(text))
                    append(Drawing.Space.label)
                    append(Drawing.Vertical.label)
                }
            },
            listOf(
                buildString {
                    append(Drawing.BottomLeft.label)
                    append(Drawing.Horizontal.label)
                    append(bottomLine())
                    append(Drawing.Horizontal.label)
                    append(Drawing.BottomRight.label)
                }
            )
        ).flatten()

        /**
         * Each of source's in-edges is copied with target as its new end, the copies join
         * target.inEdges, and in each upstream node the copy replaces the old edge. target.inEdges
         * must hold only these copies when the loop runs, or getValue throws; source keeps its
         * stale set.
         */
        private fun replaceInEdges(source: NodeContainer<N>, target: NodeContainer<N>) {
            val inEdgesReplacements = source.inEdges.associateBy { old ->
                EdgeContainer(old.source, target, old.sourcePort, old.targetPort)
            }
            target.inEdges.addAll(inEdgesReplacements.keys)
            target.inEdges.forEach { edge ->
                // remove old edge and replace by new edge
                edge.source.outEdges.remove(inEdgesReplacements.getValue(edge))
                edge.source.outEdges.add(edge)
            }
        }

        /**
         * Mirror of replaceInEdges: copies get target as their source and replace the old edges in
         * each downstream node's inEdges.
         */
        private fun replaceOutEdges(source: NodeContainer<N>, target: NodeContainer<N>) {
            val outEdgesReplacements = source.outEdges.associateBy { old ->
                EdgeContainer(target, old.target, old.sourcePort, old.targetPort)
            }
            target.outEdges.addAll(outEdgesReplacements.keys)
            target.outEdges.forEach { edge ->
                edge.target.inEdges.remove(outEdgesReplacements.getValue(edge))
                edge.target.inEdges.add(edge)
            }
        }

        /**
         * Called from the folded and group constructors before anything else adds edges to them,
         * which keeps the precondition of both helpers.
         */
        fun replaceInOutEdges(source: NodeContainer<N>, target: NodeContainer<N>) {
            replaceInEdges(source, target)
            replaceOutEdges(source, target)
        }

        override fun toString() = toLines.joinToString("\n")

        override fun compareTo(other: NodeContainer<N>): Int =
            NodeContainerByNodeComparator().compare(this, other)
    }

    /**
     * Plain container for a single graph node; type and label lines come straight from the node.
     */
    class NodeContainerSingle<N : Node<N>>(
        node: N,
        maxPorts: Int
    ): NodeContainer<N>(
        node, maxPorts,
        node.numInPorts, node.numOutPorts
    ) {
        override val type: NodeType = node.nodeType()

        /**
         * First label line is the node name, followed by the node's additional info lines.
         */
        override fun internalLines() = listOf(node.nodeName()) + node.additionalInfo()
    }

    /**
     * Layer container that also lists the Constant nodes feeding it above its name and the DevNull
     * nodes it feeds below; each absorbed constant removes one input port.
     */
    class NodeContainerFolded<N : Node<N>>(
        private val mainNode: NodeContainerSingle<N>,
        private val constantNodes: List<NodeContainer<N>>,
        private val devNullNodes: List<NodeContainer<N>>
    ): NodeContainer<N>(
        mainNode.node,
        mainNode.maxPorts,
        mainNode.numInPorts - constantNodes.size,
        mainNode.numOutPorts
    ) {
        override val type = mainNode.type

        init {
            // Takes over mainNode's edges first; the constants' outEdges then already hold the
            // copies made here, so removing those copies from inEdges by identity works.
            replaceInOutEdges(mainNode, this)

            // after replacing in/out edges only newly created edges are in/out edges of this node.
            constantNodes.forEach { constant ->
                constant.outEdges.forEach { edge ->
                    inEdges.remove(edge)
                }
            }

            // Copied so the folded box keeps mainNode's place until centralizeNodeContainers
            // renumbers columns.
            row = mainNode.row
            column = mainNode.column
        }

        /**
         * Separators are labelWidth copies of '─', so they fill the label exactly and createLine
         * adds no padding.
         */
        override fun internalLines(): List<String> = listOf(
            constantNodes.map { it.node.toString() },
            if (constantNodes.isNotEmpty()) listOf("─".repeat(labelWidth)) else emptyList(),
            mainNode.internalLines(),
            if (devNullNodes.isNotEmpty()) listOf("─".repeat(labelWidth)) else emptyList(),
            devNullNodes.map { it.node.toString() }
        ).flatten()

    }

    /**
     * Stands for a run of look-alike containers on one level: mainNode's box with a stacked
     * outline on its right, a counter line with the number of boxes, and output ports on a final
     * line. Only mainNode's edges are kept; groupNodeContainersIfNecessary detaches and reroutes
     * the siblings' edges.
     */
    class NodeContainerGroup<N : Node<N>>(
        private val mainNode: NodeContainer<N>,
        private val siblingNodes: List<NodeContainer<N>>,
    ): NodeContainer<N>(mainNode.node, mainNode.maxPorts, mainNode.numInPorts, mainNode.numOutPorts) {
        override val type = mainNode.type

        /**
         * Four extra columns hold the stacked outline, so labelWidth 19 gives 23 + 4 = 27,
         * matching the length of every added line.
         */
        override val width = super.width + 4

        init {
            usable = mainNode.usable

            replaceInOutEdges(mainNode, this)
            // Every edge touching a group is marked double, so printEdge draws it with double
            // lines and double port glyphs.
            inEdges.forEach { it.double = true }
            outEdges.forEach { it.double = true }

            row = mainNode.row
            column = mainNode.column
        }

        /**
         * Output ports sit on the final line, which is indented by four columns, so each offset
         * moves right by 4.
         */
        override fun outputs() = super.outputs().map { e -> e + 4 }

        /**
         * Testing i + 4 against the shifted offsets yields the unshifted positions; the four-space
         * prefix of the final line puts the shift back.
         */
        override fun bottomLine() = (0 until labelWidth).map { i ->
            // bottom line is shifted
            if (i + 4 in outputs()) Drawing.Output.label else Drawing.Horizontal.label
        }.joinToString("")

        override fun internalLines() = listOf(mainNode.internalLines()).flatten()

        /**
         * Needs at least three base lines, which holds because internalLines has at least the node
         * name; the suffixes on indexes 0 to 2 start the stacked outline.
         */
        override fun toLines() = super.toLines().toMutableList().also {
            it[0] += "    "
            it[1] += "─┐  "
            it[2] += " │─┐"
            // Each middle line gets the two vertical strokes of the outline.
            for (i in 3 until it.size - 1) {
                it[i] = it[i] + " │ │"
            }
            // With more than three lines the box's bottom border is redrawn without port marks,
            // since the ports move to the final line.
            if (it.size > 3)
                it[it.size - 1] = buildString {
                    append(Drawing.BottomLeft.label)
                    append(Drawing.Horizontal.label)
                    append(Drawing.Horizontal.label.toString().repeat(labelWidth))
                    append(Drawing.Horizontal.label)
                    append(Drawing.BottomRight.label)
                    append(" │ │")
                }
            // additional line
            run {
                // Siblings plus main: three siblings give "┤4├", which with labelWidth 19 is
                // centered between 8 dashes on each side.
                val size = siblingNodes.size + 1
                val sizeString = "┤$size├"
                val leftSideLength = (labelWidth - sizeString.length) / 2
                val rightSideLength = labelWidth - leftSideLength - sizeString.length

                it.add(
                    "  " + Drawing.BottomLeft.label + Drawing.Horizontal.label +
                            Drawing.Horizontal.label.toString().repeat(leftSideLength) + sizeString + Drawing.Horizontal.label.toString().repeat(rightSideLength) +
                            Drawing.Horizontal.label + Drawing.BottomRight.label + " │")
            }
            // last line (with the output ports)
            it.add("    " + Drawing.BottomLeft.label + Drawing.Horizontal.label + bottomLine() + Drawing.Horizontal.label + Drawing.BottomRight.label)
        }
    }

    /**
     * One container per graph node; the getValue calls below need every edge endpoint to be among
     * graph.nodes.
     */
    private val nodesToContainers: Map<N, NodeContainerSingle<N>> = graph.nodes.associateWith { NodeContainerSingle(it, maxPorts) }
    private val nodes: Set<NodeContainerSingle<N>> = nodesToContainers.values.toSet()

    /**
     * Edge containers keep the graph's port numbers and are attached to containers only in
     * populateEdges.
     */
    private val edges = graph.edges.map { edge ->
        EdgeContainer(
            nodesToContainers.getValue(edge.sourceNode),
            nodesToContainers.getValue(edge.targetNode),
            edge.sourcePort,
            edge.targetPort
        )
    }

    /** Maps all nodes to numerical levels which determine vertical placement. */
    private val leveling: Map<N, Int> = graph.leveling(alignment)

    /**
     * Level index to its containers for every index from 0 to the highest; indexes no node uses
     * map to empty lists, and an empty leveling makes max() throw.
     */
    private val levelNodes = (0..leveling.values.max()).associateWith { i ->
        leveling.filterValues { it == i }.keys.map { nodesToContainers.getValue(it) }
    }

    /**
     * Size of the widest level; read once, after folding and grouping have shrunk levels.
     */
    private fun currNumColumns() = orderedLevelNodes.maxOf { it.size }

    /** Number of levels before empty rows are removed */
    private val numRows = levelNodes.size

    /**
     * For nodes that are UniModelNode, appends the property names configured for their layer, or
     * nothing when the layer has no entry.
     */
    private fun populateDisplayProperties() = nodes.map { it.node }.forEach {
        if (it is UniModelNode) {
            it.displayProperties.addAll(displayProperties.getOrDefault(it.uniLayer, emptyList()))
        }
    }

    /**
     * Each container gets every edge ending at it and every edge starting at it; the rest of the
     * class only rewires these.
     */
    private fun populateEdges() = nodes.forEach { node ->
        node.inEdges.addAll(edges.filter { it.target == node })
        node.outEdges.addAll(edges.filter { it.source == node })
    }

    /**
     * Levels in display order, each listed left to right; built by orderLevels, rebuilt by fold,
     * trimmed by removeEmptyRows and rewritten by grouping.
     */
    private val orderedLevelNodes = mutableListOf<List<NodeContainer<N>>>()

    /**
     * Orders the level whose index equals the number of levels already ordered, so calls must run
     * in sequence from level 0. DevNull nodes go left, placeholder, layer and output nodes in the
     * middle and constants right, and every node gets its row and column.
     */
    private fun orderNextLevel() {
        val nodes = levelNodes[orderedLevelNodes.size] ?: emptyList()
        val lists = listOf(
            nodes.filter { it.type == NodeType.DevNull }.sorted(),
            nodes.filter { it.type in centerNodeTypes }.sorted(),
            nodes.filter { it.type == NodeType.Constant }.sortedWith(NodeContainerByFirstTargetPortComparator())
        )
        val currLevelNodes = lists.flatten()
        currLevelNodes.withIndex().forEach { (i, nodeContainer) ->
            nodeContainer.row = orderedLevelNodes.size
            nodeContainer.column = i
        }
        orderedLevelNodes.add(currLevelNodes)
    }

    /**
     * Orders every level index, empty ones included; removeEmptyRows trims those at the ends
     * afterwards.
     */
    private fun orderLevels() = repeat(numRows) { orderNextLevel() }

    /**
     * Replaces each plain Layer container with a folded one that absorbs its constant inputs and
     * DevNull outputs, then compacts inputs: edges on ports past the reduced count move into the
     * ports the constants freed. Absorbed containers are left out of the rebuilt levels.
     */
    private fun fold() {
        val foldedLevelNodes = mutableListOf<MutableList<NodeContainer<N>>>()
        orderedLevelNodes.forEach { nodeContainers ->
            val newLevelNodes = mutableListOf<NodeContainer<N>>()
            nodeContainers.forEach { nodeContainer ->
                if (nodeContainer.type == NodeType.Layer && nodeContainer is NodeContainerSingle) {

                    // Works on nodeContainer's own edge sets, which still hold the uncopied edges
                    // after NodeContainerFolded makes its copies.
                    val constantEdges = nodeContainer.inEdges.filter { it.source.type == NodeType.Constant }
                    val constants = constantEdges.map(EdgeContainer<N>::source)
                    // Marked here so the filter at the end of fold drops them from every level.
                    constants.forEach { it.usable = false }

                    val devNullEdges = nodeContainer.outEdges.filter { it.target.type == NodeType.DevNull }
                    val devNulls = devNullEdges.map(EdgeContainer<N>::target)
                    devNulls.forEach { it.usable = false }

                    val foldedNode = NodeContainerFolded(nodeContainer, constants, devNulls)

                    // Input port to the edge entering it; when several edges share a port, the
                    // last one wins.
                    val edgesPorts = nodeContainer.inEdges.associateBy { it.targetPort }
                    // One flag per input port of the unfolded node, true where a constant fed it:
                    // 4 ports with a constant on port 1 give [false, true, false, false].
                    val availablePorts = (0 until nodeContainer.numInPorts)
                        .map { constantEdges.contains(edgesPorts[it]) }
                        .toMutableList()

                    // node before folding : source -> n
                    // node after folding  : source -> f
                    val sourceEdges = nodeContainer.inEdges - constantEdges.toSet()
                    // Only edges at or past the reduced count need a new port: in the example the
                    // folded node has 3 inputs, so the edge on port 3 moves to port 1.
                    sourceEdges.filter { it.targetPort >= foldedNode.numInPorts }.forEach { c ->
                        val sourceNode = c.source
                        // -1 when no freed port is left.
                        val index = availablePorts.indexOfFirst { it }
                        val adjustedEdge = EdgeContainer(c.source, foldedNode, c.sourcePort, index)

                        // remove old edge
                        sourceNode.outEdges.removeAll {
                            // Matches the copy NodeContainerFolded made for c, found by its port
                            // before renumbering, and removes it from the source.
                            it.source == adjustedEdge.source && it.target == adjustedEdge.target && it.sourcePort == adjustedEdge.sourcePort && it.targetPort == c.targetPort
                        }
                        // add new edge (with updated target)
                        if (adjustedEdge.targetPort > -1) {
                            // The port is taken so the next moved edge gets the next freed one;
                            // with no freed port the edge is not re-added.
                            sourceNode.outEdges.add(adjustedEdge)
                            availablePorts[adjustedEdge.targetPort] = false
                        }
                    }

                    newLevelNodes.add(foldedNode)
                } else {
                    newLevelNodes.add(nodeContainer)
                }
            }
            foldedLevelNodes.add(newLevelNodes)
        }
        // Only usable containers stay, which drops the absorbed constants and DevNull nodes.
        this.orderedLevelNodes.clear()
        foldedLevelNodes.forEach { levelNodes ->
            this.orderedLevelNodes.add(levelNodes.filter { it.usable })
        }
    }

    /** Removes initial and final empty levels. */
    private fun removeEmptyRows() {
        // remove entire level if it's empty
        while (orderedLevelNodes.first().isEmpty()) {
            // Every remaining container moves up one row so row keeps matching its list index.
            orderedLevelNodes.removeFirst()
            orderedLevelNodes.flatten().forEach { it.row-- }
        }
        // Trailing empty levels go without changing rows; if every level were empty, first() or
        // last() would throw once the list is empty.
        while (orderedLevelNodes.last().isEmpty())
            orderedLevelNodes.removeLast()
    }

    private fun groupNodeContainersIfNecessary() {
        // A level is too wide when its box widths plus one column per box exceed maxWidth, e.g.
        // nine boxes of 23 give 207 + 9 = 216 > 200; then every level is scanned for groups, not
        // only the wide one.
        val groupNeeded = orderedLevelNodes.any { nodes -> nodes.sumOf { it.width } + nodes.size > maxWidth }

        if (groupNeeded) orderedLevelNodes.indices.forEach { row ->
            val nodes = orderedLevelNodes[row].toMutableList()

            var i = 0
            // Scans pairs left to right; a group forms only where two neighbours are groupable.
            while (i < nodes.size - 1) {
                if (groupable(nodes[i], nodes[i + 1])) {
                    // calculate group
                    val group = mutableListOf(nodes[i])
                    var insideGroup = true
                    // The run stops at the first container not groupable with nodes[i]; later
                    // matches stay separate.
                    for (it in i + 1 until nodes.size) {
                        if (insideGroup && groupable(nodes[it], nodes[i])) {
                            group.add(nodes[it])
                        } else {
                            insideGroup = false
                        }
                    }

                    val groupMain = group.first()
                    val groupOthers = group.drop(1)

                    // create group
                    val containerGroup =
                        NodeContainerGroup(groupMain, groupOthers)
                    // The group takes nodes[i]'s slot, so removing the run members drops only the
                    // siblings, as groupMain is no longer in the list.
                    nodes[i] = containerGroup
                    group.forEach(nodes::remove)

                    // detach the edges of @groupOthers from their sources and targets
                    groupOthers.forEach { node ->
                        node.inEdges.forEach { edge ->
                            edge.source.outEdges.remove(edge)
                        }
                        node.outEdges.forEach { edge ->
                            edge.target.inEdges.remove(edge)
                        }
                    }

                    // sources
                    // reroute all edges that were going to one of the groupOthers to groupMain instead
                    val sources = containerGroup.inEdges.map { it.source }.toSet()
                    // For each upstream node, output ports used only by siblings are given back,
                    // and edges left on ports past the new count are renumbered into free lower
                    // ports.
                    sources.forEach { source ->
                        // the source needs the ports of the mainNode and of all groupOthers that point to it
                        // [optimization:]
                        //    if there are multiple edges to the mainNode or a to Group that have the same sourcePort, then only one of them is needed
                        val neededPorts = groupMain.inEdges.filter { it.source == source }.map { it.sourcePort }.toSet()
                        // Taken after the sibling edges were detached, so ports used only by
                        // siblings count as free.
                        val usedPorts = source.outEdges.map { it.sourcePort }
                        val potentiallyRemovablePorts = groupOthers
                            .flatMap { it.inEdges }
                            .filter { it.source == source && it.sourcePort < source.numOutPorts }
                            .map { it.sourcePort }.toSet()
                        // Ports groupMain still needs stay: if main uses port 0 and siblings used
                        // 0, 1 and 2, only 1 and 2 are removed.
                        val removablePorts = potentiallyRemovablePorts - neededPorts
                        source.numOutPorts -= removablePorts.size
                        // With four ports, 1 and 2 removed and 0 and 3 still used, the count drops
                        // to 2, the flags are [false, true] and the edge on port 3 becomes port 1.
                        val availablePorts = (0 until source.numOutPorts)
                                .map { !usedPorts.contains(it) }.toMutableList()
                        source.outEdges.filter { it.sourcePort >= source.numOutPorts }.forEach { edge ->
                            // source -> sibling

                            val index = availablePorts.indexOfFirst { it }
                            val adjustedEdge = EdgeContainer(source, edge.target, index, edge.targetPort)

                            edge.target.inEdges.remove(edge)
                            source.outEdges.remove(edge)

                            // With no free port the index is -1 and the edge stays removed.
                            if (adjustedEdge.sourcePort > -1) {
                                edge.target.inEdges.add(adjustedEdge)
                                source.outEdges.add(adjustedEdge)
                                availablePorts[index] = false
                            }
                        }
                    }

                    // targets
                    val targets = containerGroup.outEdges.map { it.target }.toSet()
                    // Same compaction for downstream input ports, but without keeping ports that
                    // groupMain needs.
                    targets.forEach { target ->
                        // the target needs the ports of the mainNode and of all groupOthers that point to it
                        // [optimization:]
                        //    if there are multiple edges to the mainNode or a to Group that have the same targetPort, then only one of them is needed
                        val usedPorts = target.inEdges.map { it.targetPort }
                        // Input ports siblings used on this target, only those below its current
                        // count.
                        val removablePorts = groupOthers
                            .flatMap { it.outEdges }
                            .filter { it.target == target && it.targetPort < target.numInPorts }
                            .map { it.targetPort }.toSet()
                        target.numInPorts -= removablePorts.size
                        val availablePorts = (0 until target.numInPorts)
                            .map { !usedPorts.contains(it) }.toMutableList()
                        // Each edge past the reduced count moves to the lowest free input port, or
                        // stays removed when none is left.
                        target.inEdges.filter { it.targetPort >= target.numInPorts }.forEach { edge ->
                            // sibling -> target
                            val index = availablePorts.indexOfFirst { it }

                            val adjustedEdge = EdgeContainer(edge.source, target, edge.sourcePort, index)

                            edge.source.outEdges.remove(edge)
                            target.inEdges.remove(edge)

                            if (adjustedEdge.targetPort > -1) {
                                edge.source.outEdges.add(adjustedEdge)
                                target.inEdges.add(adjustedEdge)
                                availablePorts[index] = false
                            }
                        }
                    }
                }
                // Advances after a group too, so the next check starts at the container following
                // it.
                i++
            }
            // Containers keep their old column until centralizeNodeContainers renumbers them.
            orderedLevelNodes[row] = nodes
        }
    }

    /**
     * [node1] and [node2] can be grouped if they are on the same row, have the same additional info,
     * have no outputs to the current or an upper level and have at most one target each, which are groupable.
     */
    private fun groupable(node1: NodeContainer<N>, node2: NodeContainer<N>): Boolean {
        // A container is groupable with itself, which also ends the recursion when two chains
        // reach the same target.
        if (node1 == node2) return true
        // Additional info must match exactly; node names may differ.
        if (node1.row == node2.row && node1.node.additionalInfo() == node2.node.additionalInfo()) {
            // nodes should not have outputs to the current or an upper level
            if (node1.outEdges.any { it.targetLevel() <= node1.row } || node2.outEdges.any { it.targetLevel() <= node2.row }) {
                return false
            }

            // Recursion follows at most one target per node and only downward, since same or upper
            // targets were rejected, so it ends; two nodes without targets are groupable.
            val targets1 = node1.outEdges.map { it.target }
            val targets2 = node2.outEdges.map { it.target }
            return if (targets1.size <= 1 && targets1.size == targets2.size) {
                targets1.zip(targets2).all { (a, b) -> groupable(a, b) }
            } else false
        }
        return false
    }

    /**
     * Tallest box per level, computed on first use in calcLocations; max() needs every remaining
     * level to be non-empty.
     */
    private val rowHeights: List<Int> by lazy { orderedLevelNodes.map { row -> row.map { it.height }.max() } }

    /**
     * Assigns the columns in each level and centers levels with fewer nodes than [numColumns].
     */
    private fun centralizeNodeContainers() {
        // Columns restart at 0 per level because folding and grouping left gaps and stale values.
        orderedLevelNodes.indices.forEach { row ->
            orderedLevelNodes[row].forEachIndexed { col, it -> it.column = col }
        }

        orderedLevelNodes.forEach { row ->
            if (row.size < numColumns) {
                // Shorter levels shift right by half the missing count, rounded down: 2 containers
                // with 5 columns get offset 1, so columns 1 and 2.
                val offset = (numColumns - row.size) / 2
                row.forEach { it.column += offset }
            }
        }
    }

    // Data for drawing procedure

    private val nodeXDistance = 1

    /** Number of lines between the current level and the top. */
    private val edgeYLineTop = 1

    /** Number of lines between the current level and the bottom. */
    private val edgeYLineBottom = 1

    /**
     * X of each column's left edge, set in calcLocations and read through left() for drawing and
     * routing.
     */
    private lateinit var columnOffsets: IntArray

    /**
     * Horizontally each column is preceded by one free column, or by room for the edges passing it
     * plus two when there are any. Vertically each level is preceded by one lane per edge in the
     * gap above plus edgeYLineTop and edgeYLineBottom.
     */
    private fun calcLocations() {
        columnOffsets = IntArray(numColumns)

        // Indexed [column][level]; counts edges crossing a level without starting or ending there,
        // charged to their source column.
        val numEdgesBefore = Array(columnOffsets.size) { IntArray(numRows) }
        for (nodeContainer in orderedLevelNodes.flatten()) for (edge in nodeContainer.outEdges) for (level in (edge.sourceLevel() + 1) until edge.targetLevel()) {
            numEdgesBefore[edge.source.column][level]++
        }
        var currX = 0

        numEdgesBefore.withIndex().forEach { (column, edgesPerRow) ->
            val maxEdges = edgesPerRow.max()

            // Two passing edges before column 0 of width 23 give offset 0 + 2 + 2 = 4, and currX
            // becomes 27.
            val edgeDistance =
                if (maxEdges == 0) nodeXDistance else maxEdges + 2 * nodeXDistance
            columnOffsets[column] = currX + edgeDistance
            currX = columnOffsets[column] + columnWidths[column]
        }


        // y levels
        numEdgesAbove[0] = 0
        // Level 0 keeps offset 0; each later level starts below the previous level's bottom.
        var currY = 0
        orderedLevelNodes.withIndex().forEach { (level, row) ->
            if (level > 0) {
                // An edge between the two levels can appear in both lists; the set keeps it once
                // because equality is by identity.
                val edgesBetween = (orderedLevelNodes[level - 1].flatMap { it.outEdges } + row.flatMap { it.inEdges })
                    // ignore ghost edges from nodes that are not usable (due to folding)
                    .filter { it.source.usable }
                    // ignore straight lines between vertically aligned ports
                    .filterNot { it.source.row + 1 == it.target.row && it.source.column == it.target.column && outputX(it.source, it.sourcePort) == inputX(it.target, it.targetPort) }
                    // out and in edge access same edge
                    .toSet()
                // One lane per edge in this gap; printEdge hands lanes out through edgesAbove.
                numEdgesAbove[level] = edgesBetween.size
                // A previous level at 0 with height 5 and three edges between gives 5 + 3 + 1 + 1
                // = 10.
                rowOffsets[level] = currY + numEdgesAbove[level] + edgeYLineTop + edgeYLineBottom

            }
            currY = rowOffsets[level] + rowHeights[level]
        }
    }

    /**
     * Sized by the level count before trimming, so entries past the last kept level stay 0.
     */
    private val numEdgesAbove = IntArray(numRows)

    /**
     * Y of each level's top line, filled in calcLocations.
     */
    private val rowOffsets = IntArray(numRows)

    /**
     * Glyph grid, one inner list per output line.
     */
    private val bufferValues = mutableListOf<MutableList<Char>>()

    /**
     * Same shape as bufferValues, recording which cells hold node or edge glyphs.
     */
    private val bufferTypes = mutableListOf<MutableList<CellType>>()

    private val outputLines = mutableListOf<String>()

    /**
     * The grid size comes from actualHeight and actualWidth, so this runs only after both are set.
     */
    private fun prepareBuffers() {
        repeat(actualHeight) {
            bufferValues += MutableList(actualWidth) { ' ' }
        }
        repeat(actualHeight) {
            bufferTypes += MutableList(actualWidth) { CellType.None }
        }
    }

    /**
     * Nodes go in before edges so edge glyphs merge with box borders.
     */
    private fun printNodes() = orderedLevelNodes.flatten().forEach {
        printTo(it, columnOffsets[it.column], rowOffsets[it.row])
    }

    /**
     * Skips cells outside the grid. Junction glyphs are kept unless force is set or the pair is a
     * special case; an empty cell takes c, a filled cell merges through the table, and any pair
     * not listed, including c equal to the current glyph, gives c.
     */
    private fun printEdgeChar(x: Int, y: Int, c: Char, force: Boolean) {
        if (y < actualHeight && x < bufferValues[y].size) {
            val curr = bufferValues[y][x]
            val currSet = setOf(c, curr)

            if (force || curr !in unchangeableChars || currSet in specialCases) {
                bufferValues[y][x] = if (bufferTypes[y][x] == CellType.None) c else when (currSet) {
                    // A horizontal line through a top corner becomes a downward T.
                    setOf(Drawing.Horizontal.label, Drawing.TopLeft.label) -> Drawing.Combine.label
                    setOf(Drawing.Horizontal.label, Drawing.TopRight.label) -> Drawing.Combine.label
                    // Two bottom corners on one cell, from lines meeting from both sides, become
                    // an upward T.
                    setOf(Drawing.BottomLeft.label, Drawing.BottomRight.label) -> Drawing.Split.label

                    // A vertical line through a corner becomes a side T opening toward the
                    // corner's horizontal arm.
                    setOf(Drawing.Vertical.label, Drawing.TopLeft.label) -> Drawing.SplitRight.label
                    setOf(Drawing.Vertical.label, Drawing.TopRight.label) -> Drawing.SplitLeft.label
                    setOf(Drawing.Vertical.label, Drawing.BottomLeft.label) -> Drawing.SplitRight.label
                    setOf(Drawing.Vertical.label, Drawing.BottomRight.label) -> Drawing.SplitLeft.label

                    // The same merges for double lines, and below for a single vertical through a
                    // double corner, all give double side T glyphs.
                    setOf(Drawing.VerticalDouble.label, Drawing.TopLeftDouble.label) -> Drawing.SplitRightDouble.label
                    setOf(
                        Drawing.VerticalDouble.label,
                        Drawing.TopRightDouble.label
                    ) -> Drawing.SplitLeftDouble.label
                    setOf(
                        Drawing.VerticalDouble.label,
                        Drawing.BottomLeftDouble.label
                    ) -> Drawing.SplitRightDouble.label
                    setOf(
                        Drawing.VerticalDouble.label,
                        Drawing.BottomRightDouble.label
                    ) -> Drawing.SplitLeftDouble.label

                    setOf(Drawing.Vertical.label, Drawing.TopLeftDouble.label) -> Drawing.SplitRightDouble.label
                    setOf(Drawing.Vertical.label, Drawing.TopRightDouble.label) -> Drawing.SplitLeftDouble.label
                    setOf(Drawing.Vertical.label, Drawing.BottomLeftDouble.label) -> Drawing.SplitRightDouble.label
                    setOf(Drawing.Vertical.label, Drawing.BottomRightDouble.label) -> Drawing.SplitLeftDouble.label

                    // A double vertical crossing a single side T gives the mixed glyph;
                    // specialCases lets these two pairs past the junction guard.
                    setOf(Drawing.VerticalDouble.label, Drawing.SplitRight.label) -> Drawing.SplitRightDoubleVertical.label
                    setOf(Drawing.VerticalDouble.label, Drawing.SplitLeft.label) -> Drawing.SplitLeftDoubleVertical.label

                    else -> c
                }
                // Node cells become Edge too, so later directPath checks no longer see them as
                // part of a box.
                bufferTypes[y][x] = CellType.Edge
            }
        }

    }

    private fun printEdgeDrawing(x: Int, y: Int, drawing: Drawing, force: Boolean = false) =
        printEdgeChar(x, y, drawing.label, force)

    /**
     * Double wins over dashed when both are set.
     */
    private fun verticalChar(isDouble: Boolean, dashed:Boolean) = if (isDouble) Drawing.VerticalDouble else if (dashed) Drawing.VerticalDashed else Drawing.Vertical

    private fun horizontalChar(isDouble: Boolean, dashed:Boolean) = if (isDouble) Drawing.HorizontalDouble else if (dashed) Drawing.HorizontalDashed else Drawing.Horizontal

    private fun printVerticalLine(x: Int, startY: Int, endY: Int, isDouble: Boolean = false, dashed:Boolean = false) {
        for (y in startY..endY) {
            printEdgeDrawing(x, y, verticalChar(isDouble, dashed))
        }
    }

    /**
     * Draws from startX to endX with the given end glyphs; callers pass startX <= endX.
     */
    private fun printHorizontalLine(
        startX: Int,
        endX: Int,
        y: Int,
        start: Drawing,
        end: Drawing,
        isDouble: Boolean,
        dashed:Boolean
    ) {
        printEdgeDrawing(startX, y, start)
        for (x in startX + 1 until endX) {
            printEdgeDrawing(x, y, horizontalChar(isDouble, dashed))
        }
        printEdgeDrawing(endX, y, end)
    }

    /**
     * Going right the line starts with '└' (arriving from above) and ends with '┐' (turning down);
     * otherwise the left end is '┌' and the right end '┘'.
     */
    private fun printHorizontalLine(startX: Int, endX: Int, y: Int, isDouble: Boolean = false, dashed: Boolean = false) {
        if (startX < endX) printHorizontalLine(
            startX,
            endX,
            y,
            if (isDouble) Drawing.BottomLeftDouble else Drawing.BottomLeft,
            if (isDouble) Drawing.TopRightDouble else Drawing.TopRight,
            isDouble,
            dashed
        ) else printHorizontalLine(
            endX,
            startX,
            y,
            if (isDouble) Drawing.TopLeftDouble else Drawing.TopLeft,
            if (isDouble) Drawing.BottomRightDouble else Drawing.BottomRight,
            isDouble, dashed
        )
    }

    /**
     * Prints a connection from [edge.source] to [edge.target].
     */
    private fun printEdge(
        edge: EdgeContainer<N>,
        adjLevels: Boolean,
        numEdgesBefore: Array<IntArray>,
        edgesBefore: Array<Array<BooleanArray>>,
        edgesAbove: Array<BooleanArray>
    ) {
        // Double edges come only from grouping.
        val isDouble = edge.double

        // Source ports lie on the bottom border and target ports on the top border; ports past the
        // counts give (-1, -1), which printEdges filters out first.
        val sourceCoords = outputXY(edge.source, edge.sourcePort)
        val sourceX = sourceCoords.first
        val sourceY = sourceCoords.second
        val targetCoords = inputXY(edge.target, edge.targetPort)
        val targetX = targetCoords.first
        val targetY = targetCoords.second

        // Lines run from just below the source box to just above the target box.
        val startY = sourceY + 1
        val endY = targetY - 1

        // index from top
        val edgeTopOffset = edgesAbove[edge.sourceLevel() + 1].indexOfFirst { !it }
        // distance from top
        val topPartHeight = edgeYLineTop + edgeTopOffset + (rowHeights[edge.source.row] - edge.source.height)
        val horizontalLineY = startY + topPartHeight

        // short edges
        if (edge.distance() == 1) {
            // Adjacent levels turn in a lane of the gap between them.
            printShortEdge(
                adjLevels, sourceX, targetX, sourceY, targetY, isDouble, startY, horizontalLineY, endY, edgesAbove,
                edge, edgeTopOffset
            )
        }
        // long edges
        else {
            // A distance of 0 or less means the target is not below the source.
            if (edge.distance() <= 0) {
                throw IllegalStateException("Found a back edge: $edge")
            }

            // Longer edges turn in the gap below the source and again in the gap above the target.
            printLongEdge(
                adjLevels, edgesAbove, edge, targetY, sourceX, startY, isDouble, targetX, numEdgesBefore,
                horizontalLineY, edgeTopOffset, endY, edgesBefore
            )
        }

        // Forced so the double port glyphs replace any junction already there.
        if (isDouble) {
            printEdgeDrawing(sourceX, sourceY, Drawing.OutputDouble, true)
            printEdgeDrawing(targetX, targetY, Drawing.InputDouble, true)
        }
    }

    /**
     * Prints all edges, first those between adjacent levels, then the longer ones.
     */
    private fun printEdges() {
        // Indexed [level][column], unlike the table in calcLocations; counts long edges routed
        // around each source column per level.
        val numEdgesBefore = Array(numRows) { IntArray(numColumns) }

        // One flag per side track left of a column on a level, set when a long edge routed around
        // that column takes the track.
        val edgesBefore = Array(numRows) { Array(numColumns) { column -> BooleanArray(run {
            val start = if (column == 0) 0 else columnOffsets[column-1] - columnWidths[column-1] - 2
            columnOffsets[column] - start
        }) } }

        // One flag per lane in the gap above each level, set when an edge takes it.
        val edgesAbove = Array(numRows) { BooleanArray(numEdgesAbove[it]) }

        listOf(true, false).forEach { adjLevels ->
            orderedLevelNodes.flatten().forEach { node ->
                node.outEdges
                    .filter { (it.distance() == 1) == adjLevels }
                    .filter { it.sourcePort < it.source.numOutPorts && it.targetPort < it.target.numInPorts }
                    .forEach {
                        // Adjacent-level edges are drawn in the first pass and take their lanes
                        // first; edges on ports removed by folding or grouping are skipped.
                        printEdge(it, adjLevels, numEdgesBefore, edgesBefore, edgesAbove)
                    }
            }
        }
    }

    /**
     * Prints the node container into the buffer.
     */
    private fun printTo(nodeContainer: NodeContainer<N>, x: Int, y: Int) {
        // Copies the cached lines into the grid, clipped at its bottom and right.
        if (y < actualHeight && x < bufferValues[y].size) {
            val maxLine = min(nodeContainer.toLines.size, actualHeight - y)
            // Clipping uses width, so any part of a line beyond width is cut.
            val maxChar = min(nodeContainer.width, bufferValues[y].size - x)
            for (line in 0 until maxLine)
                for (i in 0 until maxChar) {
                    bufferValues[line + y][i + x] = nodeContainer.toLines[line][i]
                    bufferTypes[line + y][i + x] = CellType.Node
                }
        }
    }

    private fun left(nodeContainer: NodeContainer<N>) = columnOffsets[nodeContainer.column]
    private fun top(nodeContainer: NodeContainer<N>) = rowOffsets[nodeContainer.row]

    /**
     * Absolute position of an input port on the box's top border, or (-1, -1) for a port past the
     * current count.
     */
    private fun inputXY(nodeContainer: NodeContainer<N>, port: Int): Pair<Int, Int> =
        if (port < nodeContainer.numInPorts) Pair(
            left(nodeContainer) + NodeContainer.PAD_X + nodeContainer.inputs()[port],
            top(nodeContainer)
        )
        else Pair(-1, -1)

    private fun inputX(nodeContainer: NodeContainer<N>, port: Int): Int = inputXY(nodeContainer, port).first

    /**
     * Output ports lie on the bottom border, height - 1 lines below the top.
     */
    private fun outputXY(nodeContainer: NodeContainer<N>, port: Int): Pair<Int, Int> =
        if (port < nodeContainer.numOutPorts) Pair(
            left(nodeContainer) + NodeContainer.PAD_X + nodeContainer.outputs()[port],
            top(nodeContainer) + nodeContainer.height - 1
        )
        else Pair(-1, -1)

    private fun outputX(nodeContainer: NodeContainer<N>, port: Int): Int = outputXY(nodeContainer, port).first


    /**
     * Only top corners count, single or double; these mark both box tops and down-turning edge
     * ends.
     */
    private fun containsCorner(c: Char) = c in corners

    /**
     * False when a top corner lies at x within startY..endY; cells outside the grid are ignored.
     */
    private fun clearVerticalPath(x: Int, startY: Int, endY: Int): Boolean {
        for (y in startY..endY) {
            if (y < actualHeight && x < bufferValues[y].size && containsCorner(bufferValues[y][x])) return false
        }
        return true
    }

    private fun obstacleInVerticalPath(x: Int, startY: Int, endY: Int): Boolean {
        for (y in startY..endY) {
            if (containsCorner(bufferValues[y][x])) return true
        }
        return false
    }

    /**
     * Tries shifts 0, 1, … up to the box's left edge until a vertical drop to the lane meets no
     * top corner; 0 means either the straight drop is clear or no clear column was found.
     */
    private fun obstacleDetour(
        sourceX: Int,
        startY: Int,
        horizontalLineY: Int,
        edge: EdgeContainer<N>
    ): Int {
        // Distance from the source box's left edge to the port.
        val linesAvailable = sourceX - columnOffsets[edge.source.column]
        for (detour in 0..linesAvailable) {
            if (clearVerticalPath(sourceX - detour, startY, horizontalLineY)) {
                return detour
            }
        }
        return 0
    }

    private fun printShortEdge(
        adjLevels: Boolean,
        sourceX: Int,
        targetX: Int,
        sourceY: Int,
        targetY: Int,
        isDouble: Boolean,
        startY: Int,
        horizontalLineY: Int,
        endY: Int,
        edgesAbove: Array<BooleanArray>,
        edge: EdgeContainer<N>,
        edgeTopOffset: Int
    ) {
        // Drawn only in the adjacent-level pass.
        if (adjLevels) {
            // Ports directly above each other get a straight line and use no lane, like the edges
            // calcLocations leaves out of the lane count.
            if (sourceX == targetX) {
                printVerticalLine(sourceX, sourceY + 1, targetY - 1, isDouble)
            } else {
                // Otherwise drop to the lane, run along it to the target's x and drop again, first
                // stepping left when the drop would cross a corner.
                val detour = obstacleDetour(sourceX, startY, horizontalLineY, edge)
                if (detour == 0) {
                    printVerticalLine(sourceX, startY, horizontalLineY - 1, isDouble)
                    printHorizontalLine(sourceX, targetX, horizontalLineY, isDouble)
                } else {
                    // The detour starts with a short sideways step on startY.
                    printHorizontalLine(sourceX, sourceX - detour, startY)
                    printVerticalLine(sourceX - detour, startY + 1, horizontalLineY - 1, isDouble)
                    printHorizontalLine(sourceX - detour, targetX, horizontalLineY, isDouble)
                }
                printVerticalLine(targetX, horizontalLineY + 1, endY, isDouble)
                // Only the turning case takes a lane.
                edgesAbove[edge.sourceLevel()+1][edgeTopOffset] = true
            }
        }
    }

    /**
     * Edge between two containers with port numbers; equality is by identity, ordering by source
     * node, source port, target node and target port.
     */
    class EdgeContainer<N: Node<N>>(
        val source: NodeContainer<N>,
        val target: NodeContainer<N>,
        val sourcePort: Int,
        val targetPort: Int
    ): Comparable<EdgeContainer<N>> {

        /**
         * Read from the containers when the edge is made; rewiring makes new edges rather than
         * changing these.
         */
        internal val sourceNode = source.node
        internal val targetNode = target.node

        fun sourceLevel() = source.row

        fun targetLevel() = target.row

        /**
         * Positive for downward edges; 1 means adjacent levels.
         */
        fun distance() = targetLevel() - sourceLevel()

        /**
         * Set only for edges of groups.
         */
        var double = false

        override fun compareTo(other: EdgeContainer<N>): Int =
             compareBy(
                 EdgeContainerSourceNodeSelector,
                 EdgeContainerSourcePortSelector,
                 EdgeContainerTargetNodeSelector,
                 EdgeContainerTargetPortSelector
             ).compare(this, other)

        override fun toString() =
            "[Level ${sourceLevel()}]${source.node}($sourcePort)->" +
            "[Level ${targetLevel()}]${target.node}($targetPort)"
    }

    /**
     * Goes down from the source into a lane below its level, then either straight down or along a
     * side track left of the source column, then along a lane above the target level and down into
     * the port.
     */
    private fun printLongEdge(
        adjLevels: Boolean,
        edgesAbove: Array<BooleanArray>,
        edge: EdgeContainer<N>,
        targetY: Int,
        sourceX: Int,
        startY: Int,
        isDouble: Boolean,
        targetX: Int,
        numEdgesBefore: Array<IntArray>,
        horizontalLineY: Int,
        edgeTopOffset: Int,
        endY: Int,
        edgesBefore: Array<Array<BooleanArray>>
    ) {
        if (!adjLevels) {
            // Lanes above the target are taken from the bottom (last free one), while edges
            // leaving a level take the first free lane.
            val edgeBottomOffset =
                edgesAbove[edge.targetLevel()].indexOfLast { !it }
            // distance from bottom
            val bottomPartHeight =
                edgeYLineBottom + edgesAbove[edge.targetLevel()].size - edgeBottomOffset
            // Lane k above the target lies 1 + lanes - k lines above the port: with 4 lanes and k
            // 3 that is 2 lines up.
            val horizontalLineY2 = targetY - bottomPartHeight

            var dashed = false
            // With no box in the way the edge drops straight and uses only the lane above the
            // target.
            if (directPath(startY, edge, sourceX)) {
                printVerticalLine(sourceX, startY, horizontalLineY2 - 1, isDouble)
                printHorizontalLine(sourceX, targetX, horizontalLineY2, isDouble)
            } else {

                // The count becomes the fallback track for this edge; getBestPath may pick a lower
                // free one.
                for (level in edge.sourceLevel() until edge.targetLevel()) {
                    numEdgesBefore[level][edge.source.column]++
                }

                val sideEdgeNumber =
                    getBestPath(edge, edgesBefore, numEdgesBefore[edge.sourceLevel()][edge.source.column])

                // Marks the track on every level the edge spans, so overlapping later edges pick
                // another one.
                for (level in edge.sourceLevel() until edge.targetLevel()) {
                    edgesBefore[level][edge.source.column][sideEdgeNumber] = true
                }

                // Even tracks are dashed, so neighbouring tracks alternate style.
                dashed = sideEdgeNumber % 2 == 0
                // Track t runs t + 1 columns left of the box; getBestPath returns at least 1, so
                // the track is at least two columns out.
                val xBeforeContainer = left(edge.source) - (sideEdgeNumber + 1)

                val detour = obstacleDetour(sourceX, startY, horizontalLineY, edge)
                if (detour == 0) {
                    printVerticalLine(sourceX, startY, horizontalLineY - 1, isDouble)
                    printHorizontalLine(sourceX, xBeforeContainer, horizontalLineY, isDouble)
                } else {
                    printHorizontalLine(sourceX, sourceX - detour, startY)
                    printVerticalLine(sourceX - detour, startY + 1, horizontalLineY - 1, isDouble)
                    printHorizontalLine(sourceX - detour, xBeforeContainer, horizontalLineY, isDouble)
                }
                // This route also takes a lane below the source level.
                edgesAbove[edge.sourceLevel() + 1][edgeTopOffset] = true

                printVerticalLine(xBeforeContainer, horizontalLineY + 1, horizontalLineY2 - 1, isDouble, dashed)
                printHorizontalLine(xBeforeContainer, targetX, horizontalLineY2, isDouble, dashed)
            }
            // Both routes end in the lane above the target, claimed here.
            edgesAbove[edge.targetLevel()][edgeBottomOffset] = true
            printVerticalLine(targetX, horizontalLineY2 + 1, endY, isDouble, dashed)
        }
    }

    /** True if no node lies in the column [sourceX] between [startY] and the level above the target. */
    private fun directPath(startY: Int, edge: EdgeContainer<N>, sourceX: Int): Boolean =
        !((startY..rowOffsets[edge.targetLevel() - 1])
            .any { it < actualHeight && sourceX < bufferTypes[it].size && bufferTypes[it][sourceX] == CellType.Node })

    /**
     * True when the track is taken on any level the edge spans.
     */
    private fun isPathOccupied(edge: EdgeContainer<N>, edgesBefore: Array<Array<BooleanArray>>, edgeBeforeOffset: Int) =
        (edge.sourceLevel() until edge.targetLevel())
            .any { edgesBefore[it][edge.source.column][edgeBeforeOffset] }

    /**
     * Lowest track from 1 upward that is free on all spanned levels, else the given count: with
     * count 3 and track 1 taken, track 2 is returned.
     */
    private fun getBestPath(edge: EdgeContainer<N>, edgesBefore: Array<Array<BooleanArray>>, edgeBeforeOffset: Int): Int {
        for (offset in 1 until edgeBeforeOffset)
            if (!isPathOccupied(edge, edgesBefore, offset))
                return offset
        return edgeBeforeOffset
    }

    /**
     * Rendered lines, one per grid row, complete once construction ends.
     */
    val output: List<String> get() = outputLines

    /**
     * Property initializers and init blocks run top to bottom, so each step can use only what is
     * set above it: numColumns after grouping, columnWidths after centering, actualHeight and
     * actualWidth after calcLocations.
     */
    init {
        populateDisplayProperties()

        // all edges from the graph are provided (other classes will not need to add more)
        populateEdges()

        // initial positions are calculated per level (in columns)
        orderLevels()

        // Without folding, Constant and DevNull nodes stay separate boxes.
        if (fold)
            fold()

        // remove empty levels
        removeEmptyRows()

        // Runs after trimming so rows match the list indexes that groupable compares.
        groupNodeContainersIfNecessary()
    }

    /**
     * Set after grouping, since grouping can shrink levels.
     */
    private val numColumns = currNumColumns()

    init {
        // center nodes in each level
        centralizeNodeContainers()
    }

    /**
     * A column's width is its widest container across levels, or 0 if no container uses it.
     */
    private val columnWidths = (0 until numColumns).map { column ->
        orderedLevelNodes.flatten().filter { it.column == column }.map { it.width }.maxOrNull() ?: 0
    }

    init {
        calcLocations()
    }

    /**
     * Bottom of the last level, capped by height unless height is 0.
     */
    private val actualHeight = minOf(rowOffsets.max() + rowHeights.last(), if (height == 0) Int.MAX_VALUE else height)

    /**
     * Right edge of the last column, capped by width unless width is 0.
     */
    private val actualWidth = minOf(columnOffsets.last() + columnWidths.last(), if (width == 0) Int.MAX_VALUE else width)

    init {
        prepareBuffers()

        printNodes()

        printEdges()

        // Each glyph row becomes one string, trailing spaces kept.
        bufferValues.forEach { line -> outputLines.add(String(line.toCharArray())) }
    }
}
