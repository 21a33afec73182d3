/*
 * A Swing tool for paging through XML texts, taking at most one text per directory, where the user
 * can edit and save each text or move its whole directory into a reject folder. The constructor
 * collects the texts by a sorted recursive search. main then runs the window setup on the event
 * thread. run builds the window and resumes at an index stored in a file inside the texts
 * directory. Ctrl key combinations drive saving, rejecting and navigation. All of these share
 * files and currentIndex, and closing the window writes currentIndex back before the program
 * exits.
 */
package pl.norralor.ipipan.zil.core.textSelector;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Implements Runnable so that main can hand the instance to SwingUtilities.invokeAndWait for
 * building the window.
 */
public class TextSelector extends JFrame implements Runnable {
	private static final String CURRENT_INDEX = "currentIndex.txt";

	private static final String TEXT_SELECTOR = "Text selector";

	private static final int WIDTH = 800;

	private static final int HEIGTH = 600;

	private static final long serialVersionUID = 276545319462523786L;
	
	private final static Logger logger = Logger.getLogger(TextSelector.class);
	
	private List<File> files;
	
	private File currentIndexFile;

	private File dirForRejects;
	
	private int currentIndex;
	
	
	private JTextArea textArea;
	
	
	public TextSelector(File dirWithTexts, File dirForRejects) {
		// The position file lives at the root of the texts directory, e.g.
		// "corpus/currentIndex.txt" for directory "corpus".
		currentIndexFile = new File(dirWithTexts + File.separator + CURRENT_INDEX);
		this.dirForRejects = dirForRejects;
		files = recFindTexts(dirWithTexts);
		
		logger.info("Found " + files.size() + " texts.");
		// The constructor only logs here; main checks files.isEmpty() afterwards and stops before
		// any window is built.
		if (files.size() == 0) {
			logger.error("No texts to load.");
			return;
		}
		
	}

	
	public static void main(String[] args) {
		if (args.length != 2) {
			logger.error("Wrong usage! Try: java -jar " + TextSelector.class.getSimpleName()  + " dirWithText dirForRejects");
			return;
		}

		
		File dirWithTexts = new File(args[0]);
		File dirForRejects = new File(args[1]);
		if (!dirWithTexts.exists() || !dirForRejects.exists()) {
			logger.error("One of directories doesn't exist!");
			return;
		}
		
		TextSelector selector = new TextSelector(dirWithTexts, dirForRejects);
		if (selector.files.isEmpty())
			return;
		try {
			// Blocks main until run() has finished on the event dispatch thread; a failure inside
			// run() arrives here wrapped and is logged.
			SwingUtilities.invokeAndWait(selector);
		} catch (Exception e) {
			logger.error("Error starting application: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	
	/**
	 * Walks the tree depth-first in File's natural sort order, so a subdirectory's text appears at
	 * that subdirectory's sorted position. For a folder holding a/, b/, text1.xml and text2.xml,
	 * the result is a's text, then b's text, then text1.xml.
	 */
	private static List<File> recFindTexts(File dirWithTexts) {
		List<File> result = new ArrayList<File>();
		List<File> files = new ArrayList<File>(Arrays.asList(dirWithTexts.listFiles()));
		Collections.sort(files);
		boolean found = false;
		for (File f: files) {
			if (f.isDirectory())
				result.addAll(recFindTexts(f));
			else {
				// The regex must match the whole name: "text_01.xml" qualifies, "mytext.xml" does
				// not.
				if (!found && f.getName().matches("text.*\\.xml")) {
					result.add(f);
					// only the first text file of a directory is taken
					found = true;
				}
			}
		}		
		return result;
	}

	
	public void run() {
		setTitle(TEXT_SELECTOR);
		// Closing is routed to windowClosing, which calls requestExit so the index is saved before
		// exit.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setSize(WIDTH, HEIGTH);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((screenSize.width - WIDTH) / 2, (screenSize.height - HEIGTH) / 2);
		setVisible(true);
		textArea = new JTextArea();
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		getContentPane().add(new JScrollPane(textArea));
		MainWindowListener l = new MainWindowListener(); 
		addWindowListener(l);
		// Keys are caught on the text area because it holds focus while the user edits.
		textArea.addKeyListener(l);
		int index = loadCurrentTextIndex();
		loadText(index);
	}


	private int loadCurrentTextIndex() {
		int index = 0; // default
		// Any failure falls back to index 0, whether the file is missing, empty or holds a
		// non-integer.
		try (Scanner scanner = new Scanner(currentIndexFile)) {
			index = scanner.nextInt();
			logger.info("Loaded index " + index);
		} catch (Exception ex) {
			logger.info("Using default index.");
		}
		return index;
	}


	private void loadText(int i) {
		File f = files.get(i);
		currentIndex = i;
		// The displayed position counts from one, so the last of 10 texts shows as "(10/10)".
		setTitle(TEXT_SELECTOR + " " + f + " (" + (currentIndex + 1) + "/" + files.size() + ")");
		textArea.setText(XmlIO.loadText(f));
	}
	
	
	/**
	 * At the last text this reloads the current file from disk, which replaces whatever is in the
	 * text area.
	 */
	private void loadNext() {
		if (files.size() > currentIndex + 1)
			loadText(currentIndex + 1);
		else {
			loadText(currentIndex);
			logger.info("Last text in dir.");
		}
	}

	
	private void loadPrev() {
		if (currentIndex > 0)
			loadText(currentIndex - 1);
		else {
			loadText(currentIndex);
			logger.info("First text in dir.");
		}
	}
	
	
	/**
	 * Writes the index as plain decimal text for loadCurrentTextIndex to read back. System.exit
	 * runs even when writing fails.
	 */
	private void requestExit() {	
		logger.info("Exiting...");
		try {
			FileWriter w = new FileWriter(currentIndexFile);
			w.write(Integer.toString(currentIndex));
			w.close();
			logger.info("Saved index in file: " + currentIndexFile);
		} catch (IOException e) {
			logger.error("Error saving index.");
		}
		System.exit(0);
	}
	

	/**
	 * Moves the text's entire parent directory, siblings included, under dirForRejects with the
	 * same name. If the move fails, files and currentIndex stay unchanged.
	 */
	private void rejectText() {
		changeTextAreaColor(Color.ORANGE);

		File file = files.get(currentIndex);
		File parentFile = file.getParentFile();		
		logger.info("Rejecting text: " + file);
		try {
			FileUtils.moveDirectory(parentFile, new File(dirForRejects + File.separator + parentFile.getName()));
		} catch (IOException e) {
			logger.error("Error rejecting file " + file);
			return;
		}
		files.remove(currentIndex);
		// Rejecting the only text leaves none to show, so the program ends as on closing.
		if (files.isEmpty())
			requestExit();
		// Decremented so that the following loadNext() lands on the text that moved into the
		// removed slot; if the rejected text was last, the index points at the new last text.
		currentIndex--;
		loadNext();
	}

	
	private void saveText() {
		changeTextAreaColor(Color.GREEN);
		String text = textArea.getText();
		// Blank lines separate paragraphs, so "a\n\nb" becomes ["a", "b"]. These go to
		// XmlIO.saveText together with the text's source file.
		String[] spl = text.split("\n\n");
		XmlIO.saveText(files.get(currentIndex), spl);
	}


	// flashes the text area background for a second
	private void changeTextAreaColor(Color color) {
		textArea.setBackground(color);
		// A one-shot Swing timer resets the colour on the event thread one second later.
		Timer t = new Timer(1000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				textArea.setBackground(Color.WHITE);
			}
		});
		t.setRepeats(false);
		t.start();
	}
	
	
	/**
	 * One instance serves both the window-close event and the text area's keys.
	 */
	private class MainWindowListener extends WindowAdapter implements KeyListener {
		@Override
		public void windowClosing(WindowEvent we) {
			requestExit();
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// Only Ctrl combinations are acted on; all other keys reach the text area as normal
			// typing.
			if (e.isControlDown()) {
				if (e.getKeyCode() == KeyEvent.VK_S) {
					saveText();
				} else if (e.getKeyCode() == KeyEvent.VK_R) {
					rejectText();
				} else if (e.getKeyCode() == KeyEvent.VK_N) {
					loadNext();
				} else if (e.getKeyCode() == KeyEvent.VK_P) {
					loadPrev();
				}
			}
		}

		@Override
		public void keyTyped(KeyEvent e) {}
		
		@Override
		public void keyReleased(KeyEvent e) {}
	}
	
}
