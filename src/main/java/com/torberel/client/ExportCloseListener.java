/*
 * Asks the user to confirm stopping a PSD export when its progress dialog is closed. On a Yes, it
 * raises the owning panel's cancelRequested flag, which the export thread checks before each
 * composite. The prompt is built and shown later on the event thread, so windowClosing returns at
 * once.
 */
package com.torberel.client;

import com.torberel.utils.Dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

final class ExportCloseListener extends WindowAdapter {
   /**
    * Panel whose volatile cancelRequested flag is shared with the export thread; this listener
    * only ever sets it to true.
    */
   final PsdExportPanel owner;
   private final Dialogs.ThreadDialog dialog;

   ExportCloseListener(PsdExportPanel psdExportPanel, Dialogs.ThreadDialog dialog) {
      owner = psdExportPanel;
      this.dialog = dialog;
   }

   public void windowClosing(WindowEvent e) {

      try {

         SwingUtilities.invokeLater(new Runnable() {

            public void run() {

               // A second close after a cancel skips the prompt and just disposes the dialog.
               if (owner.cancelRequested) {

                  // already cancelled
                  dialog.dispose();

               } else {

                  String message = "<html><b>Do you want to stop exporting your composites to PSD?</b><p><p>"
                        + "PLEASE NOTE: cancelling the process now may result in certain composites <p>"
                        + "not being exported to the output folder.<p>";

                  Object[] options = { "Yes", "No" };

                  // Stays -1 if showing the prompt throws an Error, so nothing is cancelled;
                  // closing the prompt also returns -1, and No (index 1) is the default.
                  int choice = -1;

                  try {

                     choice = JOptionPane.showOptionDialog(dialog, message, "Stop Image Upload?",
                           JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
                  } catch (Error error) {
                     error.printStackTrace();
                     System.err.println(" ERROR TRYING TO SHOW THE CANCEL EXPORT PSD DIALOG " + error);
                  }

                  if (choice == 0) {

                     // The export loop stops before its next composite, but the composite being
                     // written still finishes.
                     owner.cancelRequested = true;

                     if (dialog != null) {

                        dialog.setMessage("Cancelling export. Please wait...");
                        dialog.dispose();
                     }
                  }
               }
            }
         });

      } catch (Exception error) {
         error.printStackTrace();
         System.err.println("COULD NOT WAIT " + error);
      }
   }
}
