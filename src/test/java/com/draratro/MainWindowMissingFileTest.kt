/*
 * Given a model path that does not exist, main still opens a visible window, and its text area
 * shows the not-found message.
 */
package com.draratro

import java.awt.Frame
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MainWindowMissingFileTest {
	@Test
	fun showsTheMessageInTheWindow() {
		main(arrayOf("missing.um.pb"))
		repeat(2) { SwingUtilities.invokeAndWait {} }
		assertTrue(Frame.getFrames().any { it.isVisible })
		assertEquals("File does not exist: missing.um.pb", textAreaVisualization.text)
	}
}
