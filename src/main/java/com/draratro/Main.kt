/*
 * Loads a serialized model file named by the first argument, builds a graph from its first graph
 * and renders it as text. main checks the arguments, then calls loadGraph, which fills the shared
 * graph and maxPorts and reports failures as a message string. With exactly one argument the text
 * goes into a Swing window; with two or more it is written to the file named by the second
 * argument. In the window a checkbox switches folding, and each rendering is kept in
 * visualizations.
 */
package com.draratro

import graph.visualizer.Graph
import graph.visualizer.GraphBuilder
import graph.visualizer.GraphVisualizer
import graph.visualizer.fromUniGraph

import java.awt.BorderLayout
import java.awt.Font
import java.awt.Frame
import java.awt.Rectangle
import java.io.File
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.nio.charset.StandardCharsets

import javax.swing.JCheckBox
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities

import kotlin.text.Charsets

import uni.model.model.UniModel
import uni.model.model.uni.layer.UniLayer

import uni_extensions.Serializer

var filePath = ""
var graphicMode = false
val writer = PrintWriter(OutputStreamWriter(System.out, StandardCharsets.UTF_8), true)
var loadingErrors = false
val checkBoxFold = JCheckBox("Fold")
val textAreaVisualization = JTextArea()
/**
 * Assigned only when loadGraph succeeds; it is read only while loadingErrors is false.
 */
lateinit var graph : Graph<*>
val maxWidth = 1000
val initialMaxPorts = 19
var maxPorts = initialMaxPorts
/**
 * Keyed by the fold flag, so at most two renderings are built, each once.
 */
val visualizations = mutableMapOf<Boolean, String>() // Fold, Visualization

fun main(args : Array<String>) {
	// An empty argument list is not graphic mode, so its error goes to standard output.
	graphicMode = (args.size == 1)
	loadingErrors = !inputIsValid(args)
	if (!loadingErrors) {
		val loadGraphResult = loadGraph()
		// A non-empty result is an error message, which is shown or written in place of a
		// rendering.
		if (loadGraphResult.isNotEmpty()) {
			loadingErrors = true
			setContents(args, loadGraphResult)
		}
		else {
			val visualization = GraphVisualizer(graph, displayProperties(), maxWidth, maxPorts,true).output.joinToString("\n")
			setContents(args, visualization)
		}
	}
	else if (graphicMode)
		// In graphic mode printText has already put the validation message into the text area, so
		// the window shows it.
		setContents(args, textAreaVisualization.text)
}

private fun printText(text : String) {
	if (graphicMode)
		textAreaVisualization.text = text
	else
		writer.println(text)
}

private fun inputIsValid(args : Array<String>) : Boolean {
	if (args.isEmpty()) {
		printText("No file path provided.")
		return false
	}
	filePath = args[0]
	if (!File(filePath).exists()) {
		printText("File does not exist: $filePath")
		return false
	}
	val suffix = ".um.pb"
	if (!filePath.endsWith(suffix)) {
		printText("File does not end with '$suffix': $filePath")
		return false
	}
	return true
}

private fun loadGraph() : String {
	try {
		val uniModel = loadModel(filePath)
		// An empty graph list throws here, outside the inner try, so it is reported as a file
		// loading exception.
		val uniGraph = uniModel.uniGraphs[0]
		try {
			graph = GraphBuilder.fromUniGraph(uniGraph).toGraph()
			// Widens the port limit to fit the edges: a highest port index of 24 gives max(19, 25)
			// = 25, and no edges gives 19.
			maxPorts = kotlin.math.max(initialMaxPorts, graph.edges.maxOfOrNull { kotlin.math.max(it.sourcePort, it.targetPort) + 1 } ?: 0)
			return ""
		}
		catch (ex : Exception) {
			return "Graphing exception - ${ex.javaClass.name} - $filePath - ${ex.message}"
		}
	}
	catch (ex : Exception) {
		return "File loading exception - ${ex.javaClass.name} - $filePath - ${ex.message}"
	}
}

private fun displayProperties() : Map<UniLayer, List<String>> {
	return mapOf<UniLayer, List<String>>()
}

private fun visualizeNetGenGraph(fold : Boolean) : String {
	return try {
		GraphVisualizer(graph, displayProperties(), maxWidth, maxPorts, fold).output.joinToString("\n")
	}
	catch (ex : Exception) {
		"Visualization exception - ${ex.javaClass.name} - $filePath - ${ex.message}"
	}
}

private fun checkboxStateChanged() {
	if (!loadingErrors) {
		val fold = checkBoxFold.isSelected
		// The checkbox starts unselected, so the first call renders unfolded and replaces the
		// folded text set by setContents.
		val visualization = visualizations.getOrPut(fold) { visualizeNetGenGraph(fold) }
		textAreaVisualization.text = visualization
	}
	// Deferred so the scroll back to the top runs after the new text is laid out.
	SwingUtilities.invokeLater { textAreaVisualization.scrollRectToVisible(Rectangle(0, 0, 1, 1)) }
}

fun createAndShowGUI() {
	val frame = JFrame("Graph Visualizer - $filePath")
	frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
	frame.setSize(1200, 900)
	frame.extendedState = Frame.MAXIMIZED_BOTH
	val mainPanel = JPanel(BorderLayout())
	checkBoxFold.addActionListener { checkboxStateChanged() }
	textAreaVisualization.isEditable = false
	textAreaVisualization.font = Font("Courier New", Font.PLAIN, 11)
	val scrollPane = JScrollPane(textAreaVisualization)
	mainPanel.add(checkBoxFold, BorderLayout.NORTH)
	mainPanel.add(scrollPane, BorderLayout.CENTER)
	frame.contentPane.add(mainPanel)
	// Queued behind the runnable that called this, so it runs after printText(contents).
	SwingUtilities.invokeLater { checkboxStateChanged() }
	frame.isVisible = true
}

private fun setContents(args : Array<String>, contents : String) {
	if (graphicMode)
		SwingUtilities.invokeLater { createAndShowGUI(); printText(contents) }
	else {
		// Reached only outside graphic mode with valid input, so at least two arguments exist.
		val outfile = File(args[1])
		outfile.bufferedWriter(Charsets.UTF_8).use { it.write(contents) }
	}
}

private fun loadModel(entryPath : String) : UniModel {
	return Serializer.load(entryPath)
}
