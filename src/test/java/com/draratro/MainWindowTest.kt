/*
 * Opens the program's window on the sample model and checks its title and drawing. It then clicks
 * the fold checkbox twice on the event thread. Folding removes the line that names both input and
 * weights, and unfolding brings back exactly the first text.
 */
package com.draratro

import graph.visualizer.Models
import java.awt.Frame
import java.nio.file.Path
import javax.swing.JFrame
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The window, under a display (the README's test command runs the tests under Xvfb). */
class MainWindowTest {
	@TempDir
	lateinit var dir : Path

	@Test
	fun showsTheDrawingAndFoldSwitchesIt() {
		val model = Models.write(Models.sample(), dir.resolve("sample.um.pb").toFile())
		main(arrayOf(model))
		// Waiting twice on the event thread lets work queued there finish before the frame and
		// text are read.
		repeat(2) { SwingUtilities.invokeAndWait {} }
		val frame = Frame.getFrames().filterIsInstance<JFrame>().single { it.isVisible }
		assertEquals("Graph Visualizer - $model", frame.title)
		val unfolded = textAreaVisualization.text
		assertTrue(unfolded.lines().any { "input" in it && "weights" in it }, unfolded)

		// The click runs on the event thread, and the text is read only after invokeAndWait
		// returns.
		SwingUtilities.invokeAndWait { checkBoxFold.doClick() }
		val folded = textAreaVisualization.text
		assertFalse(folded.lines().any { "input" in it && "weights" in it }, folded)
		assertTrue(folded.lines().any { "weights" in it })

		SwingUtilities.invokeAndWait { checkBoxFold.doClick() }
		assertEquals(unfolded, textAreaVisualization.text)
	}
}
