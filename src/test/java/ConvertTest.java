/*
 * Drives Convert's main method through its real Swing dialogs, checking that a Latin-1 input file
 * is written out as UTF-8 and how each run exits. Each test starts Convert and then polls for the
 * dialog it expects. It answers that dialog on the event-dispatch thread and reads the exit code
 * that the security manager captured into the shared status field. The calls must follow the order
 * in which Convert shows its dialogs, since find takes any showing dialog that holds the requested
 * component type.
 */
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// runs Convert as a user does, answering its real dialogs
public class ConvertTest
{
   static final String TEXT = "Caf\u00e9 \u00fcber \u00a9\n";
   /**
    * Set on the event-dispatch thread and read by the test thread, hence volatile; null means no
    * exit has been seen since the last end call.
    */
   static volatile Integer status;

   @Rule
   public TemporaryFolder dir = new TemporaryFolder();
   File input;
   String[] named;

   // catches the program's exit on the event-dispatch thread
   static
   {
      System.setSecurityManager(new SecurityManager()
         {
            // Allows every permission, so installing this manager changes nothing but exit
            // handling.
            public void checkPermission(Permission permission)
            {
            }

            public void checkExit(int code)
            {
               // Only exits from the event-dispatch thread are caught: the code is recorded and
               // the SecurityException stops System.exit, so the JVM running the tests keeps
               // going, while exits from other threads pass.
               if (SwingUtilities.isEventDispatchThread())
               {
                  status = code;
                  throw new SecurityException();
               }
            }
         });
   }

   @Before
   public void writeInput() throws Exception
   {
      input = dir.newFile("in.txt");
      Files.write(input.toPath(), TEXT.getBytes("ISO-8859-1"));
      named = new String[] {input.getPath()};
   }

   // waits for the showing dialog that holds a component of the type
   static <T> T find(Class<T> type) throws Exception
   {
      // Polls up to 500 times with 20 ms sleeps, about 10 seconds; the sleep sits in the update
      // part, so the first check is immediate.
      for (int i = 0; i < 500; i++, Thread.sleep(20))
         for (Window window : Window.getWindows())
            if (window.isShowing() && window instanceof JDialog)
            {
               // Only the first component of the content pane is inspected, which is where the
               // chooser or option pane of such a dialog is expected.
               Object shown = ((JDialog) window).getContentPane().getComponent(0);
               if (type.isInstance(shown))
                  return type.cast(shown);
            }
      throw new AssertionError(type);
   }

   // approves file in the showing file dialog
   static void choose(File file) throws Exception
   {
      JFileChooser chooser = find(JFileChooser.class);
      SwingUtilities.invokeAndWait(() ->
         {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
         });
   }

   // answers the showing option pane and returns its message
   static Object answer(int option) throws Exception
   {
      JOptionPane pane = find(JOptionPane.class);
      // Setting the value on the event-dispatch thread closes the dialog as if that option were
      // picked; the message is read afterwards.
      SwingUtilities.invokeAndWait(() -> pane.setValue(option));
      return pane.getMessage();
   }

   // waits for the exit status
   static int end() throws Exception
   {
      for (int i = 0; status == null && i < 500; i++)
         Thread.sleep(20);
      int code = status;
      // Resetting status lets a later end call in the same test wait for a fresh exit.
      status = null;
      return code;
   }

   // checks the message, status 0 and the text in UTF-8
   static void converted(File output) throws Exception
   {
      assertEquals("File converted successfully.", answer(JOptionPane.OK_OPTION));
      assertEquals(0, end());
      assertArrayEquals(TEXT.getBytes("UTF-8"), Files.readAllBytes(output.toPath()));
   }

   @Test
   public void convertsNamedFile() throws Exception
   {
      File output = new File(dir.getRoot(), "out.txt");
      Convert.main(named);
      choose(output);
      converted(output);
   }

   @Test
   public void choosesInputInOpenDialog() throws Exception
   {
      File output = new File(dir.getRoot(), "out.txt");
      // A path that does not exist makes Convert ask for the input in an open dialog before the
      // save dialog.
      Convert.main(new String[] {dir.getRoot() + "/none"});
      choose(input);
      choose(output);
      converted(output);
      // With no arguments, cancelling the open dialog ends with status 1.
      Convert.main(new String[0]);
      SwingUtilities.invokeAndWait(find(JFileChooser.class)::cancelSelection);
      assertEquals(1, end());
   }

   @Test
   public void guardsOutput() throws Exception
   {
      File output = dir.newFile("out.txt");
      Convert.main(named);
      choose(input);
      // Picking the input as output is refused and the save dialog returns, as it does after No or
      // closing the overwrite question; only Cancel ends, with status 1 and the existing empty
      // file untouched.
      assertEquals("Cannot overwrite input file.", answer(JOptionPane.OK_OPTION));
      choose(output);
      assertEquals("Overwrite out.txt?", answer(JOptionPane.NO_OPTION));
      choose(output);
      answer(JOptionPane.CLOSED_OPTION);
      choose(output);
      answer(JOptionPane.CANCEL_OPTION);
      assertEquals(1, end());
      assertEquals(0, output.length());
      Convert.main(named);
      choose(output);
      answer(JOptionPane.YES_OPTION);
      converted(output);
   }

   @Test
   public void reportsWriteError() throws Exception
   {
      File output = new File(dir.getRoot(), "none/out.txt");
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      PrintStream stderr = System.err;
      // Stderr is captured so the error report naming the output path can be checked; the
      // directory none does not exist, so the write fails, yet the exit status stays 0.
      System.setErr(new PrintStream(err));
      Convert.main(named);
      choose(output);
      assertEquals(0, end());
      System.setErr(stderr);
      assertTrue(err.toString().contains(output.getPath()));
      assertFalse(output.exists());
   }
}
