/*
 * Each test puts subdirectories a, b and c in a temporary texts folder, each holding a text.xml
 * with a head and two p elements. It then builds TextSelector on the event thread and reaches its
 * text area through the window's components. Ctrl key presses are dispatched straight to the text
 * area with invokeAndWait, so the asserts run after the handler has finished. tearDown disposes
 * every frame so windows do not carry over between tests.
 */
package pl.norralor.ipipan.zil.core.textSelector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the real window (under Xvfb where there is no display) as main starts it.
 */
public class TextSelectorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File texts;

	private File rejects;

	private TextSelector selector;

	private JTextArea textArea;


	@Before
	public void setUp() throws IOException {
		texts = tmp.newFolder("texts");
		rejects = tmp.newFolder("rejects");
		for (String name : new String[] {"a", "b", "c"})
			write(text(name), "<text><head>" + name + "</head><body><p>" + name + " one</p><p>" + name + " two</p></body></text>");
	}


	@After
	public void tearDown() {
		for (Frame f : Frame.getFrames())
			f.dispose();
	}


	@Test
	public void opensFirstTextAsParagraphs() throws Exception {
		open();
		assertEquals("a one\n\na two", textArea.getText());
		assertTitle("a", "(1/3)");
	}


	@Test
	public void ctrlNAndCtrlPMoveBetweenTextsAndStayAtEnds() throws Exception {
		open();
		// Ctrl-P on the first text stays at a. Three Ctrl-N from a go a, b, c and then stay at c.
		press(KeyEvent.VK_P);
		assertTitle("a", "(1/3)");
		press(KeyEvent.VK_N);
		press(KeyEvent.VK_N);
		press(KeyEvent.VK_N);
		assertTitle("c", "(3/3)");
		assertEquals("c one\n\nc two", textArea.getText());
		press(KeyEvent.VK_P);
		assertTitle("b", "(2/3)");
	}


	@Test
	public void opensTextAtSavedIndex() throws Exception {
		// The saved index is zero-based, so "2" opens c, shown as (3/3).
		write(new File(texts, "currentIndex.txt"), "2");
		open();
		assertTitle("c", "(3/3)");
	}


	@Test
	public void ctrlSSavesEditedParagraphsAndKeepsTheRest() throws Exception {
		open();
		// Three paragraphs replace two; the assert checks that head is kept and the third p lands
		// inside body.
		SwingUtilities.invokeAndWait(() -> textArea.setText("a one changed\n\na two\n\na three"));
		press(KeyEvent.VK_S);
		String xml = FileUtils.readFileToString(text("a"), "UTF-8");
		assertTrue(xml, xml.contains("<text><head>a</head><body><p>a one changed</p><p>a two</p><p>a three</p></body></text>"));
	}


	@Test
	public void ctrlRMovesTextDirectoryToRejectsAndShowsNext() throws Exception {
		open();
		press(KeyEvent.VK_R);
		assertTrue(new File(rejects, "a" + File.separator + "text.xml").exists());
		assertFalse(new File(texts, "a").exists());
		// Once a is moved out, two texts remain and b becomes the first, hence (1/2).
		assertTitle("b", "(1/2)");
		assertEquals("b one\n\nb two", textArea.getText());
	}


	@Test
	public void malformedTextIsShownEmptyAndLeftUnchanged() throws Exception {
		// Unterminated XML loads as "", and saving must leave the file byte for byte as it was.
		write(text("a"), "<text><p>broken");
		open();
		assertEquals("", textArea.getText());
		press(KeyEvent.VK_S);
		assertEquals("<text><p>broken", FileUtils.readFileToString(text("a"), "UTF-8"));
	}


	@Test
	public void emptyTextsDirOpensNoWindow() throws Exception {
		File empty = tmp.newFolder("empty");
		// A folder with only a plain file and no text subdirectories must leave every frame
		// hidden.
		write(new File(empty, "notes.txt"), "no texts");
		TextSelector.main(new String[] {empty.getPath(), rejects.getPath()});
		for (Frame f : Frame.getFrames())
			assertFalse(f.isVisible());
	}


	private File text(String dir) {
		return new File(texts, dir + File.separator + "text.xml");
	}


	private static void write(File f, String content) throws IOException {
		FileUtils.writeStringToFile(f, content, "UTF-8");
	}


	private void open() throws Exception {
		selector = new TextSelector(texts, rejects);
		SwingUtilities.invokeAndWait(selector);
		// This relies on the layout: content pane component 0 is a JScrollPane whose view is the
		// JTextArea.
		textArea = (JTextArea) ((JScrollPane) selector.getContentPane().getComponent(0)).getViewport().getView();
	}


	private void press(int key) throws Exception {
		SwingUtilities.invokeAndWait(() -> textArea.dispatchEvent(new KeyEvent(textArea, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), KeyEvent.CTRL_DOWN_MASK, key, KeyEvent.CHAR_UNDEFINED)));
	}


	private void assertTitle(String dir, String position) {
		// The expected title is the fixed prefix, the full text.xml path and the position.
		assertEquals("Text selector " + text(dir) + " " + position, selector.getTitle());
	}
}
