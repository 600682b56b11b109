/*
 * Copies one text file into a new file, decoding its bytes as ISO-8859-1 and writing them as
 * UTF-8. main schedules run on the Swing event thread and passes the first command-line argument,
 * if there is one. run gets an existing source from getInput, then a separate destination from
 * getOutput, copies the characters across and exits.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
  Converts a text file from ISO-8859-1 to UTF-8.
*/
public class Convert
{
   public static void main(String[] argv)
   {
      final Convert convert = new Convert();
      SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               if (argv.length > 0)
                  convert.run(argv[0]);
               else
                  convert.run(null);
            }
         });
   }         

   // obtains the input file
   File getInput(String fileName)
   {
      File file;
      
      // A null name or a missing path falls through to the chooser instead of failing.
      if (fileName != null)
      {
         file = new File(fileName);
         if (file.exists())
            return file;
      }
      
      JFileChooser chooser = new JFileChooser();
      do
      {
         // The dialog repeats until the chosen file exists, and cancelling it exits with status 1.
         if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
            System.exit(1);
         file = chooser.getSelectedFile();
      }
      while (!file.exists());
      return file;
   }
   
   // obtains the output file
   File getOutput(File input) throws IOException
   {
      JFileChooser chooser = new JFileChooser();
      // getAbsoluteFile gives a relative name a parent, so the dialog can start in the input's
      // folder.
      chooser.setCurrentDirectory(input.getAbsoluteFile().getParentFile());
      while (true)
      {
         if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
            System.exit(1);
         File file = chooser.getSelectedFile();
         // Canonical paths are compared so that another spelling of the input's path, such as one
         // using "..", is still refused.
         if (!input.getCanonicalPath().equals(file.getCanonicalPath()))
         {
            if (!file.exists())
               return file;
            switch (JOptionPane.showConfirmDialog(null,
                  "Overwrite " + file.getName() + "?"))
            {
               // Closing the dialog or answering No only leaves the switch, so the loop shows the
               // save dialog again.
               case JOptionPane.CLOSED_OPTION:
               case JOptionPane.NO_OPTION:
                  break;
               case JOptionPane.CANCEL_OPTION:
                  System.exit(1);
               default:
                  return file;
            }
         }
         else
            JOptionPane.showMessageDialog(null,
               "Cannot overwrite input file.");
      }
   }
   
   void run(String fileName)
   {
      try
      {
         File input = getInput(fileName);
         File output = getOutput(input);
         Reader reader = null;
         Writer writer = null;
         
         try
         {
            reader = new InputStreamReader(new FileInputStream(input), "ISO-8859-1");
            writer = new OutputStreamWriter(new FileOutputStream(output), "UTF-8");
            char[] buffer = new char[1024];
            int read;
            // read returns -1 at the end of input, and only the count just read is written.
            while ((read = reader.read(buffer, 0, buffer.length)) >= 0)
               writer.write(buffer, 0, read); 
         }
         finally
         {
            if (writer != null)
               writer.close();
            if (reader != null)
               reader.close();
         }
         
         JOptionPane.showMessageDialog(null, "File converted successfully.");
      }
      catch (IOException e)
      {
         // An I/O failure is reported only on standard error, with no dialog.
         System.err.println(e.getMessage());
      }
      
      System.exit(0);
   }
}
