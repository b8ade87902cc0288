/*
 * Runs the program's main entry with a model path and an output path, then reads back the text it
 * writes to that path. Each test first stores a model with Models.write in a JUnit temporary
 * directory. The cases are a folded drawing, a model with no edges, a model whose edge leaves port
 * 19, and a file that cannot be decoded, which yields a single error line.
 */
package com.draratro

import graph.visualizer.Models
import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MainCommandLineTest {
	@TempDir
	lateinit var dir : Path

	@Test
	fun writesTheFoldedDrawingIntoTheOutputFile() {
		val out = dir.resolve("out.txt").toString()
		main(arrayOf(Models.write(Models.sample(), dir.resolve("sample.um.pb").toFile()), out))
		val lines = File(out).readLines()
		val weights = lines.indexOfFirst { "weights" in it }
		// In the folded drawing, the line after weights holds a border and a rule, and conv's name
		// comes next. This shows that weights was drawn inside conv's box.
		assertTrue(lines[weights + 1].contains("│ ───"), lines.joinToString("\n"))
		assertTrue(lines[weights + 2].contains("conv"))
		// Unfolded, input and weights are both sources and can share a line, so this checks that
		// they do not.
		assertTrue(lines.none { "input" in it && "weights" in it })
	}

	@Test
	fun drawsAModelWithoutEdgesAndOneWithAPortPast19() {
		val out = dir.resolve("out.txt").toFile()
		main(arrayOf(Models.write(Models.graph(listOf(Models.layer("input", "Placeholder", inputs = 0))), dir.resolve("lone.um.pb").toFile()), out.path))
		assertTrue(out.readLines()[1].contains("input"), out.readText())
		val layers = listOf(Models.layer("input", "Placeholder", inputs = 0, outputs = 20), Models.layer("relu", "Relu"))
		main(arrayOf(Models.write(Models.graph(layers, "input:19->relu"), dir.resolve("wide.um.pb").toFile()), out.path))
		val lines = out.readLines()
		val top = lines.indexOfFirst { "┴" in it }
		// The character directly above the first ┴ port mark must be a vertical line, so the edge
		// from port 19 reaches its target.
		assertEquals('│', lines[top - 1][lines[top].indexOf('┴')], out.readText())
	}

	@Test
	fun writesTheLoadingErrorOfAFileThatIsNoModel() {
		val model = dir.resolve("text.um.pb").toFile().apply { writeText("not a model") }
		val out = dir.resolve("out.txt").toFile()
		main(arrayOf(model.path, out.path))
		assertTrue(out.readText().startsWith("File loading exception - "), out.readText())
		assertEquals(1, out.readLines().size)
	}
}
